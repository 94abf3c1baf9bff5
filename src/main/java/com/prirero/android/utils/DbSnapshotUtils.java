/*
 * Downloads and unpacks prebuilt database snapshots. loadPreCalculatedDbZip streams a remote zip
 * into a local file. loadPreCalculatedDb adds the event's server auth headers and streams the
 * download straight into unzip. unzip extracts entries into dbsDir and reports progress to a
 * CopyListener. removeOldDb deletes a named database through the application's device server. The
 * download methods log how long they took.
 */
package com.prirero.android.utils;

import com.couchbase.lite.CouchbaseLiteException;
import com.google.common.base.Verify;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.patched.RemoteBufferedInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DbSnapshotUtils {
    private static final String TAG = DbSnapshotUtils.class.getSimpleName();
    /**
     * Read once when the class loads.
     */
    protected static PrireRoApplication mApp = PrireRoApplication.getInstance();

    public static File loadPreCalculatedDbZip(String downloadUrl, File zipFile, IoUtils.CopyListener listener) throws IOException {

        Date start = new Date();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/zip");

        // Try-with-resources closes both streams even if the copy fails. The output buffer and the
        // copy chunks are both 32 KiB.
        try (RemoteBufferedInputStream bis = new RemoteUrlLoader(downloadUrl, headers).getInputStream();
             OutputStream ops = new BufferedOutputStream(new FileOutputStream(zipFile), 32 * 1024)) {
            IoUtils.copyStream(bis, ops, listener, 32 * 1024);
        }

        Date end = new Date();
        long diff = end.getTime() - start.getTime();
        PrireRoLog.i(TAG, "Load pre-calculated db's zip in " + diff + " ms");

        return zipFile;
    }

    public static void loadPreCalculatedDb(String downloadUrl, File dbsDir, PrireRoEvent event, IoUtils.CopyListener listener) throws IOException {
        Verify.verifyNotNull(downloadUrl, "Url is NULL!");
        Verify.verifyNotNull(dbsDir, "DbsDir is NULL!");
        Verify.verifyNotNull(listener, "CopyListener is NULL!");
        Date start = new Date();

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/zip");
        headers.putAll(NetworkHelper.getServerAuthHeaders(event));

        // This stream is closed by unzip, whose ZipInputStream wraps it in try-with-resources.
        InputStream stream = new RemoteUrlLoader(downloadUrl, headers, true).getInputStream();

        unzip(stream, dbsDir, listener);

        Date end = new Date();
        long diff = end.getTime() - start.getTime();
        PrireRoLog.i(TAG, "Load pre-calculated db in " + diff + " ms");
    }

    public static void removeOldDb(String dbName) {
        Verify.verifyNotNull(dbName, "DatabaseName is NULL!");
        try {
            // Couchbase and IO errors are printed. A NullPointerException is taken to mean the
            // database does not exist yet.
            mApp.getDeviceServer().deleteDatabase(dbName);
        } catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            PrireRoLog.i(TAG, "Db does not exist yet");
        }
    }

    public static void unzip(InputStream inputStream, File dbsDir, IoUtils.CopyListener listener) throws IOException {
        Verify.verifyNotNull(inputStream, "InputStream is NULL!");
        Verify.verifyNotNull(inputStream, "File is NULL!");
        Verify.verifyNotNull(inputStream, "CopyListener is NULL!");

        // The progress total is whatever available() reports before reading starts.
        int zipSize = inputStream.available();

        ZipEntry zipEntry = null;

        int total = 0;

        try (ZipInputStream zin = new ZipInputStream(inputStream)) {
            while ((zipEntry = zin.getNextEntry()) != null) {
                File file = new File(dbsDir, zipEntry.getName());
                // reject entries that would be written outside of the target directory
                if (!file.getCanonicalPath().startsWith(dbsDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
                }

                // Parent directories are not created for file entries. A file in a subfolder needs
                // its directory entry to have been processed earlier.
                if (!zipEntry.isDirectory()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        byte[] b = new byte[32 * 1024];
                        int len = 0;
                        while ((len = zin.read(b, 0, b.length)) != -1) {
                            out.write(b, 0, len);
                        }

                        zin.closeEntry();
                        out.flush();
                    }
                } else {
                    dirChecker(file);
                }

                // Progress adds up each entry's compressed size and reports it after each entry is
                // finished.
                total += zipEntry.getCompressedSize();
                listener.onBytesCopied(total, zipSize);
            }
        }
    }

    private static void dirChecker(File file) {
        // mkdirs also creates missing parents. Its result is ignored.
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }
}
