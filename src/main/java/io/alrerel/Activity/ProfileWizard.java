package io.alrerel.Activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import io.alrerel.Adapter.OnBoardingAvatarAdapter;
import io.alrerel.R;

/**
 * First step of onboarding: pick an avatar; the adapter saves it and opens OnBoarding.
 */
public class ProfileWizard extends BaseActivity {

    static final int[] AVATARS = {R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_pager);
        ((ViewPager) findViewById(R.id.avatar_pager)).setAdapter(new OnBoardingAvatarAdapter(this, AVATARS));
    }
}
