package net.minebex.soccer.manager;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import net.minebex.soccer.Application;
import net.minebex.soccer.util.Log;

import java.io.File;

/**
 * Where the app keeps its media files, under the app's external files folder (its internal files
 * folder when there is no external storage). Both lie inside the FileProvider paths
 * (authority net.minebex.soccer.provider), so a camera can be handed a content URI for them.
 */
public class FileLoader {

    private static final String TAG = FileLoader.class.getSimpleName();

    /**
     * Videos recorded by the camera.
     */
    public static final int RECORDED_VIDEO_DIRECTORY = 3;

    /**
     * Videos converted for upload.
     */
    public static final int CONVERTED_VIDEO_DIRECTORY = 4;

    private static final FileLoader instance = new FileLoader();

    public static FileLoader getInstance() {
        return instance;
    }

    private FileLoader() {
    }

    /**
     * The folder for the given kind of file, created if missing.
     */
    public File getDirectory(int type) {
        Context context = Application.getInstance();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }

        File directory;
        if (type == CONVERTED_VIDEO_DIRECTORY) {
            directory = new File(root, "converted");
        } else {
            directory = new File(root, "videos");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "cannot create " + directory);
        }
        return directory;
    }

    /**
     * A new, not yet existing .mp4 file for a recording, or null when its folder cannot be made.
     */
    public File generateVideoPath() {
        File directory = getDirectory(RECORDED_VIDEO_DIRECTORY);
        if (!directory.isDirectory()) {
            return null;
        }
        return new File(directory, "VID_" + System.currentTimeMillis() + ".mp4");
    }

    /**
     * The file path behind a file or media content URI. For a content URI without a file column
     * the URI's own path is returned.
     */
    public String getPath(Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        Cursor cursor = null;
        try {
            cursor = Application.getInstance().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index != -1) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot resolve " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (path == null) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Lets the media scanner add the file to the gallery. A null path is ignored.
     */
    public void addMediaToGallery(String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(Application.getInstance(), new String[]{path}, null, null);
    }
}
