/*
 * Files live in AppUtility.folder_path, which is read on every call, so changing that field moves
 * later files. Creating a file makes the folder when needed and picks a free name; deleting is a
 * static call by path.
 */
package com.ixvoro.allvideo.downloader.Utility;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Creates and deletes the video files kept in AppUtility.folder_path.
 */
public class VideoFileManager {
    /**
     * Created lazily under the synchronized getInstance and holds no state.
     */
    private static VideoFileManager instance;

    /**
     * The folder comes from AppUtility.folder_path, so the context is not kept.
     */
    public static synchronized VideoFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoFileManager();
        }
        return instance;
    }

    /**
     * Makes a new empty file named after the title in the download folder. A title that is
     * taken gets a number, so an earlier download is never overwritten.
     */
    public File createVideoFileWithName(String name, String extension) throws IOException {
        File folder = new File(AppUtility.folder_path);
        // Fails when the path cannot become a directory, for example when a plain file already
        // sits there.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // A slash would turn the title into a subfolder path; other characters are kept as they
        // are.
        String base = name.replace('/', '_');
        File file = new File(folder, base + extension);
        // createNewFile creates the file only if it does not exist and returns false otherwise.
        // "My clip" with ".mp4" therefore tries "My clip.mp4", then "My clip_1.mp4", "My
        // clip_2.mp4" and so on. The extension must include its dot.
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(folder, base + "_" + i + extension);
        }
        return file;
    }

    public static boolean deleteFile(String path) {
        // Returns false when nothing was deleted, for instance when the file is already gone.
        return new File(path).delete();
    }
}
