/*
 * Exposes one permission name as a string constant inside a nested class.
 */
package com.ixvoro.allvideo.downloader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixvoro.allvideo.downloader.permission.C2D_MESSAGE";
    }
}
