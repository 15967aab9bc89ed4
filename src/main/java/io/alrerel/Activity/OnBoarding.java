/*
 * Runs the sign-up screen where a new player picks a nickname and country and is then given a
 * backend account keyed by the analytics user id. `onCreate` wires the views, and the Play button
 * starts a worker thread that calls `setName`, `signup` and `login` in that order, then saves the
 * profile (name, country, avatar) on the current `User`. `signup` writes the random password to
 * `Settings` and `login` reads it back from there, so `login` depends on an earlier successful
 * `signup`. The country reaches `Settings` through `setCountry`, called from the spinner, and is
 * read back when the profile is saved. After saving, duels are fetched: with none, a welcome match
 * is created through a cloud function before opening `HomeActivity`; otherwise `HomeActivity`
 * opens directly.
 */
package io.alrerel.Activity;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;

import io.alrerel.Adapter.CountrySpinnerAdapter;
import io.alrerel.Controllers.HomeControllerSingleton;
import io.alrerel.Models.Duel;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OnBoarding extends BaseActivity {

    private ParseFile profileAvatar;

    /**
     * The platform backup service is told through this manager that data changed, once the profile
     * has been saved.
     */
    BackupManager bm = new BackupManager(this);

    private TextView play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_layout);
        try {
            // `getActionBar()` returns null when the theme has no action bar; the catch stops that
            // from ending `onCreate`.
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before the avatar and name setup so the locale's country, when it matches a flag,
        // is already stored as the default.
        setCountrySpinner();
        try {

            // The avatar path is looked up by the analytics user id, the same key the Play handler
            // later uses through the stored username. A null path makes `new File` throw, and an
            // unreadable file makes `decodeFile` return null; the first is caught here, and the
            // second leaves the image empty.
            File Image = new File(Settings.getAvatar(OnBoarding.this,DDNA.instance().getUserId()));
            Log.d("OnBoarding","filename 1" + Image);
            Bitmap bitmap = BitmapFactory.decodeFile(Image.getAbsolutePath());
            ImageView imageView = (ImageView)  findViewById(R.id.avatar_bitmap);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.back_onboarding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after `finish()` so the slide animation applies to this screen's exit.
                overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
            }
        });
        final TextView yourEditText= (TextView) findViewById(R.id.editName);
        yourEditText.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus was requested just above; toggling the soft keyboard brings it up for that field
        // when the screen opens.
        imgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        yourEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Send action so it does nothing; other actions fall
                // back to default handling.
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    return true;
                }
                return false;
            }
        });
        yourEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    yourEditText.setHint("");
                }
            }
        });


        play = (TextView) findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before validation, so the empty-name branch below has to
                // dismiss it again.
                displayLoading();

                EditText editName = (EditText) findViewById(R.id.editName);
                String mName = editName.getText().toString().toUpperCase();
                // Only an empty string is rejected; a name of spaces passes this check.
                if(mName.length()>0) {
                    try {
                        Log.d("OnBoarding", "play");
                        // `signUp`, `logIn` and `save` block on the network, so the whole chain
                        // runs on a worker thread, and every view or toast update is posted with
                        // `runOnUiThread`.
                        new Thread(new Runnable() {
                            public void run() {
                                /** *************** Create User with DeltaDNA ID ***************** */

                                try {
                                    setName();
                                    String deltaDNAId = DDNA.instance().getUserId();
                                    Log.d("OnBoarding", "deltaDNA id: " + deltaDNAId);

                                    // store deltaDNA ID in application prefs
                                    Settings.setUsername(getBaseContext(), deltaDNAId);

                                    // Order matters: `signup` stores the password in `Settings`,
                                    // and `login` reads it from there to log in.
                                    signup(deltaDNAId);
                                    login();
                                    // If no user is logged in at this point, `current` is null and
                                    // the next call throws, which the catch at the end turns into
                                    // an error toast.
                                    User current = (User) ParseUser.getCurrentUser();
                                    current.setName(Settings.getName(getBaseContext()));
                                    current.setCountry(Settings.getCountry(getBaseContext()));

                                    // The avatar is keyed by the stored username, set just above
                                    // to the same analytics id used in `onCreate`, so this is the
                                    // same file shown on screen.
                                    String fileName =Settings.getAvatar(OnBoarding.this,Settings.getUsername(getBaseContext()));
                                    Log.d("OnBoarding","filename 2" + fileName +"username "+ Settings.getUsername(getBaseContext()));
                                    ParseFile profileAvatar = new ParseFile(new File(fileName));
                                    current.setAvatar(profileAvatar);
                                    // Blocking save; the backup notice and analytics events follow
                                    // only if it succeeds.
                                    current.save();
                                    bm.dataChanged();

                                    DDNA.instance().recordEvent(new Event(DeltaDNAEvents.tutorialStepComplete).putParam("tutorialStepName", "Nickname&Country").putParam("tutorialStep",3));
                                    DDNA.instance().recordEvent(new Event(DeltaDNAEvents.newPlayer).putParam("thumbAdvID", Settings.getadvertisingId(getApplicationContext())).putParam("userNickname",Settings.getName(getApplicationContext())));

                                    // Cache bypassed so a brand-new account sees the server's
                                    // current duel list; null and empty are both treated as "no
                                    // duels".
                                    final List<Duel> finalDuels = HomeControllerSingleton.getDuels(HomeControllerSingleton.Mode.FORCE_NO_CACHE);
                                    dismissLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // No duels means a first-time player, who gets the
                                            // tutorial-complete events and a welcome match; anyone
                                            // else goes straight to the home screen.
                                            if (finalDuels == null || finalDuels.size() <= 0) {

                                                mixpanel.track(AppEvents.ONBOARDING_CHALLENGE, null);
                                                DDNA.instance().recordEvent(new Event(DeltaDNAEvents.tutorialStepComplete).putParam("tutorialStepName", "1st challenge").putParam("tutorialStep",4));
                                                DDNA.instance().recordEvent(new Event(DeltaDNAEvents.tutorialComplete));
                                                // launch welcome match

                                                displayLoading();
                                                Map<String, String> param = new HashMap<String, String>();
                                                // The parameter map is empty, and the result is cast
                                                // to `Match`, so the cloud function must return a
                                                // match object or the cast throws inside the
                                                // callback.
                                                ParseCloud.callFunctionInBackground("createWelcomeMatch", param, new FunctionCallback<Object>() {
                                                    @Override
                                                    public void done(Object match, ParseException e) {
                                                        if (e == null) {
                                                            // success
                                                            final String opponentName = ((Match) match).getOpponent().getUsername();
                                                            final String opponentGame = (((Match) match).getGame().getLabel());

                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    Intent i = new Intent(getBaseContext(), HomeActivity.class);
                                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    // `setFlags` replaces the value set on the line
                                                                    // above, so the intent carries `NEW_TASK` and
                                                                    // `CLEAR_TASK`: `HomeActivity` starts in a fresh
                                                                    // task with this screen cleared away.
                                                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    // These extras tell `HomeActivity` it came from the
                                                                    // onboarding challenge and which match and
                                                                    // challenger object ids to open.
                                                                    i.putExtra("from", "LOGIN_CHALLENGE");
                                                                    i.putExtra("match", ((Match) match).getObjectId());
                                                                    i.putExtra("opponent", ((Match) match).getChallenger().getObjectId());

                                                                    i.putExtra("type", "random");
                                                                    startActivity(i);
                                                                    finish();
                                                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                                                }
                                                            });
                                                        } else {
                                                            // error
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    dismissLoading();
                                                                    Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }

                                                    }
                                                });

                                            } else {

                                                // Set app_opened counter
                                                mixpanel.track(AppEvents.APP_OPENED, null);
                                                Intent i = new Intent(getBaseContext(), HomeActivity.class);
                                                // Only `CLEAR_TOP` is set here, and this branch does
                                                // not call `finish()`.
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.putExtra("from", "LOGIN");
                                                startActivity(i);
                                            }
                                            // Applies the fade to the navigation in either branch;
                                            // the challenge branch sets it again after its own
                                            // `startActivity`.
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }

                                    });

                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissLoading();
                                            Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    dismissLoading();
                    Toast.makeText(getBaseContext(), "Insert a nickname", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Creates an account whose username is the given id and whose password is a fresh random UUID,
     * blocking on `signUp()`. The password is written to `Settings` only after `signUp()`
     * succeeds, so a failed attempt leaves any stored password unchanged. The installation is then
     * linked to the new current user, saved in the background. Returns true on success; on
     * `ParseException` it posts a toast to the UI thread and returns false. It must run off the UI
     * thread.
     */
    final boolean signup(String deltaDNAId) {
        User user = new User();
        // we use deltadna UUID username
        user.setUsername(deltaDNAId);
        // a random password of this account, kept in the settings once the account is made
        String password = UUID.randomUUID().toString();
        user.setPassword(password);

        try {
            user.signUp();
            Settings.setPassword(getBaseContext(), password);
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("user", ParseUser.getCurrentUser());
            installation.saveInBackground();
            return true;
        } catch (final ParseException e) {
            e.printStackTrace();
            // called from a worker thread, so show the toast on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }

    /**
     * Identifies the stored username to Mixpanel and registers push with the sender id, then logs
     * in with the username and password from `Settings`. It makes sure the installation is
     * subscribed to the push channel `"user_<objectId>"`. A `ParseException` is shown as a toast
     * and not rethrown, so the caller carries on.
     */
    final void login() {
        // Identify triple calling for create user in MixPanel and get user pushId ( for android push )
        mixpanel.identify(Settings.getUsername(getBaseContext()));
        mixpanel.getPeople().identify(Settings.getUsername(getBaseContext()));
        mixpanel.getPeople().initPushHandling(getString(R.string.googleSenderId));
        Log.d("OnBoarding",getString(R.string.googleSenderId));
        try {
            ParseUser user = User.logIn(Settings.getUsername(getBaseContext()), Settings.getPassword(getBaseContext()));
            // Pins the logged-in user into the local datastore.
            user.pin();
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            List<String> installationChannel = (List<String>) installation.get("channels");
            // A missing or empty channel list just gets the user's channel subscribed.
            if (installationChannel == null || installationChannel.isEmpty()) {
                ParsePush.subscribeInBackground("user_" + user.getObjectId());

            } else {
                // Only the first channel is compared, ignoring case. For `objectId` "abc", a list
                // starting `"user_abc"` is simply subscribed again, while `["user_old"]` is
                // replaced by `["user_abc"]`, relinked to the current user and saved.
                if (!installationChannel.get(0).equalsIgnoreCase("user_" + user.getObjectId())) {
                    List<String> channel = new ArrayList<String>();
                    channel.add("user_" + user.getObjectId());
                    installation.put("channels", channel);
                    installation.put("user", ParseUser.getCurrentUser());
                    ParsePush.subscribeInBackground("user_" + user.getObjectId());
                    installation.saveInBackground();
                } else {
                    ParsePush.subscribeInBackground("user_" + user.getObjectId());
                }
            }
        } catch (final ParseException e) {
            e.printStackTrace();
            // called from a worker thread, so show the toast on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * `displayLoading` and `dismissLoading` only delegate to `BaseActivity`; the Play flow calls
     * them from both the UI thread and the worker thread.
     */
    @Override
    public void displayLoading() {
        super.displayLoading();
    }

    @Override
    public void dismissLoading() {
        super.dismissLoading();
    }

    /**
     * Fills the spinner from two parallel arrays, `flags` and `countryNames`, indexed alike. It
     * preselects the entry whose flag is `"flag_"` plus the lowercase locale country and stores
     * that code. For example, locale country "US" becomes "us" and matches `"flag_us"`. If nothing
     * matches, including an empty locale country, nothing is stored and the spinner's first item
     * is simply shown.
     */
    private void setCountrySpinner(){
        final String[] countryNames = getResources().getStringArray(R.array.CountryNames);
        final String[] flags = getResources().getStringArray(R.array.flags);
        Spinner countryUser = (Spinner) findViewById(R.id.setCountry);

        String countryID = getResources().getConfiguration().locale.getCountry().toLowerCase();
        Log.d("countryID",countryID);

        CountrySpinnerAdapter customAdapter=new CountrySpinnerAdapter(getApplicationContext(),flags,countryNames);
        countryUser.setAdapter(customAdapter);

        for(int i=0; i< flags.length; i++) {
            if (flags[i].equals("flag_"+countryID)) {
                setCountry(countryID);
                countryUser.setSelection(i);
                break;
            }
        }

        countryUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("OnBoarding", "Spinner: position=" + countryNames[position] + " id=" + id);
                // Characters 5 to 7 are the two letters after `"flag_"`, so `"flag_fr"` stores
                // "fr"; every flag entry needs at least seven characters or `substring` throws.
                setCountry(flags[position].substring(5,7));
                mixpanel.track(AppEvents.COUNTRY_ENTERED, null);
            }
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("OnBoarding", "Spinner: unselected");
            }
        });
    }

    /**
     * Stores a non-empty code and copies the value read back from `Settings` into the Mixpanel
     * people profile. An empty string returns false and stores nothing.
     */
    private boolean setCountry(String countryName) {
        if (countryName.length() > 0) {
            Settings.setCountry(getBaseContext(), countryName);
            // update country code
            mixpanel.getPeople().set("Country Code", Settings.getCountry(getBaseContext()));
            return true;
        }
        return false;
    }

    /**
     * Reads the field again on the worker thread and uppercases it, so the value saved is whatever
     * the field holds when the worker runs. A non-empty name is stored in `Settings`, tracked as
     * `NICK_ENTERED` and set as the Mixpanel people name, returning true; an empty one returns
     * false with nothing stored.
     */
    final boolean setName() {
        EditText editName = (EditText) findViewById(R.id.editName);
        String mName = editName.getText().toString().toUpperCase();
        Log.d("OnBoarding","setName: "+mName);
        if (mName.length() > 0) {
            Settings.setName(getBaseContext(), mName);
            // Set name on mixPanel
            mixpanel.track(AppEvents.NICK_ENTERED, null);
            mixpanel.getPeople().set("name", Settings.getName(getBaseContext()));
            return true;
        }
        return false;
    }
}
