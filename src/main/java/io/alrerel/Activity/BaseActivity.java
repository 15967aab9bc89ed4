package io.alrerel.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.alrerel.R;
import io.alrerel.Widget.InfiniteProgressView;

/**
 * Base of every screen: the Mixpanel tracker and the loading overlay. Nothing here needs a context
 * before onCreate, since AchievementControllerSingleton is built with new.
 */
public class BaseActivity extends Activity {

    public MixpanelAPI mixpanel;
    private InfiniteProgressView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    /**
     * Shows the loading overlay over the current content; safe to call from any thread.
     */
    public void displayLoading() {
        runOnUiThread(() -> {
            // setContentView drops the overlay with the old content, so it is added again then
            if (loading == null || loading.getParent() == null) {
                loading = (InfiniteProgressView) getLayoutInflater().inflate(R.layout.loading, null);
                addContentView(loading, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            loading.setVisibility(View.VISIBLE);
        });
    }

    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
        });
    }
}
