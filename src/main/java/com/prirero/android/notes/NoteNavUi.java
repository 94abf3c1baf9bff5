/*
 * Shows a note as a vertical list of editable text fields and image tiles, and passes every user
 * action to a NoteNavPresenter, which calls back through the view methods below to change the
 * list. onCreateView inflates the layout and looks up the views, and onActivityCreated then builds
 * the presenter and wires the gallery and camera buttons. After that, onResume reports the UI as
 * ready and onPause asks for a save. setNoteItems rebuilds the list from note elements, loading
 * images asynchronously; the fields alreadyScrolled and imagesToLoad are shared by the image
 * callbacks so the first full load scrolls to the bottom once. openedFromResult lets the presenter
 * tell a resume caused by a picker result from an ordinary one.
 */
package com.prirero.android.notes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jakewharton.rxbinding2.view.RxView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.exception.BitmapDecoderException;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.dialogs.feed.CameraDialogCallbacks;
import com.prirero.android.fragments.dialogs.feed.CameraDialogFragment;
import com.prirero.android.fragments.dialogs.feed.FullscreenImageDialogFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.notes.dialog.DeleteNoteDialog;
import com.prirero.android.notes.model.NoteDocument;
import com.prirero.android.notes.model.NoteNavDoc;
import com.prirero.android.notes.ui.DeleteSoftKeyListener;
import com.prirero.android.notes.ui.NoteImageView;
import com.prirero.android.notes.ui.NotesEditText;
import com.prirero.android.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NoteNavUi extends NavFragment<NoteNavDoc, NoteNavPresenter>
        implements NotesContract.NoteView, DeleteNoteDialog.DeleteNoteDialogListener {

    private static final String I18N_NOTE_HINT = "note_nav.write_note_hint";
    private static final String I18N_DELETE = "general.delete";
    private static final String I18N_SHARE = "general.share";

    /**
     * Assigned only in onActivityCreated; every listener, lifecycle hook and menu callback that
     * uses it must run after that point.
     */
    protected NoteNavPresenter presenter;

    private LinearLayout notesLayout;
    private CardView noteParent;
    private TextView parentTitle;
    private View separator;

    private ConstraintLayout attachImages;
    private ImageView gallery, camera;
    private ArrayList<String> mediaSupportedTypesList;

    /**
     * Set once, after the first batch of images finishes loading; from then on setNoteItems stops
     * counting images and scrollOnInitialLoad does nothing.
     */
    private boolean alreadyScrolled = false;

    /**
     * Counts image loads still pending from the first setNoteItems calls; each image callback
     * decrements it, and reaching zero triggers the one-time scroll to the bottom.
     */
    private int imagesToLoad;
    private ScrollView scrollView;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated and its views looked up here, because onActivityCreated then
        // hands getView() to the presenter and attaches listeners to these views.
        View view = inflateFragmentView(inflater, container, R.layout.fragment_note);
        initViews(view);
        return view;
    }

    /**
     * Request code matched in onActivityResult to recognise a result coming back from the gallery
     * picker.
     */
    private static final int REQUEST_CODE_PICK_FROM_GALLERY = 10101;

    /**
     * Set true by onActivityResult and reset at the end of onResume, so it is true only while the
     * presenter runs uiReady on a resume that follows a returned activity result.
     */
    private boolean openedFromResult;

    /**
     * Invisible anchor that positions the share/delete popup shown on a long press of an image.
     */
    private View popupMenuAnchor;

    public NoteNavUi() {

        // The double-brace initializer makes an anonymous ArrayList subclass holding only "image";
        // because ArrayList is Serializable the subclass declares its own serialVersionUID. The
        // list is passed to the camera dialog so that it offers photos only.
        this.mediaSupportedTypesList = new ArrayList<String>() {
            private static final long serialVersionUID = 3462080368035509068L;

            {
                add("image");
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment takes part in options menu callbacks, which the note menu items
        // below depend on.
        setHasOptionsMenu(true);
    }

    private void initViews(View view) {
        notesLayout = view.findViewById(R.id.notesLayout);
        noteParent = view.findViewById(R.id.noteParent);
        parentTitle = view.findViewById(R.id.parentTitle);
        separator = view.findViewById(R.id.noteSeparator);
        popupMenuAnchor = view.findViewById(R.id.popupMenuAnchor);

        scrollView = view.findViewById(R.id.noteScrollView);

        attachImages = view.findViewById(R.id.attachImagesLayout);

        gallery = view.findViewById(R.id.ivGallery);
        camera = view.findViewById(R.id.ivCamera);
    }

    /**
     * A field initializer runs while the object is being constructed, after the superclass
     * constructor, so mApp must already be usable at that moment. Disk caching is enabled and EXIF
     * data is honoured, so photos appear in their correct orientation.
     */
    private DisplayImageOptions imageOptions = mApp.getImageOptionBuilder()
            .cacheOnDisc(true)
            .considerExifParams(true)
            .build();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter needs this view, the nav document and the inflated root, so it can only be
        // created once onCreateView has run.
        presenter = new NoteNavPresenter(this, getNavDoc(), getView());
        initListeners();
    }

    @SuppressLint("CheckResult")
    private void initListeners() {
        notesLayout.setOnClickListener(v -> presenter.notesLayoutClicked());

        // throttleFirst lets the first tap through and drops any further taps within two seconds,
        // so a quick double tap cannot open the picker twice.
        RxView.clicks(gallery)
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe(empty -> presenter.galleryClicked());

        RxView.clicks(camera)
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe(empty -> {
                    // The keyboard is hidden before the camera dialog opens so it does not stay
                    // over the preview.
                    hideKeyboard();

                    Bundle args = new Bundle();
                    args.putStringArrayList("FeedCameraDialogFragment#MEDIA_SUPPORTED_TYPES_ARG", mediaSupportedTypesList);

                    // Camera and write-storage permissions are requested together; the dialog is
                    // created only in onGranted.
                    PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
                        @Override
                        public void onGranted() {
                            // The dialog is built inside the callback handed to
                            // AppHelper.INSTANCE.onActivityVisible, and it is shown only when the
                            // host is an AppCompatActivity, since that is where
                            // getSupportFragmentManager comes from.
                            AppHelper.INSTANCE.onActivityVisible(activity -> {
                                CameraDialogFragment dialogFragment = new CameraDialogFragment();
                                dialogFragment.setArguments(args);
                                dialogFragment.setCameraDialogCallbacks(new CameraDialogCallbacks() {
                                    @Override
                                    public void onImageAvailable(Uri imageUri) {
                                        // A captured photo goes to the presenter exactly as a
                                        // gallery pick does in onActivityResult.
                                        presenter.addImage(imageUri);
                                    }

                                    @Override
                                    public void onVideoAvailable(Uri videoUri, Bitmap thumbnail) {
                                        // notes take images only
                                    }
                                });
                                if (getActivity() instanceof AppCompatActivity) {
                                    dialogFragment.show(getActivity().getSupportFragmentManager(), "FeedCameraDialog");
                                }
                            });
                        }

                        @Override
                        public void onDeclined(@NonNull HashMap<Boolean, List<String>> result) {
                            // The settings prompt appears only when the list under key false is
                            // empty. The message depends on the first permission listed under key
                            // true, and for any permission other than the two in the switch the
                            // dialog is shown with no message.
                            if (result.get(false).isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mApp.getCurrentActivity());
                                builder.setTitle("Grant permissions");
                                builder.setPositiveButton("Settings", (dialog, which) -> PermissionHelper.openAppSettings());
                                builder.setNegativeButton("Cancel", null);
                                String permission = result.get(true).get(0);
                                switch (permission) {
                                    case Manifest.permission.CAMERA:
                                        builder.setMessage("You have to grant Camera permissions in order to take a photo");
                                        break;
                                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                        builder.setMessage("You have to grant Storage permissions in order to take a photo");
                                        break;

                                }

                                builder.show();
                            }
                        }
                    }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                });
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();

        // The feature value is cast to Boolean, so only an explicit true attaches the data source
        // to the analytics event; a missing entry (null) or false leaves it out.
        Boolean isDataSetField = (Boolean) getNavDoc().getFeatures().get("get_from_ds");
        if(isDataSetField != null && isDataSetField) {
            analyticsNavEvent.setDs(getNavDoc().getDataSource());
        }
    }

    @Override
    protected void onReloadTriggered() {
        //no-op
    }

    public void onDsLoadStart() {
        trackDsLoadStart();
    }

    public void onDsLoadCompleted() {
        trackDsLoadFinished();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An image is added only for the gallery request code with RESULT_OK and a non-null URI.
        // openedFromResult is still set for every result, including cancelled ones and other
        // request codes, and onResume consumes it straight afterwards.
        if (requestCode == REQUEST_CODE_PICK_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                presenter.addImage(data.getData());
            }
        }
        openedFromResult = true;
    }

    @Override
    public void requestImageFromGallery() {

        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                // The document picker is tried first. If nothing can handle it, the same intent,
                // keeping its type, category and MIME extra, is switched to ACTION_GET_CONTENT.
                // Only if neither resolves does the user get an explanatory dialog.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
                } else {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mApp.getCurrentActivity());
                        builder.setNeutralButton(getTrHelper().find("general.dismiss"), null);
                        builder.setMessage("You don't have an application that enables you to select an image");
                        builder.show();
                    }
                }
            }

            @Override
            public void onDeclined(@NonNull HashMap<Boolean, List<String>> result) {
                // Unlike the camera case, this settings prompt always uses the storage message,
                // because both requested permissions concern storage.
                if (result.get(false).isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mApp.getCurrentActivity());
                    builder.setTitle("Grant permissions");
                    builder.setPositiveButton("Settings", (dialog, which) -> PermissionHelper.openAppSettings());
                    builder.setNegativeButton("Cancel", null);
                    builder.setMessage("You have to grant access to the storage in order to select a photo");
                    builder.show();
                }
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void setNavMenu() {
        // Depends on presenter already being assigned; presenter.loadMenu leads back to
        // initMenuItems and the enable/disable/theme methods below.
        super.setNavMenu();
        presenter.loadMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // uiReady runs before openedFromResult is cleared, so during this call the presenter can
        // still read isOpenedFromResult as set by a preceding onActivityResult.
        presenter.uiReady();
        openedFromResult = false;
    }

    @Override
    public void onPause() {
        // The save is requested before the superclass pauses, while the views and presenter state
        // are still intact.
        presenter.saveEventually();
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // The presenter gets the first chance to handle back; returning true consumes the event
        // and stops the default navigation.
        if (presenter.backButtonPressed()) {
            return true;
        }

        return super.onBackPressed();
    }

    public void setNoteItems(@Nullable List<NoteDocument.NoteElement> noteElements) {
        // A null or empty list returns before removeAllViews, so whatever is currently shown stays
        // on screen.
        if (noteElements == null || noteElements.isEmpty()) {
            return;
        }

        notesLayout.removeAllViews();

        // Images are counted only until the first scroll. For example, elements text, image, image
        // give imagesToLoad = 2; the first finished load brings it to 1, the second to 0, and that
        // second load triggers the scroll.
        if (!alreadyScrolled) {
            for (NoteDocument.NoteElement e : noteElements) {
                if (e.getType() == NoteDocument.NoteElement.Type.IMAGE) {
                    imagesToLoad++;
                }
            }
        }

        for (NoteDocument.NoteElement e : noteElements) {

            switch (e.getType()) {
                case TEXT:
                    EditText editText = createEditTextView((NoteDocument.TextNoteElement) e);
                    notesLayout.addView(editText);
                    break;
                case IMAGE:
                    NoteImageView imageView = new NoteImageView(getContext());
                    NoteDocument.ImageNoteElement imageElement = (NoteDocument.ImageNoteElement) e;
                    // The element timestamp becomes the view tag, and removeImageView and
                    // getImageViewWithTag find the view by it. findViewWithTag compares with
                    // equals, so the timestamp must equal the boxed long passed to those methods.
                    imageView.setTag(imageElement.getTimestamp());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    imageView.setOnClickListener((View v) -> {
                        imageView.requestFocus();
                        // The full-screen dialog receives whatever bitmap the image view holds at
                        // the moment of the tap, read through a cast to BitmapDrawable.
                        FullscreenImageDialogFragment.newInstance(((BitmapDrawable) imageView.getImage().getDrawable()).getBitmap())
                                .show(getFragmentManager(), "ExpandedImageDialog");
                    });

                    imageView.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {

                            // Focusing an image makes its element the presenter's active element,
                            // just as focusing a text field does in createEditTextView.
                            presenter.setActiveNoteElement(e);
                        }
                    });

                    // The overlay stays visible while the popup is open and is hidden again by the
                    // dismiss listener, whether an item was chosen or not. Returning true consumes
                    // the long press so no click follows it.
                    imageView.setOnLongClickListener(v -> {
                        imageView.getOverlayView().setVisibility(View.VISIBLE);
                        PopupMenu popupMenu = new PopupMenu(getContext(), popupMenuAnchor);
                        Menu menu = popupMenu.getMenu();
                        menu.add(0, MENU_ID_SHARE, 0, getTrHelper().find(I18N_SHARE));
                        menu.add(0, MENU_ID_DELETE, 0, getTrHelper().find(I18N_DELETE));

                        popupMenu.setOnMenuItemClickListener(item -> {
                            switch (item.getItemId()) {
                                case MENU_ID_DELETE:
                                    presenter.removeItem(e, imageView);
                                    return true;
                                case MENU_ID_SHARE:
                                    presenter.shareImageClicked((NoteDocument.ImageNoteElement) e);
                                    return true;
                                default:
                                    return false;
                            }
                        });
                        popupMenu.setOnDismissListener(dismissedMenu -> imageView.getOverlayView().setVisibility(View.GONE));
                        popupMenu.show();

                        return true;
                    });

                    // Delete on a focused image removes it. If that leaves the layout empty, a new
                    // text field is appended so the note always has somewhere to type. Returning
                    // false lets the key event continue to other handlers.
                    imageView.setOnKeyListener((v, keyCode, event) -> {
                        if (imageView.hasFocus()) {
                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                presenter.onChange();
                                presenter.removeItem(e, imageView);
                                if (notesLayout.getChildCount() == 0) {
                                    createEditTextOnBottom();
                                }
                            }
                        }
                        return false;
                    });

                    // The overlay and progress spinner are tinted with the theme's primary colour
                    // so that image tiles match the rest of the UI.
                    imageView.getOverlayView().setBackgroundTintList(ColorStateList.valueOf(Themer.getColorPrimary()));
                    imageView.getProgressBar().getIndeterminateDrawable().setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
                    notesLayout.addView(imageView);
                    ImageLoader.getInstance().displayImage(
                            imageElement.getUrl(),
                            imageView.getImage(),
                            imageOptions,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    imageView.getProgressBar().setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    imageView.getProgressBar().setVisibility(View.GONE);
                                    imagesToLoad--;

                                    scrollOnInitialLoad();
                                }

                                @Override
                                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                                    imageView.getProgressBar().setVisibility(View.GONE);
                                    imagesToLoad--;

                                    scrollOnInitialLoad();


                                    try {
                                        // After the loader finishes, the image is decoded again
                                        // from its URI through the content resolver, and that
                                        // bitmap replaces the one the loader set. If decoding
                                        // fails, the stack trace is printed and the loader's
                                        // bitmap stays.
                                        imageView.getImage().setImageBitmap(ImageHelper.getImageFromUri(
                                                view.getContext().getContentResolver(), Uri.parse(uri), false));
                                    } catch (BitmapDecoderException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    imageView.getProgressBar().setVisibility(View.GONE);
                                    imagesToLoad--;

                                    scrollOnInitialLoad();
                                }
                            }
                    );
                    break;
            }
        }            
    }

    @Override
    public void shareImage(@NonNull final Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The read-permission flags from FileHelper give the receiving app access to the shared
        // URI.
        shareIntent.setFlags(FileHelper.getReadPermissionFlags());
        Intent chooser = Intent.createChooser(shareIntent, getTrHelper().find(I18N_SHARE));

        // When the app is visible, the chooser is launched from the current activity; otherwise it
        // is started through the application object.
        if (mApp.isVisible()) {
            mApp.getCurrentActivity().startActivityForResult(chooser, 27083);
        } else {
            mApp.startActivity(chooser);
        }
    }

    /**
     * Item ids for the image long-press popup; they only need to differ from each other within
     * that menu.
     */
    private static final int MENU_ID_DELETE = 1;
    private static final int MENU_ID_SHARE = 2;

    private void scrollOnInitialLoad() {
        if (!alreadyScrolled && imagesToLoad == 0) {
            // The scroll is posted so it runs after the pending layout pass has measured the newly
            // added views; scrolling at once could stop short of the real bottom.
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            alreadyScrolled = true;
        }
    }

    /**
     * Adds a text field that belongs to no note element, with its own id. Its text changes and the
     * view itself go to presenter.editTextChanged, and focus goes to presenter.editTextFocused. It
     * is attached to the layout before being returned.
     */
    public EditText createEditTextOnBottom() {
            NotesEditText editTextView = new NotesEditText(getContext(), new DeleteSoftKeyListener() {
                @Override
                public void onEmptyEditTextDeletePressed() {
                    // A delete key press on an empty field is handed to the presenter, which
                    // decides what to remove or merge.
                    presenter.deleteOnEmptyEditText();
                }
            });

            editTextView.setId(R.id.notes_edit_text_bottom);
            editTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            editTextView.setBackground(null);
            notesLayout.addView(editTextView);

            editTextView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    presenter.editTextFocused();
                }
            });

            editTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    presenter.editTextChanged(s, editTextView);
                }
            });

            return editTextView;
    }

    /**
     * Single plain text field for note contents that come as one string; every edit sends the
     * whole text to presenter.onLegacyTextChanged instead of updating a note element.
     */
    @Deprecated
    public void setNoteContents(String contents) {
        EditText editTextView = new EditText(getContext());

        editTextView.setId(R.id.notes_edit_text);
        editTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextView.setText(contents);
        editTextView.setBackground(null);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                presenter.onLegacyTextChanged(s.toString());
            }
        };

        editTextView.addTextChangedListener(textWatcher);

        notesLayout.addView(editTextView);
    }

    /**
     * Shows the parent card. Tapping it runs each script in list order, synchronously on the
     * calling thread; a throwable from one script is printed and the rest still run.
     */
    public void showNoteParent(String title, List<AppScriptInfo> script2Execute) {
        noteParent.setVisibility(View.VISIBLE);
        noteParent.setOnClickListener(v -> {
            for (AppScriptInfo script : script2Execute) {
                try {
                    AsExecutor.getInstance().runScriptSynchronously(script);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        parentTitle.setText(title);
        separator.setVisibility(View.VISIBLE);
        // X scales from 0 to 1 while Y stays at 1, pivoting on the centre, so the separator grows
        // outward from its middle. It starts after 400 ms, lasts 400 ms, and fillAfter keeps its
        // final full width.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setStartOffset(400);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(400);
        separator.startAnimation(scaleAnimation);
    }

    @Override
    public void onNoteRemoveConfirmed() {
        // Called by DeleteNoteDialog once the user confirms; the presenter carries out the
        // deletion.
        presenter.deleteNote();
    }

    public void removeNoteParent() {
        noteParent.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
    }

    protected void askForNoteDeletion() {
        DeleteNoteDialog deleteNoteDialog = new DeleteNoteDialog();
        deleteNoteDialog.setListener(this);
        // getFragmentManager returns null when the fragment is not attached, and in that case no
        // dialog is shown.
        if (getFragmentManager() != null) {
            deleteNoteDialog.show(getFragmentManager(), "delete_note");
        }
    }

    /**
     * Builds the field for one text element. Every such field shares the id notes_edit_text, and
     * edits are written straight into the element, so the element model always mirrors what is
     * shown.
     */
    private EditText createEditTextView(NoteDocument.TextNoteElement e) {
        NotesEditText editTextView = new NotesEditText(getContext(), new DeleteSoftKeyListener() {
            @Override
            public void onEmptyEditTextDeletePressed() {
                presenter.deleteOnEmptyEditText();
            }
        });

        editTextView.setId(R.id.notes_edit_text);
        editTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextView.setText(e.getText());
        editTextView.setBackground(null);

        editTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The change is reported before the element text is updated, so any presenter
                // logic run inside onChange still sees the previous text in the element.
                presenter.onChange();
                e.setText(s.toString());
            }
        });

        editTextView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                presenter.setActiveNoteElement(e);
            }
        });
        return editTextView;
    }

    @Override
    public void showMediaBar() {
        attachImages.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMediaBar() {
        attachImages.setVisibility(View.GONE);
    }

    @Override
    public void updateHintLabels() {
        // Only an EditText at index 0 gets the hint, and every other field has its hint cleared.
        // If the first child is an image, no field shows a hint.
        for(int i = 0; i < notesLayout.getChildCount(); i ++) {
            View elementAt = notesLayout.getChildAt(i);

            if(elementAt instanceof EditText) {
                ((EditText) elementAt).setHint(i == 0 ? getTrHelper().find(I18N_NOTE_HINT) : null);
            }
        }
    }

    @Override
    public View getChildAt(int i) {
        return notesLayout.getChildAt(i);
    }

    @Override
    public int getChildCount() {
        return notesLayout.getChildCount();
    }

    @Override
    public void removeImageView(long imageTag) {
        // Does nothing when no child has a matching tag.
        View toRemove = notesLayout.findViewWithTag(imageTag);
        if (toRemove != null) {
            removeView(toRemove);
        }
    }

    @Nullable
    public NoteImageView getImageViewWithTag(long imageTag) {
        // Returns null when no child has the tag; the cast assumes any match is an image view.
        return (NoteImageView) notesLayout.findViewWithTag(imageTag);
    }

    @Override
    public void removeView(@NonNull View imageView) {
        notesLayout.removeView(imageView);
    }

    @Override
    public void removeViewAt(int position) {
        notesLayout.removeViewAt(position);
    }

    @Override
    public boolean isOpenedFromResult() {
        return openedFromResult;
    }

    private Menu newNoteMenu;
    private MenuItem deleteNoteMenuItem;

    @Override
    public void initMenuItems() {
        // Must run before enableDeleteNoteMenuItem, disableDeleteNoteMenuItem and themeMenu, which
        // all use the fields set here.
        newNoteMenu = inflateMenu(R.menu.new_note_menu);
        deleteNoteMenuItem = newNoteMenu.findItem(R.id.menu_delete);
    }

    @Override
    public void enableDeleteNoteMenuItem() {
        // Sets the title and the click handler but leaves visibility unchanged; the item opens the
        // confirmation dialog instead of deleting at once.
        deleteNoteMenuItem.setTitle(getTrHelper().find(I18N_DELETE));
        deleteNoteMenuItem.setOnMenuItemClickListener(v -> {
                    askForNoteDeletion();
                    return true;
                }
        );
    }

    @Override
    public void disableDeleteNoteMenuItem() {
        deleteNoteMenuItem.setVisible(false);
    }

    @Override
    public void themeMenu() {
        Themer.themeMenuIcons(newNoteMenu);
    }

    @Override
    public void showKeyboard(@NonNull View view) {
        DeviceHelper.showKeyboard(getContext(), view);
    }

    @Override
    public void hideKeyboard() {
        // The keyboard is hidden through the host activity, so this depends on the fragment being
        // attached.
        DeviceHelper.forceHideKeyboard(getActivity());
    }
}
