/*
 * Checks whether a found video link is already in the list, comparing URLs only.
 */
package com.ixvoro.allvideo.downloader.Utility;

import com.ixvoro.allvideo.downloader.ModelClass.MediaLink;

import java.util.ArrayList;

/**
 * Helpers for the list of found video links.
 */
public class ListHelper {

    /**
     * True when the list already holds a link with the same URL, whatever its size label.
     */
    public static boolean CheckExist(ArrayList<MediaLink> list, MediaLink mediaLink) {
        // A linear scan with an exact equals, so "http" against "https", or a changed query,
        // counts as a new link.
        for (MediaLink item : list) {
            if (item.getUrl().equals(mediaLink.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
