/*
 * Receives the outcome of a Vimeo fetch: the parsed video or the exception that stopped it.
 */
package com.ixvoro.allvideo.downloader.vimeoextractor;

/**
 * Result of VimeoExtractor.fetchVideoWithURL, called on the main thread.
 */
public interface VimeoCallback {
    void onSuccess(VimeoVideo video);

    void onFailure(Throwable throwable);
}
