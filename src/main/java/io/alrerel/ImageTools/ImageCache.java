/*
 * Keeps decoded bitmaps in a static in-memory map keyed by name. Entries stored with a ttl of 0
 * are also written to a JPEG in the media cache directory, so getCache can reload them by name
 * later. All access goes through the two synchronized methods. The context must have been set
 * through setContext before any disk read or write.
 */
package io.alrerel.ImageTools;

import android.content.Context;
import android.graphics.Bitmap;

import io.alrerel.Utils.Utils;
import io.alrerel.Utils.md5;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class ImageCache {
    static Context ctx;

    public static void setContext(Context value){
        ctx = value;
    }

    static HashMap<String, DataStore> data = new HashMap<String, DataStore>();
    static long default_ttl = 60;

    /**
     * time is the store time in epoch seconds and ttl a lifetime in seconds; an entry is fresh
     * while time + ttl is at least the current second, e.g. stored at 1000 with ttl 60 it stays
     * fresh through 1060.
     */
    static class DataStore implements Serializable {
        public Bitmap data;
        public long time;
        public long ttl;
    }

    // Downloads on the thread pool and the UI thread use the map at once, one at a time.
    public static synchronized void setCache(String name, Bitmap new_data, Long ttl) {
        DataStore tmp_data = new DataStore();
        tmp_data.data = new_data;
        tmp_data.ttl = ttl;
        tmp_data.time = System.currentTimeMillis() / 1000;

        if(ttl == 0) {
            md5 md5name = new md5(name);
            // The file name comes from the md5 of the name, so a key always maps to the same file;
            // getCache builds the path the same way to find it.
            File file = new File(Utils.getCacheMediaFile(ctx).getPath() + File.separator + "imagecache_" + md5name.get() + ".jpg");
            try {
                new ImageUtils().saveBitmap(ctx, file, new_data, false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        data.put(name, tmp_data);
    }

    public static synchronized Bitmap getCache(String name, long default_time) {
        DataStore tmp_data = data.get(name);

        // An entry that holds a bitmap is returned at once, whatever its age, so the ttl check at
        // the end only ever sees entries without a bitmap.
        if(tmp_data != null && tmp_data.data != null) {
            return tmp_data.data;
        }else if(tmp_data == null && default_time > 0){
            return null;
        }

        // With default_time 0, a memory miss falls back to the disk file; the reloaded bitmap is
        // cached with ttl 0, and a failed read is printed and leaves the result null.
        if (((tmp_data == null || tmp_data.data == null) && default_time == 0)) {
            md5 md5name = new md5(name);
            File file = new File(Utils.getCacheMediaFile(ctx).getPath() + File.separator + "imagecache_" + md5name.get() + ".jpg");
            try {
                tmp_data = new DataStore();
                tmp_data.data = new ImageUtils().readBitmap(file, false);
                tmp_data.ttl = default_time;
                tmp_data.time = System.currentTimeMillis() / 1000;
                data.put(name, tmp_data);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(default_time == 0){
            return tmp_data != null ? tmp_data.data : null;
        }

        if (tmp_data != null && tmp_data.time + tmp_data.ttl >= System.currentTimeMillis() / 1000) {
            return tmp_data.data;
        }

        return null;
    }

}
