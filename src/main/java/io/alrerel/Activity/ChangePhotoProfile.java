package io.alrerel.Activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import io.alrerel.Adapter.AvatarAdapter;
import io.alrerel.R;

/**
 * Pick a new avatar; the adapter saves it to the Parse user and closes this screen.
 */
public class ChangePhotoProfile extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_pager);
        ((ViewPager) findViewById(R.id.avatar_pager)).setAdapter(new AvatarAdapter(this, ProfileWizard.AVATARS));
    }
}
