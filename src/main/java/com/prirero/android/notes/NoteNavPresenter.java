/*
 * Runs a note editing screen in one of two modes, chosen by the "allow_rich_media_text" feature
 * flag: a single plain content string, or an ordered list of text and image elements kept
 * index-aligned with the UI's child views. The constructor sets up the media bar and then either
 * starts a new document with one empty text element or loads an existing one, from a data source
 * loader or from the event database, on an IO thread with results handled on the main thread.
 * Edits set the changed flag, and saveEventually stores the note on an IO thread through a save
 * script if the navigation actions define one, otherwise creating or updating it in the database
 * and flushing upstream replication. Deletion uses the same script-or-database choice, and the
 * back button deletes a saved note that has become empty. Shared state includes the element list,
 * the current text element that edits are written into, and the noteCreated flag that turns later
 * saves from create into update.
 */
package com.prirero.android.notes;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.notes.model.NoteDocument;
import com.prirero.android.notes.model.NoteDocument.ImageNoteElement;
import com.prirero.android.notes.model.NoteDocument.NoteElement;
import com.prirero.android.notes.model.NoteDocument.TextNoteElement;
import com.prirero.android.notes.model.NoteNavDoc;
import com.prirero.android.notes.ui.NoteImageView;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class NoteNavPresenter extends NavFragmentView<NoteNavDoc,NoteNavUi> implements NotesContract.NotePresenter {

    /**
     * The value List.indexOf returns for an absent element; comparing against it tells whether an
     * element is still in the note.
     */
    private static final int POSITION_NOT_FOUND = -1;
    protected PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    /**
     * Set once a save completes; together with a null doc id it decides isNewNote, so a second
     * save of a new note updates it instead of creating it again.
     */
    private boolean noteCreated = false;
    /**
     * Set only after a delete succeeds while the screen is active; it stops saveEventually and
     * keeps the back button from deleting again.
     */
    private boolean noteDeleted = false;
    /**
     * Dirty flag set by edits, image changes and removals; saveEventually returns without work
     * while it is false.
     */
    private boolean changed = false;
    private NoteDocument noteDocument;
    /**
     * Text element that editTextChanged writes into; createTextNoteElement replaces it, and an
     * edit in a field whose element is text redirects it to that element.
     */
    private TextNoteElement textNoteElement;
    /**
     * Element under the cursor when an image is added; addImageElement inserts relative to it, or
     * appends when it is null or no longer in the list.
     */
    private NoteElement activeNoteElement;
    ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
    /**
     * In rich mode the element at index i belongs to the UI child view at index i; removeItem,
     * getNoteElementOfView and getNoteElementView all depend on that alignment.
     */
    private List<NoteElement> currentNoteElements = new ArrayList<>();

    @Override
    @Nullable
    public NavFragmentViewHolder getViewHolder() {
        // No view holder is used; views are reached through getUi().
        return null;
    }

    public NoteNavPresenter(NoteNavUi navFragment, NoteNavDoc navigationDocument, View view) {
        super(navFragment, navigationDocument, view);
        // The media bar is shown or hidden before init, which may create the first edit field and
        // element, and theming runs only after that.
        setupViews();
        init();
        themeViews();
    }

    @VisibleForTesting
    public void setCurrentNoteElements(List<NoteElement> currentNoteElements) {
        this.currentNoteElements = currentNoteElements;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @VisibleForTesting
    public boolean isChanged() {
        return changed;
    }

    public void setActiveNoteElement(NoteElement activeNoteElement) {
        this.activeNoteElement = activeNoteElement;
    }

    @Override
    public void setupViews() {
        showOrHideMediaBar();
    }

    @VisibleForTesting
    public void showOrHideMediaBar() {
        if (isRichMediaAllowed()) {
            getUi().showMediaBar();
        } else {
            getUi().hideMediaBar();
        }
    }

    @VisibleForTesting
    public void init() {
        // New note path: no parent is shown, and a fresh document starts with one text element
        // paired with one bottom edit field.
        if (isNewNote()) {
            getUi().removeNoteParent();
            createNewNoteDocument();
            // The element and the bottom field are added together, so onLayoutChanged then finds a
            // text element last and adds nothing more.
            addNoteElement(null,createTextNoteElement());
            getUi().createEditTextOnBottom();
            onLayoutChanged();
        } else {
            loadNoteDocument();
        }
    }

    @VisibleForTesting
    public void createNewNoteDocument() {
        noteDocument = new NoteDocument();
        // Links the new note to the parent named by the navigation document; onNoteLoaded uses
        // this id for the parent lookup.
        noteDocument.setParentDocId(getNavDoc().getParentDocId());
    }

    @VisibleForTesting
    public void setNoteDocument(NoteDocument noteDocument) {
        this.noteDocument = noteDocument;
    }

    @VisibleForTesting
    public TextNoteElement createTextNoteElement() {
        // Also stored in the field, so the returned element becomes the one later edits are
        // written into.
        textNoteElement = new TextNoteElement();
        textNoteElement.setType(NoteElement.Type.TEXT);
        return textNoteElement;
    }

    private boolean isNoteDeleted() {
        return noteDeleted;
    }

    @VisibleForTesting
    public boolean isNewNote() {
        // A note is new while the navigation document has no id and no save has completed; after
        // the first onNoteStored this turns false even though the doc id stays null.
        return getNavDoc().getDocId() == null && !noteCreated;
    }

    @VisibleForTesting
    public boolean isNoteEmpty() {
        // Rich mode counts a note empty when it has no elements; plain mode when the content is
        // null or zero-length, so content of three spaces is not empty here.
        if (isRichMediaAllowed()) {
            return currentNoteElements == null || currentNoteElements.isEmpty();
        } else {
            return (noteDocument.getContent() == null) || (noteDocument.getContent().length() == 0);
        }
    }

    public void onChange(){
        changed = true;
    }

    @SuppressLint("CheckResult")
    @Override
    public void saveEventually() {
        // Deleted notes are never written back, and unchanged ones are skipped.
        if (noteDeleted) return;
        if (!changed) return;
        if (isRichMediaAllowed()) {
            // The document gets a copy of the list, so the validation in storeNote, which removes
            // invalid elements, works on the copy and not on the list that stays aligned with the
            // views.
            noteDocument.setNoteElements(new ArrayList<>(currentNoteElements));
            setCurrentTime(noteDocument);
            // storeNote runs on the IO scheduler; ignoreElement turns success into completion so
            // onNoteStored runs on the main thread, while any exception from storeNote reaches
            // onSaveFailed.
            Maybe.just(noteDocument)
                    .observeOn(Schedulers.io())
                    .doOnSuccess(this::storeNote)
                    .ignoreElement()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNoteStored,this::onSaveFailed);
        } else {
            final String content = noteDocument.getContent();
            // Plain mode: content that trims to empty is filtered out, so nothing is stored;
            // otherwise the untrimmed content is saved, so "  hi " is stored as "  hi ".
            Single.just(content.trim())
                    .subscribeOn(Schedulers.computation())
                    .filter(s -> !s.isEmpty())
                    .map(s -> getNoteData(content))
                    .observeOn(Schedulers.io())
                    .doOnSuccess(this::storeNote)
                    .ignoreElement()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNoteStored,this::onSaveFailed);
        }
    }

    @SuppressLint("CheckResult")
    public void loadNoteDocument() {
        // The "get_from_ds" feature picks the loader: true reads through SourceLoader for the
        // navigation document's data source and id, with the fragment told of start and
        // completion; a missing or false flag reads from the event database.
        Boolean getFromDs = (Boolean) getNavDoc().getFeatures().get("get_from_ds");
        if ( getFromDs != null && getFromDs) {
                navFragment.onDsLoadStart();
                SourceLoader.forDataSource(getNavDoc().getDataSource(), getNavDoc().getDocId())
                        .load(new TypeReference<NoteDocument>() {})
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(noteDocument -> {
                            navFragment.onDsLoadCompleted();
                            // The loaded document replaces the field before onNoteLoaded reads it.
                            this.noteDocument = noteDocument;
                            onNoteLoaded();
                        },this::onNoteLoadFailed);
        } else {
            Completable.fromAction(() -> {
                // The field is assigned on the IO thread and read by onNoteLoaded on the main
                // thread after completion.
                this.noteDocument = getEventDatabase().get(NoteDocument.class, getNavDoc().getDocId());
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNoteLoaded,this::onNoteLoadFailed);
        }
    }

    private void onNoteLoadFailed(Throwable e) {
        Timber.e(e);
        // Without a loaded note there is nothing to show, save or delete, so the screen is left as
        // deleteNote leaves it. A failed reload keeps the note already loaded.
        if (noteDocument != null || !getUi().isActive()) return;
        getFragmentManager().popBackStackImmediate();
        BottomNavUtils.popBackstack(1);
        BottomNavUtils.onNavigationUpdated(getFragmentManager());
    }

    /**
     * Called after each structural change; in plain mode only the hint labels are refreshed.
     */
    public void onLayoutChanged() {
        if (isRichMediaAllowed()) {
            // An edit field and its text element are kept at the bottom whenever the list is empty
            // or ends with an image, so there is always a place to type after the last image.
            if (currentNoteElements.isEmpty() || currentNoteElements.get(currentNoteElements.size() - 1).getType() == NoteElement.Type.IMAGE) {
                getUi().createEditTextOnBottom();
                addNoteElement(null,createTextNoteElement());
            }
        }
        getUi().updateHintLabels();
    }

    @SuppressLint("CheckResult")
    public void deleteNote() {
        // executeDelete runs on the IO scheduler; navigation and error handling run on the main
        // thread.
        Completable.fromAction(this::executeDelete)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    NoteNavUi ui = getUi();
                    // If the fragment is no longer active the screen is left alone and noteDeleted
                    // stays false.
                    if (!ui.isActive()) return;
                    // Marked before leaving, so a later saveEventually or back press neither
                    // writes nor deletes again.
                    noteDeleted = true;
                    DeviceHelper.forceHideKeyboard(ui.getActivity());
                    getFragmentManager().popBackStackImmediate();
                    BottomNavUtils.popBackstack(1);
                    BottomNavUtils.onNavigationUpdated(getFragmentManager());
                }, e -> {
                    // On failure the note stays on screen and a translated message is shown.
                    displayToast(getTrHelper().find("note_nav.delete_note_failed"));
                    Timber.e(e);
                });
    }

    private int getPositionOfElement(NoteElement noteElement) {
        return currentNoteElements.indexOf(noteElement);
    }

    private View getNoteElementView(NoteElement noteElement) {
        int positionOfActiveNoteElement = getPositionOfElement(noteElement);
        if(positionOfActiveNoteElement == POSITION_NOT_FOUND) {
            return null;
        }
        // Relies on list and view alignment: the element's list index is used directly as the
        // child index.
        return getUi().getChildAt(positionOfActiveNoteElement);
    }

    @Nullable
    private NoteElement getNoteElementOfView(View view) {
        // Matches children by identity, bounded by both the child count and the list size, so a
        // view with no paired element gives null.
        for (int i = 0; i < getUi().getChildCount() && i < currentNoteElements.size(); i++) {
            if (getUi().getChildAt(i) == view) return currentNoteElements.get(i);
        }
        return null;
    }

    /**
     * Removes item from notes.
     * @param noteElement to remove
     * @param mediaToRemove view to remove
     */
    public void removeItem(NoteElement noteElement, View mediaToRemove) {
        // Captured before removal; afterwards it is the slot where the following element now sits.
        int indexOfElementToRemove = currentNoteElements.indexOf(noteElement);

        if(indexOfElementToRemove != POSITION_NOT_FOUND) {
            currentNoteElements.remove(noteElement);
            getUi().removeView(mediaToRemove);

            if (indexOfElementToRemove > 0) {

                // Views before the removed one do not shift, so the view just before it is still
                // at index minus one.
                View previousElement = getUi().getChildAt(indexOfElementToRemove - 1);
                previousElement.requestFocus();

                if (previousElement instanceof EditText) {
                    // Join previous editText with the following element if that one is text
                    if(indexOfElementToRemove < currentNoteElements.size() && currentNoteElements.get(indexOfElementToRemove).getType() == NoteElement.Type.TEXT) {
                        // For example, removing an image at index 1 from text "a", image, text "b"
                        // leaves the field at index 0 showing "a\nb" and drops the element and
                        // view now at index 1; a null text is joined as an empty string.
                        NoteElement firstTextElement = currentNoteElements.get(indexOfElementToRemove);
                        String firstText = ((TextNoteElement) firstTextElement).getText();
                        ((EditText) previousElement).setText(((EditText) previousElement).getText().append("\n").append(firstText == null ? "" : firstText));

                        currentNoteElements.remove(firstTextElement);
                        getUi().removeViewAt(indexOfElementToRemove);
                    }
                    ((EditText) previousElement).setSelection(((EditText) previousElement).getText().length());
                }
            } else {

                // The first element was removed, so focus goes to the new first view. An edit
                // field and its text element are created only when no views remain and the list
                // does not start with text.
                if (getUi().getChildCount() > 0) {
                    // After removing index 0, this is the former second view, now first.
                    getUi().getChildAt(indexOfElementToRemove).requestFocus();
                } else if (currentNoteElements.isEmpty() || currentNoteElements.get(0) == null || currentNoteElements.get(0).getType() != NoteElement.Type.TEXT) {
                    getUi().createEditTextOnBottom();
                    addNoteElement(null,createTextNoteElement());
                } else {
                    getUi().getChildAt(0).requestFocus();
                }
            }

            // Entries are validated on a copy, so empty fields keep their elements and stay aligned with their views.
            validateNoteAndRemoveInvalidElements(new ArrayList<>(currentNoteElements));
            // Adds a bottom field if the note is now empty or ends with an image, then marks the
            // note changed.
            onLayoutChanged();
            changed = true;
        }
    }

    /**
     * Runs on all text change events
     * @param text current text in the content view
     */
    @Deprecated
    public void onLegacyTextChanged(String text) {
        // Plain mode: each text change replaces the whole content string and marks the note dirty.
        changed = true;
        noteDocument.setContent(text);
    }

    private void onNoteLoaded() {
        NoteNavUi ui = getUi();
        if (ui.isActive()) {
            if (isRichMediaAllowed()) {
                // The document's element list becomes the working list and is pushed to the UI to
                // build the views.
                currentNoteElements = noteDocument.getNoteElements();
                ui.setNoteItems(currentNoteElements);
                // This mirrors onLayoutChanged: a text element is appended for the new bottom
                // field so the list and views stay aligned.
                if (currentNoteElements.isEmpty() || currentNoteElements.get(currentNoteElements.size() - 1).getType() == NoteElement.Type.IMAGE) {
                    ui.createEditTextOnBottom();
                    addNoteElement(null,createTextNoteElement());
                }
            } else {
              ui.setNoteContents(noteDocument.getContent());
            }
        }
        // The parent lookup runs only when the note has a parent id and the navigation document
        // defines a parent action; the script gets the id under "id".
        if(!Strings.isNullOrEmpty(noteDocument.getParentDocId()) && getNavDoc().getActions().getParent() != null) {
            AsExecutor.getInstance().runScript(getNavDoc().getActions().getParent(), "id", noteDocument.getParentDocId(), new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object response) {
                    // The raw response is converted to NoteParentInfo, and applyActions fills its
                    // typed actions before the UI shows them.
                    final NoteParentInfo parentInfo = mapper.convertValue(response, NoteParentInfo.class);
                    applyActions(parentInfo);
                    if (getUi().getActivity() != null) {
                        // UI work is posted to the activity's UI thread and skipped when the
                        // fragment has no activity.
                        getUi().getActivity().runOnUiThread(() ->
                                getUi().showNoteParent(parentInfo.getTitle(), parentInfo.getActions()));
                    }

                }

                @Override
                public void onErrorResult(Throwable error) {
                    if (getUi().getActivity() != null) {
                        getUi().getActivity().runOnUiThread(() -> getUi().removeNoteParent()); //Ignore the error
                    }
                }
            });
        } else {
            getUi().removeNoteParent();
        }
        // Runs in both modes; afterwards the last field gets focus and the keyboard.
        onLayoutChanged();
        notesLayoutClicked();
    }

    /**
     * Converts the raw runscript action maps into AppScriptInfo entries.
     */
    @SuppressWarnings("unchecked")
    final void applyActions(NoteParentInfo parentInfo) {
        // Only entries whose "method" equals "runscript", ignoring case, become actions; for
        // example {"method":"RunScript","params":{}} gets an inner empty "params" map and its
        // "params" map is then converted to AppScriptInfo.
        List<HashMap<String, Object>> actionsData = parentInfo.getActionsData();
        for (Map<String, Object> action : actionsData) {
            boolean addAction = false;
            if (action.get("method") != null && ((String) action.get("method")).equalsIgnoreCase("runscript")) {
                addAction = true;
                //Create empty params if missing to prevent exception;
                if (action.get("params") != null && ((HashMap) action.get("params")).get("params") == null) {
                    ((HashMap) action.get("params")).put("params", new HashMap<>());
                }
            } else {
                //Create empty params if missing to prevent exception;
                if (action.get("params") == null) action.put("params", new HashMap<>());
            }
            // Non-runscript entries only receive an empty params map and are not added.
            if (addAction) {
                parentInfo.getActions().add(mapper.convertValue(action.get("params"), AppScriptInfo.class));
            }
        }
    }
    @WorkerThread
    private void executeDelete() throws IOException {
        // A delete script from the navigation actions takes precedence; it receives the note as a
        // map under "note".
        AppScriptInfo deleteActionFromJs = getNavDoc().getActions().getDeleteButton();
        if (deleteActionFromJs != null) {
            try {
                AsExecutor.getInstance().runScriptSynchronously(deleteActionFromJs, "note",toMap(noteDocument));
            } catch (Throwable e) {
                // Any script failure, including errors, becomes an IOException, so deleteNote's
                // error branch shows the message.
                throw new IOException("Unable to delete note: js is failed.",e);
            }
        } else {
            // Without a script the note is removed from the event database and upstream
            // replication is flushed.
            getEventDatabase().delete(noteDocument);
            ServiceManager.getInstance().flushReplication(ReplStreamType.UPSTREAM);
        }
    }

    private Map toMap(NoteDocument noteDocument) {
        // Jackson conversion of the note into a map of its JSON properties, the form the scripts
        // receive.
        return ObjectMapperFactory.getObjectMapper().convertValue(noteDocument, Map.class);
    }

    @VisibleForTesting
    public void setCurrentTime(NoteDocument noteDocument) {
        Date date = new Date();
        // Both timestamps are whole seconds, so 12,345 ms gives 12; the persistent timestamp is
        // set only while the note counts as new.
        noteDocument.setTimestampEdited(date.getTime() / 1000);
        if (isNewNote()) noteDocument.setTimestampPersistent(date.getTime() / 1000);
    }

    @WorkerThread
    private void storeNote(NoteDocument docToStore) throws IOException {
        // Validation runs on the document's own elements; an empty or all-invalid rich note is not
        // stored, and in plain mode validation returns true.
        if(!validateNoteAndRemoveInvalidElements(noteDocument.getNoteElements())) return;
        AppScriptInfo saveActionFromJs = getNavDoc().getActions().getSave();
        if (saveActionFromJs != null) {
            try {
                // The save script gets the note as a map under "note"; if it returns a map, its
                // "id" and "rev" values are written into the document.
                Object response = AsExecutor.getInstance().runScriptSynchronously(saveActionFromJs, "note", toMap(docToStore));
                Map responseMap = ObjectMapperFactory.getObjectMapper().convertValue(response, Map.class);
                if (responseMap != null) {
                    noteDocument.setId(String.valueOf(responseMap.get("id")));
                    noteDocument.setRevision(String.valueOf(responseMap.get("rev")));
                }
            } catch (Throwable e) {
                throw new IOException("Unable to save note: js is failed.",e);
            }
        } else {
            PrireRoDatabase eventDatabase = getEventDatabase();
            // isNewNote picks create or update; once noteCreated is set, later saves update.
            if (isNewNote()) {
                eventDatabase.create(noteDocument);
            } else {
                eventDatabase.update(noteDocument);
            }
            ServiceManager.getInstance().flushReplication(ReplStreamType.UPSTREAM);
        }
    }

    /**
     * Filters invalid note elements from the list
     * @param currentNoteElements a data list to filter
     * @return true if note is valid
     */
    public boolean validateNoteAndRemoveInvalidElements(List<NoteElement> currentNoteElements) {
        // Filtering happens in place on the given list; plain mode returns true without checks.
        if(isRichMediaAllowed()) {
            // Returns false when the document has no element list or the given list is empty.
            if(noteDocument.getNoteElements() == null || currentNoteElements.size() == 0) return false;
            Iterator<NoteElement> iterator = currentNoteElements.iterator();
            while(iterator.hasNext()) {
                NoteElement element = iterator.next();
                // Text without text, images without a URL and any other type are removed; for
                // example empty text, an image with a URL, and text "b" leave the image and "b"
                // and return true.
                switch(element.getType()) {
                    case TEXT:
                        if(Strings.isNullOrEmpty(((TextNoteElement)element).getText())) {
                            iterator.remove();
                        }
                        break;
                    case IMAGE:
                        if(Strings.isNullOrEmpty(((ImageNoteElement)element).getUrl())) {
                            iterator.remove();
                        }
                        break;
                    default:
                        iterator.remove();
                }
            }
            return !currentNoteElements.isEmpty();
        }
        return true;
    }

    private void onNoteStored() {
        // Marks the note as stored, so isNewNote turns false and later saves update.
        noteCreated = true;
    }

    private void onSaveFailed(Throwable throwable) {
        // Failures are only logged; the note stays on screen.
        Timber.e(throwable, "Unable to save message");
    }

    private PrireRoDatabase getEventDatabase() {
        // The database of the currently active event, resolved at each call.
        return prireRoApplication.getActiveEvent().getEventDatabase();
    }

    @VisibleForTesting
    public NoteNavUi getUi() {
        return getNavFragment();
    }

    @VisibleForTesting
    public NoteDocument getNoteData(String message) {
        // Writes the content into the shared document and stamps its times before it is stored.
        noteDocument.setContent(message);
        setCurrentTime(noteDocument);
        return noteDocument;
    }

    // Rich content media bar interaction

    @Override
    public void addImage(@NonNull Uri imageUri) {
        // The element list changes first, then the whole list is pushed to the UI to rebuild the
        // views and keep indices aligned, and a bottom field is added if an image ends up last.
        addImageElement(imageUri);
        getUi().setNoteItems(currentNoteElements);
        onLayoutChanged();
        changed = true;
    }

    @VisibleForTesting
    public void addImageElement(Uri imageUri) {
        ImageNoteElement imageElement = createImageNoteElement(imageUri);
        // With no active element, or one no longer in the list, the image is appended followed by
        // a fresh text element.
        if (activeNoteElement == null || getPositionOfElement(activeNoteElement) == POSITION_NOT_FOUND) {
            addNoteElement(null,imageElement);
            addNoteElement(null,createTextNoteElement());
        } else {
            int noteElementIndex = getPositionOfElement(activeNoteElement);
            View noteElementView = getNoteElementView(activeNoteElement);
            // Only text fields take an insertion; if the active element's view is not an EditText,
            // nothing is added.
            if (noteElementView instanceof EditText) {
                placeImage(noteElementIndex, (EditText) noteElementView, imageElement);
            }
        }
    }

    @VisibleForTesting
    public ImageNoteElement createImageNoteElement(Uri imageUri) {
        ImageNoteElement imageElement = new ImageNoteElement();
        imageElement.setUrl(imageUri.toString());
        imageElement.setType(NoteElement.Type.IMAGE);
        // The timestamp in seconds doubles as the image view's tag.
        imageElement.setTimestamp(System.currentTimeMillis() / 1000);
        HashMap<String, Object> imageData = new HashMap<>();
        // The URI is recorded as JPEG image data under "data" whatever the picked file is.
        imageData.put("content_type", "image/jpeg");
        imageData.put("data", imageUri.toString());
        imageElement.setImageData(imageData);
        return imageElement;
    }

    @VisibleForTesting
    public void placeImage (int position, EditText activeNoteTextElementView, ImageNoteElement newImageNoteElement){
        // Placement depends on the cursor. At the start of empty text, the image replaces the text
        // and the textNoteElement field is appended again at the end, unless the removal already
        // left it there as the new bottom element. At the start of non-empty
        // text, the image goes before the text. At the end, the image goes after the text. Inside
        // the text, the text is split around the image.
        NoteElement lastActiveNoteElement = currentNoteElements.get(position);
        String text = activeNoteTextElementView.getText().toString();

        if (activeNoteTextElementView.getSelectionStart() == 0) {

            if (text.isEmpty()) {
                // removeItem drops the empty element and its field and may add a bottom text
                // element through onLayoutChanged; the image then takes the old index.
                removeItem(lastActiveNoteElement, activeNoteTextElementView);
                addNoteElement(position,newImageNoteElement);
                // Text element is appended at the end.
                if (!currentNoteElements.contains(textNoteElement)) addNoteElement(null, textNoteElement);
            } else {
                // User clicked begin of the text element, so put image in current position (before text)
                addNoteElement(position,newImageNoteElement);
            }

        } else if (activeNoteTextElementView.getSelectionStart() == text.length()) {
            // A trailing space is added to the field; the new text element is appended at the end
            // of the list, so for text "abc" with the cursor at 3 the note becomes text "abc",
            // image, empty text.
            activeNoteTextElementView.setText(text + " ");

            //User clicked on the end of the text element, so put image right behind active text element
            addNoteElement(position + 1,newImageNoteElement);
            addNoteElement(null,createTextNoteElement());

        } else {

            int currentPos = activeNoteTextElementView.getSelectionStart();
            // For "hello world" with the cursor at 6, the left part is "hello" and the right part
            // "world"; the active element becomes "hello ", the image goes at position plus one
            // and a new element "world" at position plus two.
            String leftStr  = StringsKt.trimEnd(text.substring(0, currentPos)).toString();
            String rightStr = StringsKt.trimStart(text.substring(currentPos)).toString();

            // Content on the left stays in the active note element
            ((TextNoteElement) activeNoteElement).setText(leftStr + " ");

            // Put image in current position +1 (after text)
            addNoteElement(position + 1, newImageNoteElement);

            // Add new text after the image with text on the right part
            TextNoteElement newTextElement = createTextNoteElement();
            newTextElement.setText(rightStr);
            addNoteElement(position + 2, newTextElement);


        }
    }

    @VisibleForTesting
    public void addNoteElement (@Nullable Integer position, NoteElement noteElement) {
        if (position != null) {
            // Inserting at an index shifts later elements right; the index must lie between zero
            // and the list size.
            currentNoteElements.add(position, noteElement);
        } else {
            currentNoteElements.add(noteElement);
        }
    }

    @VisibleForTesting
    public boolean isRichMediaAllowed()   {
        // A missing flag counts as false.
        Boolean richMediaText = (Boolean) getNavDoc().getFeatures().get("allow_rich_media_text");
        return richMediaText != null && richMediaText;
    }

    /**
     * Parent script response: the title and raw action maps are read from JSON, while the typed
     * actions list is ignored by Jackson and filled by applyActions.
     */
    public static class NoteParentInfo implements Serializable {

        private static final long serialVersionUID = 6963352402055600937L;

        @JsonProperty("title")
        private String title;

        @JsonProperty("actions")
        private List<HashMap<String, Object>> actionsData;

        @JsonIgnore
        private List<AppScriptInfo> actions = new ArrayList<>();

        public String getTitle() {
            return title;
        }

        public List<HashMap<String, Object>> getActionsData() {
            return actionsData;
        }

        public List<AppScriptInfo> getActions() {
            return actions;
        }
    }

    @Override
    public void uiReady() {
        NoteNavUi ui = getUi();
        // New notes, screens opened from a result and navigation documents without a data source
        // just focus the last field; otherwise the note is loaded again.
        if (isNewNote() || ui.isOpenedFromResult() || getNavDoc().getDataSource() == null) {
            notesLayoutClicked();
        } else {
            loadNoteDocument();
        }
    }

    @Override
    public void editTextFocused() {
        // The active element becomes whichever element the textNoteElement field holds, and
        // addImageElement uses it as the insertion point.
        setActiveNoteElement(textNoteElement);
    }

    @Override
    public void editTextChanged(@NonNull Editable s, @NonNull EditText editText) {
        if(isRichMediaAllowed()) {
            setChanged(true);
            // Looks up the element paired with the edited field; if it is text it becomes the
            // target, otherwise the previous textNoteElement receives the text.
            NoteElement editedElement = getNoteElementOfView(editText);
            if (editedElement instanceof TextNoteElement) textNoteElement = (TextNoteElement) editedElement;
            textNoteElement.setText(s.toString());
        } else {
            onLegacyTextChanged(s.toString());
        }
        // Runs after the text is stored, so a field that was just emptied can be removed.
        removeTextNoteElementEventually(s,editText);
    }

    @VisibleForTesting
    public void removeTextNoteElementEventually(@NonNull Editable s, @NonNull EditText editText) {
        // An empty field is removed only while other views remain, so the only field of a note
        // stays.
        if (Strings.isNullOrEmpty(s.toString()) && getUi().getChildCount() > 1) {
            removeItem(textNoteElement, editText);
        }
    }

    @Override
    public void loadMenu() {
        Boolean getFromDs = (Boolean) getNavDoc().getFeatures().get("get_from_ds");
        // The menu is built only when the note is not loaded through a data source.
        if( getFromDs == null || !getFromDs) {
            getUi().initMenuItems();
            initDeleteMenuItem();
            getUi().themeMenu();
        }
    }

    @VisibleForTesting
    public void initDeleteMenuItem() {
        // Deletion is offered only for notes that are no longer new.
        if(!isNewNote()) {
            getUi().enableDeleteNoteMenuItem();
        } else {
            getUi().disableDeleteNoteMenuItem();
        }
    }

    @Override
    public boolean backButtonPressed() {
        // Back on a saved note that has become empty deletes it and consumes the event; new and
        // already deleted notes fall through to default handling.
        if(!isNewNote() && !isNoteDeleted() && isNoteEmpty()) {
            deleteNote();
            return true;
        }
        return false;
    }

    @Override
    public void notesLayoutClicked() {
        // Does nothing without views; if the last view is not an edit field, a new one is created
        // at the bottom and gets the keyboard.
        if (getUi().getChildCount() > 0) {
            View lastView = getUi().getChildAt(getUi().getChildCount() - 1);
            if (lastView instanceof EditText) {
                lastView.requestFocus();
            } else {
                lastView = getUi().createEditTextOnBottom();
            }
            getUi().showKeyboard(lastView);
        }
    }

    @Override
    public void galleryClicked() {
        getUi().hideKeyboard();
        getUi().requestImageFromGallery();
    }

    @Override
    public void shareImageClicked(@NotNull ImageNoteElement selectedImage) {
        try {
            final String url = selectedImage.getUrl();

            Uri imageUri = Uri.parse(url);
            InputStream remoteFileStream;

            // Content URIs are opened through the content resolver; any other URL is read with
            // UrlLoader.
            if (FileHelper.isContentUri(imageUri)) {
                remoteFileStream = mApp.getContentResolver().openInputStream(imageUri);
            } else {
                remoteFileStream = (new UrlLoader(url)).getInputStream();
            }
            // A URI with no last path segment falls back to "shared_image.jpg".
            String fileName = imageUri.getLastPathSegment();
            // The stream is copied into a cache subdirectory, and the file's URI is what the UI
            // shares.
            File tempFile = FileHelper.createCacheSubDirFile(remoteFileStream, "shared_images",
                    MoreObjects.firstNonNull(fileName,"shared_image.jpg"));
            Uri uri = FileHelper.getUriFromFile(tempFile);
            getUi().shareImage(uri);
        } catch (IOException e) {
            // Failures are only logged; nothing is shared.
            Timber.w(e);
        }
    }

    @Override
    public void deleteOnEmptyEditText() {
        // Removes the last image element in the list, found by a scan from the end.
        removeImageElement();
    }

    @VisibleForTesting
    public void removeImageElement() {
        ImageNoteElement lastImageNoteElement = getLastImageNoteElement();
        if (lastImageNoteElement == null) return;
        // Removed only when the view at the image's index is a NoteImageView, so an element is
        // never removed together with a view of another kind.
        View imageViewWithTag = getNoteElementView(lastImageNoteElement);
        if (imageViewWithTag instanceof NoteImageView) {
            removeItem(lastImageNoteElement, imageViewWithTag);
        }
    }

    @VisibleForTesting
    @Nullable
    public ImageNoteElement getLastImageNoteElement() {
        try {
            NoteElement noteElement;
            // Scans from the end; for text, image, text it stops at index 1 after two steps, and
            // with no image the index falls below zero, get throws and null is returned.
            int i = currentNoteElements.size() - 1;
            do {
                noteElement = currentNoteElements.get(i);
                i--;
            }
            while (!(noteElement instanceof ImageNoteElement));
            return (ImageNoteElement) noteElement;
        } catch (Exception e) {
            return null;
        }
    }

    @VisibleForTesting
    public void setTextNoteElement(TextNoteElement textNoteElement) {
        // Lets tests set which text element edits are written into.
        this.textNoteElement = textNoteElement;
    }
}
