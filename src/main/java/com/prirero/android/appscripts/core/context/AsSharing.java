/*
 * Builds Android share intents from app-script parameters and opens the system chooser.
 * systemExport takes one payload, which can hold text, a url, one binary url or a list of binary
 * urls. external takes a list of typed items: text, url or image. Remote files are first
 * downloaded into the exported_files cache subdirectory and shared as URIs from FileHelper, with
 * read-permission flags. A failed download returns an error string before any chooser is shown.
 * Both methods run on the script worker pool and report either an error or {"exported": "true"} to
 * the callback.
 */
package com.prirero.android.appscripts.core.context;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.content.Intent.ACTION_SEND;
import static android.content.Intent.ACTION_SEND_MULTIPLE;
import static android.content.Intent.EXTRA_MIME_TYPES;
import static android.content.Intent.EXTRA_STREAM;
import static android.content.Intent.EXTRA_TEXT;

public class AsSharing extends JsAwareObject {
    private static final long serialVersionUID = 2947403194577852962L;

    /**
     * Name of the cache subdirectory passed to FileHelper.createCacheSubDirFile for downloaded
     * files.
     */
    private static final String EXPORTED_FILES_DIR = "exported_files";

    public void systemExport(Map params, @NonNull AsFunction callback) {
        executeAppScriptsWorkers(() -> {

            Map data = CouchTyper.toMap(params.get("data"));
            String text = CouchTyper.toString(data.get("text"));
            String url = CouchTyper.toString(data.get("url"));
            Map metadata = CouchTyper.toMap(params.get("metadata"));
            String mimeType = CouchTyper.toString(metadata.get("intent_mime_type"));
            String dialogTitle = CouchTyper.toString(params.get("export_dialog_title"));
            String binaryUrl = CouchTyper.toString(data.get("binary_url"));
            List binaryUrls = CouchTyper.toList(data.get("binary_urls_array"));
            String filename = CouchTyper.toString(metadata.get("filename"));
            Map filenames = CouchTyper.toMap(metadata.get("filenames"));

            // Any non-empty binary_urls_array switches to ACTION_SEND_MULTIPLE, and the single
            // binary_url is then ignored.
            boolean isSendMultiple = binaryUrls.size() > 0;

            Intent shareIntent = new Intent(isSendMultiple ? ACTION_SEND_MULTIPLE : ACTION_SEND);


            // Text and url are combined into EXTRA_TEXT first. The type set there can be replaced
            // below by the binary or intent_mime_type branches.
            if (text != null || url != null) {
                addTextAndUrlToIntent(shareIntent, text, url);
            }

            // An image url is also attached directly as EXTRA_STREAM, typed image/jpeg, without
            // downloading it. A binary url handled below replaces that extra.
            if (isUrlAnImage(url)) {
                addImageToIntent(shareIntent, url);
            }

            if (!binaryUrl.isEmpty()  || !binaryUrls.isEmpty()) {
                if (isSendMultiple == false) {
                    // The metadata filename names the cached copy. When it is empty, the URL's
                    // last path segment is used instead.
                    Uri cachedUri = cacheFileAndGetUri(binaryUrl, filename);
                    if (cachedUri == null) {
                        return toArray("file could not be exported.", null);
                    }
                    shareIntent.putExtra(EXTRA_STREAM, cachedUri);
                } else {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    for(Object binaryUrlItem : binaryUrls) {
                        String item = (String) binaryUrlItem;
                        // Each url's cached name is looked up in the filenames map by that url.
                        // Every download runs before the null check, so one failure does not stop
                        // the others from being fetched.
                        uriList.add(cacheFileAndGetUri(item, (String) filenames.get(item)));
                    }
                    if (uriList.contains(null)) {
                        return toArray("file could not be exported.", null);
                    }
                    shareIntent.putParcelableArrayListExtra(EXTRA_STREAM, uriList);
                }
                shareIntent.setType("image/*");
                shareIntent.setFlags(FileHelper.getReadPermissionFlags());
            }

            // A non-empty intent_mime_type is applied last, so it overrides every type set above.
            if (!mimeType.isEmpty()) {
                shareIntent.setType(mimeType);
            }

            Intent chooser = Intent.createChooser(shareIntent, dialogTitle);

            // While the app is visible, the chooser is started for a result from the current
            // activity with request code 27083. Otherwise it is launched from the application
            // context, which on Android needs FLAG_ACTIVITY_NEW_TASK.
            if (getApp().isVisible()) {
                getApp().getCurrentActivity().startActivityForResult(chooser, 27083);
            } else {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApp().startActivity(chooser);
            }

            // Success is reported once the chooser is launched; whether the user actually shares
            // is not known here.
            return toArray(null, Collections.singletonMap("exported", "true"));
        }, callback);
    }

