/*
 * Builds one pager page per drawable id, showing that avatar cropped, scaled to 256x256 and drawn
 * with rounded corners. Tapping a page saves the square scaled bitmap, without the rounding, as a
 * PNG in the app's files directory under the deltaDNA user id. It then stores that path in
 * Settings, reports the choice to Mixpanel and deltaDNA, and opens OnBoarding. The constructor
 * sets up the inflater and the Mixpanel instance that instantiateItem and its click handler use.
 */
package io.alrerel.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.alrerel.Activity.OnBoarding;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the onboarding pager of avatars
 */
public class OnBoardingAvatarAdapter extends PagerAdapter {

    /**
     * Mixpanel instance built from the token string resource; the click handler uses it to track
     * the saved picture.
     */
    public MixpanelAPI mixpanel;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Drawable resource ids, one per page; the page position indexes straight into this array.
     */
    private int[] mResources;

    public OnBoardingAvatarAdapter(Context context, int[] resources) {
        mContext = context;
        mResources = resources;

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mixpanel = MixpanelAPI.getInstance(mContext, mContext.getString(R.string.mixpanel_token));
    }

    /**
     *
     * Returns the number of avatar given at creation
     *
     */
    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so an identity check
        // matches a page to its key; the cast assumes the root of avatar_pager_item is a
        // LinearLayout.
        return view == ((LinearLayout) object);
    }

    /**
     *
     * Adds a view for a new avatar given the position
     *
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        final View itemView = mLayoutInflater.inflate(R.layout.avatar_pager_item, container, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.avatar);
        // The resource is set first so that getDrawable yields a BitmapDrawable whose bitmap can
        // be cropped; a non-bitmap drawable would fail the cast.
        imageView.setImageResource(mResources[position]);

        // Crops the avatar and scales it to 256x256
        Bitmap avatar = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(ImageUtils.getCroppedBitmap(avatar), 256, 256, true);

        // Rounds corner of avatar
        Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(scaledBitmap, scaledBitmap.getWidth());
        // Only the rounded copy is displayed; the listener captures scaledBitmap, so the saved
        // file keeps square corners.
        imageView.setImageBitmap(roundedBitmap);

        // The layout was inflated with attachToRoot false, so the page must be added to the
        // container here.
        container.addView(itemView);

        imageView.setOnClickListener(v -> {
            // Saves the avatar as a .png image under deltaDNA userId
            String filename = String.format(mContext.getFilesDir() + "/avatar_%s.png",
                    DDNA.instance().getUserId());
            FileOutputStream outStream = null;
            try {
                // For a user id "u1" the path becomes the files directory followed by
                // "/avatar_u1.png"; a later tap for the same user writes to the same name.
                outStream = new FileOutputStream(filename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // PNG is lossless, so Android ignores the quality value 10 for this format.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 10, outStream);
            try {
                outStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Change settings of avatar
            Settings.setAvatar(mContext, filename, DDNA.instance().getUserId());
            Log.d("OnBoardingAvatarAdapter", "filename " + filename + " username " + DDNA.instance().getUserId());
            filename.getBytes();

            JSONObject props = new JSONObject();

            try {
                props.put("Avatar", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The event carries the single property Avatar=true.
            mixpanel.track(AppEvents.PICTURE_SAVED, props);

            // Completes the tutorial step and opens the onboarding screen
            DDNA.instance().recordEvent(new Event(DeltaDNAEvents.tutorialStepComplete)
                    .putParam("tutorialStepName", "Avatar")
                    .putParam("tutorialStep", 2));

            // The activity is started only after both tracking calls, so they are sent before the
            // screen changes.
            Intent intent = new Intent(mContext, OnBoarding.class);
            mContext.startActivity(intent);

        });
        return itemView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The object is the page view returned by instantiateItem, so removing it detaches that
        // page.
        container.removeView((LinearLayout) object);

    }

}
