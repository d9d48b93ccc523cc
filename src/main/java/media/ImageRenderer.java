/*
 * Two independent static helpers publish a file to the media store: images are read from their
 * path by insertImage, while videos get a new row whose columns name the existing file, with no
 * state shared between them.
 */
package media;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

/**
 * Hands exported images and videos to the system gallery (the media store), under their file name.
 */
public class ImageRenderer {

    public static void saveImageToGallery(Context context, String path, String name) {
        try {
            // A missing file at path is only logged, so the caller never learns the image was not
            // saved.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, name, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void saveVideoToGallery(Context context, String path, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The row points at the file by path instead of copying its bytes; MIME type is video/mp4
        // for every file.
        values.put(MediaStore.Video.Media.DATA, path);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
