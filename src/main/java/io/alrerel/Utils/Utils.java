/*
 * Provides two static helpers: one finds or creates an image_cache folder under the app cache
 * directory, the other opens the system image picker for a result.
 */
package io.alrerel.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

public class Utils
{
    /**
     * Android passes this code back to onActivityResult, where it tells the picker result apart
     * from other requests.
     */
    public static final int PHOTO_PICKER_REQ_CODE = 1008;

    public static File getCacheMediaFile(Context context)
    {
        File mediaStorageDir = new File(context.getCacheDir(), "image_cache");
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                // The method returns null when the folder is missing and cannot be created, so
                // callers must check for null.
                return null;
            }
        }

        return mediaStorageDir;
    }

    public static void pick_image(Activity act)
    {
        //-Get image
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        act.startActivityForResult(pickIntent, PHOTO_PICKER_REQ_CODE);
    }
}
