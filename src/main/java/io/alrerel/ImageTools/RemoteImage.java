/*
 * Loads a bitmap from a URL or a local file, optionally as a MediaStore thumbnail, then passes it
 * to an ImageView and to subclass hooks. execute first asks ImageCache for the key and, on a hit,
 * delivers the image at once on the calling thread. Otherwise a DownloadTask decodes it on the
 * AsyncTask thread pool and stores it in ImageCache under the same key, and its onPostExecute
 * calls back into this object. The image lives in resizedBitmap, which the scale helpers replace.
 */
package io.alrerel.ImageTools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class RemoteImage {
    static String url = "";
    Context context;
    public DownloadTask downloadTask = null;
    public Bitmap resizedBitmap;
    private ImageView imageView = null;
    private boolean cache_enabled = true;
    /**
     * Four hours in seconds (14400); only a ttl of 0 makes ImageCache also keep the image on disk.
     */
    private int cache_ttl = 60 * 60 * 4;
    private boolean thumbnail = false;

    public RemoteImage(Context context) {
        this.context = context;
        ImageCache.setContext(context);
    }

    public RemoteImage(Context context, File file, ImageView imageView, boolean thumbnail) {
        this.imageView = imageView;
        this.thumbnail = thumbnail;
        this.context = context;
        ImageCache.setContext(context);

        // thumbnail must already be assigned here, because the DownloadTask constructor reads it
        // to build the cache key.
        downloadTask = new DownloadTask(this, file);
    }

    public RemoteImage(Context context, String url) {
        this.context = context;
        ImageCache.setContext(context);
        downloadTask = new DownloadTask(this, url);
    }

    public RemoteImage(Context context, String url, ImageView imageView) {
        this.context = context;
        ImageCache.setContext(context);
        downloadTask = new DownloadTask(this, url);
        this.imageView = imageView;
    }

    protected void onPreDownload() {
    }

    public RemoteImage setTTL(int ttl_in_seconds) {
        cache_ttl = ttl_in_seconds;
        return this;
    }

    public RemoteImage setCache(boolean enabled) {
        cache_enabled = enabled;
        return this;
    }

    public void execute() {
        onPreDownload();

        if (cache_enabled && downloadTask.isCached()) {
            downloadTask.onPostExecute(true);
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    downloadTask.execute();
                }
            } catch (Exception ex) {
                // An AsyncTask runs only once, so starting the same one again throws; this retry
                // uses plain execute and, if that throws too, reports failure straight to the
                // callbacks.
                try {
                    downloadTask.execute();
                } catch (Exception ex2) {
                    downloadTask.onPostExecute(false);
                }
            }
        }
    }

    /**
     * On success the hooks run as onPreSetImage, setting the ImageView, then onPostSetImage;
     * onPostDownload then gets the result either way, unless an IllegalStateException cuts the
     * sequence short.
     */
    public void onPostExecute(Boolean success) {
        try {
            if (success) {
                onPreSetImage();
                if (imageView != null) {
                    imageView.setImageBitmap(resizedBitmap);
                }

                onPostSetImage();
            }

            onPostDownload(success);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    protected void onPostSetImage() {
    }

    protected void onPreSetImage() {
    }

    public Bitmap scale(int width, int height) {
        resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, width,
                height, true);
        return resizedBitmap;
    }

    public Bitmap scaleToHeight(float dpHeight) {
        float prxHeight = pxFromDp(dpHeight);
        float height = resizedBitmap.getHeight();
        float width = resizedBitmap.getWidth();
        float ratio = width / height;
        width = prxHeight * ratio;

        // Keeps the aspect ratio: a 300x150 bitmap with dpHeight 40 at density 2 gives 80 px high,
        // ratio 2, width 160, so 160x80.
        resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap,
                Math.round(width), Math.round(prxHeight), true);
        return resizedBitmap;
    }

    /**
     * Divides by the display density, the inverse of pxFromDp: at density 1.5, 15 px is 10 dp and
     * 10 dp is 15 px.
     */
    public float dpFromPx(final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public float pxFromDp(final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and fetches
     * its MINI_KIND thumbnail; with no row or thumbnail, it decodes the file through ImageUtils
     * with the thumbnail flag set.
     */
    public Bitmap getThumbnail(File file) throws Exception {
        Bitmap bitmap = null;
        ContentResolver cr = context.getContentResolver();
        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[] {file.getAbsoluteFile().toString()}, null);
        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            ca.close();
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        ca.close();

        if(bitmap == null) {
            bitmap = new ImageUtils().readBitmap(file, true);
        }
        return bitmap;
    }

    public Bitmap readBitmap(File file){
        return new ImageUtils().readBitmap(file, false);
    }

    public abstract void onPostDownload(boolean success);

    public class DownloadTask extends AsyncTask<String, Void, Boolean> {
        private final String url;
        private boolean localFile = false;
        private final File file;
        private RemoteImage image;

        public DownloadTask(RemoteImage image, File file) {
            // Appends "thumb_" in thumbnail mode so that a thumbnail and the full image of the
            // same file are cached under different keys.
            this.url = file.getAbsolutePath()+(thumbnail ? "thumb_" : "");
            localFile = true;
            this.file = file;
            this.image = image;
        }

        public DownloadTask(RemoteImage image, String url) {
            this.url = url;
            this.file = null;
            this.image = image;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            image.onPostExecute(aBoolean);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if(localFile) {
                    if(thumbnail) {
                        resizedBitmap = getThumbnail(file);
                    }else{
                        resizedBitmap = readBitmap(file);
                    }
                }else{
                    URL n_url = new URL(url);
                    URLConnection n_connection = n_url.openConnection();
                    // One redirect is followed by hand: when the first response carries a Location
                    // header, that URL is opened instead.
                    if(n_connection.getHeaderField("Location") != null) {
                        n_url = new URL(n_connection.getHeaderField("Location"));
                        n_connection = n_url .openConnection();
                    }
                    InputStream is = n_connection.getInputStream();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPurgeable = true;

                    // On OutOfMemoryError the decode is tried again with inSampleSize 2 and then
                    // 4, which decode at a half and then a quarter of each dimension.
                    try {
                        resizedBitmap = BitmapFactory.decodeStream(is, null, opt);
                    } catch (OutOfMemoryError e) {
                        opt.inSampleSize = 2;
                        try {
                            resizedBitmap = BitmapFactory.decodeStream(is, null, opt);
                        } catch (OutOfMemoryError f) {
                            opt.inSampleSize = 4;
                            resizedBitmap = BitmapFactory.decodeStream(is, null, opt);
                        }

                    }
                }

                // Stored under the same key that isCached looks up, so a later execute for the
                // same url or file finds it there.
                if(cache_enabled && resizedBitmap != null) {
                    ImageCache.setCache(url, resizedBitmap, (long) cache_ttl);
                }

                if(resizedBitmap == null) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected Boolean isCached() {
            // default_time 0 makes ImageCache return any in-memory bitmap regardless of age, or
            // else try its disk copy; a hit goes into resizedBitmap so onPostExecute can show it.
            Bitmap bmp = ImageCache.getCache(url, 0);
            if(bmp != null) {
                resizedBitmap = bmp;
                return true;
            }else{
                return false;
            }
        }
    }
}
