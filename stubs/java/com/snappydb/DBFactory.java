// Stand-in for SnappyDB's com.snappydb.DBFactory (SnappyDB is not served and ships Android natives
// only). It opens a plain file store: one file per key, the value Java-serialized, in a folder
// named after the database under the app's files dir. Pure Java, so it runs on any CPU.
package com.snappydb;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * open makes sure the database folder exists and returns a FileDB, whose members map each key to a
 * file through fileFor and report read, write and decode failures as SnappydbException.
 */
public class DBFactory {

    private DBFactory() {
    }

    public static DB open(Context context, String dbName) throws SnappydbException {
        File folder = new File(context.getFilesDir(), dbName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SnappydbException("Unable to create database folder " + folder);
        }
        return new FileDB(folder);
    }

    private static final class FileDB implements DB {
        private static final String UTF_8 = "UTF-8";
        private final File folder;

        FileDB(File folder) {
            this.folder = folder;
        }

        private File fileFor(String key) throws SnappydbException {
            if (key == null || key.isEmpty()) {
                throw new SnappydbException("Key must not be empty");
            }
            try {
                return new File(folder, URLEncoder.encode(key, UTF_8));
            } catch (IOException e) {
                throw new SnappydbException("Bad key " + key, e);
            }
        }

        private synchronized Object read(String key) throws SnappydbException {
            File file = fileFor(key);
            if (!file.isFile()) {
                throw new SnappydbException("NotFound: " + key);
            }
            try (ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new SnappydbException("Unable to read " + key, e);
            }
        }

        @Override
        public String get(String key) throws SnappydbException {
            Object value = read(key);
            return value == null ? null : value.toString();
        }

        @Override
        public <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException {
            Object value = read(key);
            if (value != null && !className.isInstance(value)) {
                throw new SnappydbException("Value of " + key + " is not a " + className.getName());
            }
            return className.cast(value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Serializable> T[] getArray(String key, Class<T> className) throws SnappydbException {
            Object value = read(key);
            if (value != null && !(value instanceof Object[]
                    && className.isAssignableFrom(value.getClass().getComponentType()))) {
                throw new SnappydbException("Value of " + key + " is not an array of " + className.getName());
            }
            return (T[]) value;
        }

        @Override
        public synchronized void put(String key, Serializable value) throws SnappydbException {
            File file = fileFor(key);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                }
                File tmp = new File(folder, file.getName() + ".tmp");
                Files.write(tmp.toPath(), bytes.toByteArray());
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new SnappydbException("Unable to write " + key, e);
            }
        }

        @Override
        public synchronized void del(String key) throws SnappydbException {
            File file = fileFor(key);
            if (file.exists() && !file.delete()) {
                throw new SnappydbException("Unable to delete " + key);
            }
        }

        @Override
        public synchronized String[] findKeys(String prefix) throws SnappydbException {
            List<String> keys = new ArrayList<>();
            // Keys come back in whatever order File.list gives, which is unspecified, whereas
            // SnappyDB returns them sorted because it walks its LevelDB store from the prefix.
            String[] names = folder.list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".tmp")) {
                        continue;
                    }
                    try {
                        String key = URLDecoder.decode(name, UTF_8);
                        if (key.startsWith(prefix)) {
                            keys.add(key);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        throw new SnappydbException("Bad stored key " + name, e);
                    }
                }
            }
            return keys.toArray(new String[0]);
        }
    }
}
