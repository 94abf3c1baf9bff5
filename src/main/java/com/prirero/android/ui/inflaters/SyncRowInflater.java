/*
 * Shows the live sync state in a navigation row. Once replication services are connected,
 * setupViews registers a status listener under a fixed id and applies the current status at once.
 * Each later change is posted to the main thread. updateSyncStatus maps the replication status to
 * a title, an image URL and a rotate flag rendered from the navigation document's templates, then
 * updates the row's title and image. It unregisters the listener once the row's view is gone.
 */
package com.prirero.android.ui.inflaters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.replicator.Replication;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.services.ReplicationService;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SyncRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInfo> {

    /**
     * The same id is used both to add and to remove the listener.
     */
    public static final String REPLICATORS_LISTENER_ID = "syncrow_nav";
    protected final ServiceManager mSmgr = ServiceManager.getInstance();

    @Override
    public void setupViews(final BaseRowViewHolder viewHolder, final BaseRowInfo data) {
        super.setupViews(viewHolder, data);

        // Held weakly, and taken before the callback so that neither it nor the listener keeps the
        // row's view holder alive. Once the view is collected, the next update removes the listener.
        final WeakReference<View> weakView = new WeakReference<View>(viewHolder.itemView);

        // wait until services has connected to listen for status changes
        mSmgr.addServiceConnectedCallBack(new ReplicationServicesCallBack() {
            @Override
            public void onServiceConnected() {

                ReplicationService.ReplicatorsStatus replicatorsStatus = mSmgr.getReplicatorsStatus();
                replicatorsStatus.addListener(REPLICATORS_LISTENER_ID, new ReplicatorsStatusListener() {
                    // Status events can arrive off the main thread. Posting to a main-looper
                    // handler makes updateSyncStatus change views on the main thread, where
                    // Android requires view changes to happen.
                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void onEventSyncStatusChanged(final ReplicationService.EventSyncStatus eventSyncStatus) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // data.rawData is captured from the binding that registered the
                                // listener, so the templates keep rendering against that row's
                                // values.
                                updateSyncStatus(eventSyncStatus, weakView, data.rawData);
                            }
                        });
                    }
                });

                // fetch current
                updateSyncStatus(replicatorsStatus.getCurrentEventSyncStatus(), weakView, data.rawData);
            }
        });
    }

    /**
     * For any status other than the four handled below it returns early and leaves the row as it
     * was last drawn.
     */
    protected void updateSyncStatus(ReplicationService.EventSyncStatus eventSyncStatus, WeakReference<View> weakView, RenderValues renderValues) {

        Replication.ReplicationStatus status = eventSyncStatus.getReplicationStatus();

        if (weakView.get() == null) {
            mSmgr.getReplicatorsStatus().removeListener(REPLICATORS_LISTENER_ID);
            return;
        }

        View view = weakView.get();
        String statusTitle;

        String statusImage;

        String imageRotating;

        // Each state reads three templates from the navigation document: a title, an image URL and
        // a rotate flag. ACTIVE uses the syncing keys, IDLE and STOPPED use the synced keys, and
        // OFFLINE uses the error keys.
        Map<String,Object> nav_doc = getNavDoc().getMustacheTemplates();

        if (status == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
            statusTitle = MustacheHelper.execute(((String) nav_doc.get("syncing_title")), renderValues);
            statusImage = MustacheHelper.execute(((String) nav_doc.get("syncing_img")), renderValues);
            imageRotating = MustacheHelper.execute(((String) nav_doc.get("syncing_img_rotating")), renderValues);
        } else if (status == Replication.ReplicationStatus.REPLICATION_IDLE || status == Replication.ReplicationStatus.REPLICATION_STOPPED) {
            statusTitle = MustacheHelper.execute(((String) nav_doc.get("synced_title")), renderValues);
            statusImage = MustacheHelper.execute(((String) nav_doc.get("synced_img")), renderValues);
            imageRotating = MustacheHelper.execute(((String) nav_doc.get("synced_img_rotating")), renderValues);
        } else if (status == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
            statusTitle = MustacheHelper.execute(((String) nav_doc.get("error_title")), renderValues);
            statusImage = MustacheHelper.execute(((String) nav_doc.get("error_img")), renderValues);
            imageRotating = MustacheHelper.execute(((String) nav_doc.get("error_img_rotating")), renderValues);
        } else {
            // don't update if not in any known state
            return;
        }

        // Views are found from the weakly held item view rather than the holder, since only the
        // view is kept.
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView != null) {
            if (!Strings.isNullOrEmpty(statusTitle)) {
                titleView.setText(statusTitle);
                titleView.setVisibility(View.VISIBLE);
            } else {
                // An empty title is made INVISIBLE, so it keeps its space in the row.
                titleView.setVisibility(View.INVISIBLE);
            }
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (imageView != null) {
            // Copied into a final local because imageRotating is assigned in several branches, and
            // the listener can only capture a final or effectively final variable.
            final String rotate = imageRotating;
            ImageLoader.getInstance().displayImage(statusImage, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A rotate template that renders "true" in any case spins the image once per
                    // second around its centre and repeats forever. Any other text clears the
                    // animation, so the image stops spinning when the sync state changes.
                    if (rotate.equalsIgnoreCase("true")) {
                        RotateAnimation rotateAnimation = new RotateAnimation(
                                0.f, 359.f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f
                        );
                        rotateAnimation.setDuration(1000);
                        rotateAnimation.setInterpolator(new LinearInterpolator());
                        rotateAnimation.setRepeatCount(Animation.INFINITE);
                        imageView.startAnimation(rotateAnimation);
                    } else {
                        imageView.setAnimation(null);
                    }

                    // The image becomes visible only after a successful load. On failure or
                    // cancellation its visibility is left as it was.
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }
}