    /**
     * Returns null instead of throwing when the download or the file-name check fails with
     * IOException; callers treat null as an export failure.
     */
    private Uri cacheFileAndGetUri(String url, String filename) {
        Uri cachedFileUri = null;
        try {
            // emptyToNull turns an empty filename into null, so firstNonNull falls back to the
            // URL's last path segment. If both are null, firstNonNull throws NullPointerException.
            String exportFileName = toExportFileName(MoreObjects.firstNonNull(Strings.emptyToNull(filename), Uri.parse(url).getLastPathSegment()));
            cachedFileUri = FileHelper.getUriFromFile(FileHelper.createCacheSubDirFile(new UrlLoader(url).getInputStream(), EXPORTED_FILES_DIR, exportFileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cachedFileUri;
    }

    private static String toExportFileName(String name) throws IOException {
        // Keeps only the last path component, so "a/b/report.pdf" becomes "report.pdf" and
        // directory parts of the name are dropped. Empty names, "." and ".." are rejected.
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            throw new IOException("Invalid file name: " + name);
        }
        return baseName;
    }


    public void external(Map params, @NonNull AsFunction callback) {
        executeAppScriptsWorkers(() -> {

            String title = CouchTyper.toString(params.get("title"));
            List data = CouchTyper.toList(params.get("data"));


            // An empty data list is rejected before any intent is built.
            if (data.isEmpty()) {
                return toArray("data cannot be empty.", null);
            }

            // Any list of more than one item uses ACTION_SEND_MULTIPLE, even if only one of them
            // yields a file.
            boolean isSendMultiple = data.size() > 1;
            Intent shareIntent = new Intent(isSendMultiple ? ACTION_SEND_MULTIPLE : ACTION_SEND);

            StringBuilder textStringBuilder = new StringBuilder();
            ArrayList<Uri> uriList = new ArrayList<>();
            Set<String> mimeTypes = new HashSet<>();

            for (Object shareItemObj : data) {

                // Each entry is cast to a map of strings, and its type string picks the case
                // without regard to letter case. Items of unknown type add no content but still
                // contribute their mime_type.
                Map<String, String> shareItemMap = (Map<String, String>) shareItemObj;
                SharedItem item = new SharedItem(shareItemMap);

                switch (item.typeEnum) {
                    case TEXT: {
                        // Text items are joined one per line, each followed by a newline, so "a"
                        // and "b" give "a\nb\n".
                        textStringBuilder.append(item.content).append("\n");
                        break;
                    }
                    case URL: {
                        // A url ending in .jpg, .png or .jpeg is downloaded and sent as a file;
                        // any other url is added as text.
                        if (isUrlAnImage(item.content)) {
                            uriList.add(cacheFileAndGetUri(item.content, item.filename));
                        } else {
                            textStringBuilder.append(item.content).append("\n");
                        }
                        break;
                    }
                    case IMAGE: {
                        uriList.add(cacheFileAndGetUri(item.content, item.filename));
                        break;
                    }
                    default:
                        break;
                }

                if (!item.mime_type.isEmpty()) {
                    mimeTypes.add(item.mime_type);
                }
            }

            if (!textStringBuilder.toString().isEmpty()) {
                shareIntent.putExtra(EXTRA_TEXT, textStringBuilder.toString());
            }

            if (!uriList.isEmpty()) {
                // One failed download aborts the whole share.
                if (uriList.contains(null)) {
                    return toArray("file could not be exported.", null);
                }
                // The choice follows the item count, not the file count, so two items containing
                // one image still send a one-element list.
                if (isSendMultiple) {
                    shareIntent.putParcelableArrayListExtra(EXTRA_STREAM, uriList);
                } else {
                    shareIntent.putExtra(EXTRA_STREAM, uriList.get(0));
                }
                shareIntent.setFlags(FileHelper.getReadPermissionFlags());
            }

            if (mimeTypes.size() > 1) {
                shareIntent.setType("*/*");
                shareIntent.putExtra(EXTRA_MIME_TYPES, mimeTypes.toArray(new String[]{}));
            } else {
                shareIntent.setType(Iterables.get(mimeTypes, 0, "*/*"));
            }

            Intent chooser = Intent.createChooser(shareIntent, title);

            if(getApp().isVisible()) {
                getApp().getCurrentActivity().startActivityForResult(chooser, 27083);
            } else {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApp().startActivity(chooser);
            }

            return toArray(null, Collections.singletonMap("exported", "true"));
        }, callback);
    }

    @VisibleForTesting
    public boolean isUrlAnImage(String url) {
        // Only the suffix is checked, case-sensitively, so ".JPG" or a url with a query after the
        // extension is not treated as an image.
        if (url != null && !url.isEmpty()) {
            if (url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg")) {
                return true;
            }
            return false;
        }
        return false;
    }

    public void addTextAndUrlToIntent(Intent shareIntent, @NonNull String text, @NonNull String url) {


        if (text.isEmpty() && url.isEmpty()) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // With no text, a non-image url becomes the text, and an image url adds nothing because it
        // goes in as a stream instead. With text, the url follows on a new line, so "Hi" and "u"
        // give "Hi\nu".
        if (text.isEmpty()) {
            if (!isUrlAnImage(url)) {
                stringBuilder.append(url);
            }
        } else {
            stringBuilder.append(text);
            if (!url.isEmpty()) {
                stringBuilder.append("\n").append(url);
            }
        }

        if (!stringBuilder.toString().isEmpty()) {
            shareIntent.putExtra(EXTRA_TEXT, stringBuilder.toString());
            // The type is set only when there is text to send, and callers may override it
            // afterwards.
            shareIntent.setType("text/plain");
        }
    }

    @VisibleForTesting
    public void addImageToIntent(Intent shareIntent, String url) {
        // The url string is parsed and attached as it is, without copying it to the cache.
        shareIntent.putExtra(EXTRA_STREAM, Uri.parse(url));
        shareIntent.setType("image/jpeg");
    }

    private static class SharedItem {

        private enum Type {
            TEXT("text"),
            URL("url"),
            IMAGE("image"),
            UNKNOWN("");

            private String type;
            Type(String type) {
                this.type = type;
            }

            /**
             * The type strings are matched without regard to case. A null or unrecognised type
             * returns UNKNOWN, and an empty string also matches UNKNOWN.
             */
            public static Type fromString(final String type) {
                for (Type t : Type.values()) {
                    if (t.type.equalsIgnoreCase(type)) {
                        return t;
                    }
                }

                return UNKNOWN;
            }
        }

        private String type;
        private String mime_type;
        private String content;
        private String filename;
        private Type typeEnum;

        /**
         * Reads the four string fields of one share item and resolves its type once, so external
         * can switch on typeEnum.
         */
        SharedItem(Map<String, String> shareItem) {
            type = CouchTyper.toString(shareItem.get("type"));
            mime_type = CouchTyper.toString(shareItem.get("mime_type"));
            content = CouchTyper.toString(shareItem.get("content"));
            filename = CouchTyper.toString(shareItem.get("filename"));
            typeEnum = Type.fromString(type);
        }
    }

}
