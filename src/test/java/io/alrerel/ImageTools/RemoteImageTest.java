/*
 * Checks both sources RemoteImage loads a picture from: a download that also writes the disk
 * cache, then the cached file alone once the in-memory ImageCache is empty. The URL is that of the
 * first AchievementReward's thumbnail on the server.
 */
package io.alrerel.ImageTools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.parse.ParseQuery;

import io.alrerel.AppTestCase;
import io.alrerel.Models.AchievementReward;
import io.alrerel.Utils.Utils;
import io.alrerel.Utils.md5;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemoteImageTest extends AppTestCase {

    @Test
    public void imageIsLoadedFromItsUrlThenFromTheDiskCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Empties the memory cache so that the first load has to download.
        ImageCache.data.clear();
        String url = ParseQuery.getQuery(AchievementReward.class).getFirst().getThumbnail().getUrl();
        ImageView first = new ImageView(context);
        // Collects the callback's success flag; the test waits until the list has an entry.
        List<Boolean> done = new ArrayList<>();
        new RemoteImage(context, url, first) {
            @Override
            public void onPostDownload(boolean success) {
                done.add(success);
            }
        }.setTTL(0).execute();
        waitFor("the download", () -> !done.isEmpty());
        assertTrue(done.get(0));
        assertNotNull(first.getDrawable());
        // The disk copy is named "imagecache_", then the md5 of the URL, then ".jpg", inside the
        // media cache directory.
        assertTrue(new File(Utils.getCacheMediaFile(context), "imagecache_" + new md5(url).get() + ".jpg").exists());

        // a new start: memory is empty, the file is read at once without a download
        ImageCache.data.clear();
        ImageView second = new ImageView(context);
        new RemoteImage(context, url, second) {
            @Override
            public void onPostDownload(boolean success) {
            }
        }.execute();
        // The drawable is checked right after execute, with no wait, so reading the cached file
        // must fill the view at once.
        assertNotNull(second.getDrawable());
    }
}
