// Stand-in for io.reactivecache2.ReactiveCache (ReactiveCache 2), which is not served here: a
// small disk cache, one JSON file per key in the folder given to the builder.
package io.reactivecache2;

import java.io.File;
import java.io.IOException;

import io.reactivex.Completable;
import io.victoralbertos.jolyglot.JacksonSpeaker;

public class ReactiveCache {

    final File cacheDirectory;
    final JacksonSpeaker speaker;

    ReactiveCache(File cacheDirectory, JacksonSpeaker speaker) {
        this.cacheDirectory = cacheDirectory;
        this.speaker = speaker;
    }

    public ProviderBuilder provider() {
        return new ProviderBuilder(this);
    }

    /** Deletes every entry of this cache. */
    public Completable evictAll() {
        return Completable.fromAction(() -> {
            synchronized (this) {
                File[] files = cacheDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && !file.delete()) {
                            throw new IOException("Unable to delete " + file);
                        }
                    }
                }
            }
        });
    }

    public static class Builder {
        /**
         * @throws IllegalArgumentException when the folder is missing and cannot be created
         */
        public ReactiveCache using(File cacheDirectory, JacksonSpeaker speaker) {
            if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
                throw new IllegalArgumentException("Unable to create cache folder " + cacheDirectory);
            }
            return new ReactiveCache(cacheDirectory, speaker);
        }
    }

    public static class ProviderBuilder {
        private final ReactiveCache cache;

        ProviderBuilder(ReactiveCache cache) {
            this.cache = cache;
        }

        public <T> Provider<T> withKey(Object key) {
            return new Provider<>(cache, String.valueOf(key));
        }
    }
}
