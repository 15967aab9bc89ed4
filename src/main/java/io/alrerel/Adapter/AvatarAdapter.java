/*
 * Shows a fixed set of avatar drawables as swipeable pages and lets the signed-in user pick one.
 * Each page is inflated, and its image is cropped, scaled to 256 by 256 and rounded; that rounded
 * bitmap is kept for the page's click handler. A click writes the bitmap as a PNG into app
 * storage, records the path in Settings and attaches it to the current Parse user. It then logs a
 * Mixpanel event, requests a backup and saves the user in the background. The context must be an
 * Activity that is also a BaseActivity, because the click path casts it to both.
 */
package io.alrerel.Adapter;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import io.alrerel.Activity.BaseActivity;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Drawable resource ids, one page per entry; the array length is the page count.
     */
    private int[] mResources;
    private LayoutInflater mLayoutInflater;
    /**
     * Mixpanel client built from the token string resource and used for the avatar-change event.
     */
    public MixpanelAPI mixpanel;

    public AvatarAdapter(Context context, int[] resources) {
        mContext = context;
        mResources = resources;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mixpanel =
                MixpanelAPI.getInstance(mContext, mContext.getString(R.string.mixpanel_token));
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the inflated root itself. That root must be a
        // LinearLayout for this cast and the one in destroyItem to succeed.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.avatar_pager_item, container, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.avatar);
        imageView.setImageResource(mResources[position]);

        // The resource must decode to a BitmapDrawable; a vector or shape drawable would make this
        // cast throw.
        final Bitmap avatar = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

        // round the bitmap
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(ImageUtils.getCroppedBitmap(avatar), 256, 256, true);
        // The scaled width, 256, is passed on, so the rounding works on the scaled copy and not on
        // the original resource size.
        final Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(scaledBitmap,
                scaledBitmap.getWidth());
        imageView.setImageBitmap(roundedBitmap);

        container.addView(itemView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("AvatarAdapter", "set avatar");
                ((BaseActivity) mContext).displayLoading();

                // cache file to local
                String filename = String.format(mContext.getFilesDir() + "/avatar_%s.png",
                        ParseUser.getCurrentUser().getObjectId());
                // For a user whose object id is abc the path is the files dir plus
                // /avatar_abc.png. Each user has one file, which FileOutputStream truncates and
                // rewrites on a later pick.
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // nothing is written or uploaded; the screen stays for another try
                    ((BaseActivity) mContext).dismissLoading();
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // PNG is lossless, so the quality value 10 does not reduce the output; the stored
                // image is the same rounded bitmap shown on the page.
                roundedBitmap.compress(Bitmap.CompressFormat.PNG, 10, stream); //100-best quality
                try {
                    // Flush and close failures are only logged; the Settings, upload and tracking
                    // steps below still run.
                    stream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // save local filename
                Settings.setAvatar(mContext, filename, Settings.getUsername(mContext));
                Log.d("OnBoardingAvatarAdapter", "filename " + filename
                        + " username " + Settings.getUsername(mContext));
                // upload to parse
                User user = (User) ParseUser.getCurrentUser();
                // Only the ParseFile is attached here; nothing reaches the server until
                // saveInBackground below saves the user.
                user.setAvatar(new ParseFile(new File(filename)));

                // mixpanel update
                JSONObject props = new JSONObject();
                try {
                    props.put("avatar", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mixpanel.track(AppEvents.CHANGE_PICTURE, props );

                BackupManager bm = new BackupManager(mContext);
                // Asks the system backup service to schedule a backup of this app's data.
                bm.dataChanged();

                // The save runs in the background. The screen closes once it is saved; a failure
                // is shown and the screen stays.
                user.saveInBackground(e -> {
                    ((BaseActivity) mContext).dismissLoading();
                    if (e != null) {
                        Toast.makeText(mContext, mContext.getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        ((Activity) mContext).finish();
                    }
                });
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
