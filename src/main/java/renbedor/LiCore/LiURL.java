/*
 * Pairs a file URL with a localPath field. Both fetch methods pass only the URL to LiFileCacher,
 * which returns the bitmap or file to the given callback.
 */
package renbedor.LiCore;

import renbedor.LiCore.communication.LiCallback;

/**
 * Represent interface for a single object which holds some file, and its local address.<br/>
 *     the file path (str,bitmap...) is stored locally, and can be fetched using the image url<br/>
 *
 */
public class LiURL {

    public String url;
    /**
     * Never assigned inside this class; both constructors leave it null.
     */
    public String localPath;

    public LiURL() {

    }

    public LiURL(String url) {
        this.url = url;
    }


    /**
     * Fetches the bitmap file from cache, or triggers a cache download; the result is delivered to the callback<br/>
     *
     * @param callback_type receives the fetched file
     */
    public void getBitmapFile(final LiCallback.LiCallbackGetCachedFile callback_type) {
        LiFileCacher.getBitmapFromCache(this.url, callback_type);
    }

    /**
     * Fetches the file from cache, or triggers a cache download; the result is delivered to the callback<br/>
     *
     * @param callback_type receives the fetched file
     */
    public void getFile(final LiCallback.LiCallbackGetCachedFile callback_type) {
        LiFileCacher.getFileFromCache(this.url, callback_type);
    }
}
