// Stand-in for io.rx_cache2.RxCacheException of RxCache (VictorAlbertos/RxCache 1.8.x, not served):
// the error a cache provider's read() ends with when the cache holds no data for the key.
package io.rx_cache2;

public class RxCacheException extends RuntimeException {

    public RxCacheException(String message) {
        super(message);
    }

    public RxCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
