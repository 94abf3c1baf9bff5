/*
 * Static file helpers built around the app's cache directory from ExternalStorageHelper.
 * createFile copies a stream into a named file, replacing any older file of that name. The two
 * cache wrappers choose the folder first, and one of them creates a subdirectory on demand. Other
 * helpers delete a file tree, look up a cached file, check readability, and turn a file into a
 * FileProvider content URI with a matching read-grant flag.
 */
package com.prirero.android.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.prirero.android.PrireRoApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileHelper {

    private static int kiloByteLength = 1024;
    /**
     * Copy buffer size in bytes: 100 × 1024 = 102400. It is public and non-final, so changing it
     * affects every later createFile call.
     */
    public static int readBufferDefaultSize = 100 * kiloByteLength;

    private FileHelper() {
    }

    public static void deleteFolder(File fileOrDirectory) {
        // A null or missing path is silently ignored.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a directory that still has
        // entries.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFolder(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        fileOrDirectory.delete();
    }

    public static File createCacheSubDirFile(InputStream rawFile, String subDirectory, String newFileName) throws IOException {
        // The subdirectory is placed under the cache dir of the application instance, not of a
        // passed context. mkdirs creates any missing parents, and a false result becomes an
        // IOException.
        File subDir = new File(ExternalStorageHelper.getCacheDir(getAppContext()), subDirectory);
        if (!subDir.exists()) {
            if (!subDir.mkdirs()) throw new IOException("Unable to create dir: " + subDirectory);
        }

        return FileHelper.createFile(rawFile, newFileName, subDir);
    }

    private static PrireRoApplication getAppContext() {
        return PrireRoApplication.getInstance();
    }

    public static File createCacheDirFile(InputStream rawFile, String newFileName, Context applicationContext) throws IOException {
        File folder = ExternalStorageHelper.getCacheDir(applicationContext);
        return createFile(rawFile, newFileName, folder);
    }

    /**
     * Read grant to add to an Intent that carries a content URI.
     */
    public static int getReadPermissionFlags() {
        return Intent.FLAG_GRANT_READ_URI_PERMISSION;
    }

    public static File createFile(InputStream rawFile, String newFileName, File folder) throws IOException {
        // An existing file with the same name is deleted first, so the copy never mixes with older
        // content.
        File newFile = new File(folder, newFileName);
        if (newFile.exists())
            newFile.delete();

        try (FileOutputStream out = new FileOutputStream(newFile)) {
            byte[] buff = new byte[readBufferDefaultSize];
            int read;
            // read returns -1 at end of stream; each pass writes only the bytes actually read, at
            // most readBufferDefaultSize.
            while ((read = rawFile.read(buff)) > 0) {
                out.write(buff, 0, read);
            }

            out.flush();
        } catch (IOException | RuntimeException e) {
            // A partial file is removed, so it is not taken for a whole one later.
            //noinspection ResultOfMethodCallIgnored
            newFile.delete();
            throw e;
        } finally {
            // The input stream is closed in every case, so the caller hands it over and must not
            // reuse it.
            rawFile.close();
        }

        return newFile;
    }

    /**
     * Returns the file in the cache dir only if it exists, otherwise null; unlike isValid it does
     * not check readability.
     */
    public static File getFileCached(String newFileName, Context applicationContext) {
        File folder = ExternalStorageHelper.getCacheDir(applicationContext);

        File newFile = new File(folder, newFileName);
        if (newFile.exists()) {
            return newFile;
        } else {
            return null;
        }
    }

    public static Uri getUriFromFile(File file) {
        // FileProvider resolves the file against the provider declared with this authority. The
        // authority must match that declaration and the file must lie in one of its configured
        // paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(getAppContext(), "com.prirero.temss17.fileprovider", file);
    }

    public static void validate(File file) throws FileNotFoundException {
        if (!isValid(file)) {
            throw new FileNotFoundException("File not found or unable to read from file");
        }
    }

    public static boolean isValid(File file) {
        // True only for a non-null file that exists and can be read; validate turns false into
        // FileNotFoundException.
        return null != file && file.exists() && file.canRead();
    }

    public static boolean isContentUri(@NonNull Uri uri) {
        // Compares the scheme with content case-insensitively; a URI without a scheme gives false.
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT);
    }
}
