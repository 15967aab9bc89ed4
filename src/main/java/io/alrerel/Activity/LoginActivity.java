package io.alrerel.Activity;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AdvertisingIdClient;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;

import io.alrerel.Controllers.HomeControllerSingleton;
import io.alrerel.Models.Duel;
import io.alrerel.Models.User;
import io.alrerel.Preference.Settings;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Launch screen that starts the analytics SDKs and records attribution and device events. It then
 * either shows the intro when no username is stored, or logs in with the stored credentials and
 * moves on to the home screen.
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Filled from DeltaDNA after the SDK starts, and only logged here.
	 */
	private String DDNAId;
	private void setOfflineLayout() {
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private AdvertisingIdClient.AdInfo adInfo;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Immersive mode is applied again each time the window regains focus, so it comes back after
	 * something else, such as a dialog, has taken focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A transparent window background lets the splash layout draw without the theme's default
		// background behind it.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.splashscreen);
		// The SDK is started before its user id is read and before any recordEvent call further
		// down.
		DDNA.instance().startSdk();
		DDNAId = DDNA.instance().getUserId();
		Log.d("LoginActivity", "DDNAId: " + DDNAId);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// getActionBar returns null when the theme has no action bar; the empty catch absorbs the
		// resulting exception.
		try {
			getActionBar().hide();
		} catch (Exception e) {
		}
		SharedPreferences pref = getSharedPreferences("flow", MODE_PRIVATE);
		// Defaults to true when the value has never been stored.
		boolean firstStart = pref.getBoolean("firstStart", true);
		// Runs on the first launch only: it tracks install and open, and sets "First Seen" to a
		// locale-formatted date-time string. It then writes the flag as false with a synchronous
		// commit, so later launches skip this block.
		if (firstStart) {
			mixpanel.track(AppEvents.APP_INSTALLED, null);
			mixpanel.track(AppEvents.APP_OPENED, null);
			Date date = new Date();
			String stringDate = DateFormat.getDateTimeInstance().format(date);
			mixpanel.getPeople().set("First Seen", stringDate);
			getSharedPreferences("flow", MODE_PRIVATE).edit()
					.putBoolean("firstStart", false).commit();
		}
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		// Tracking starts with the key from resources before the conversion listener is
		// registered.
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), getString(R.string.appsflyer_key));
		AppsFlyerLib.getInstance().registerConversionListener(getBaseContext(), new AppsFlyerConversionListener() {
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				for (String attrName : conversionData.keySet()) {
					Log.d(AppsFlyerLib.LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
				}
				// When af_status is missing it stays null, and "ORGANIC".equalsIgnoreCase(null) is
				// false, so a missing status takes the non-organic branch.
				String af_status = conversionData.get("af_status");
				if (af_status != null) {
					af_status = af_status.toUpperCase();
				}
				if ("ORGANIC".equalsIgnoreCase(af_status)) {
					Log.d("LoginActivity", "organic");
					DDNA.instance().recordEvent(new Event(DeltaDNAEvents.appsFlyerAttribution).putParam("afAttrStatus", "ORGANIC")
							.putParam("afAttrMediaSource", "Organic")
							.putParam("acquisitionChannel", "Organic/")
							.putParam("afAttrIsFacebook", false)
					);
				} else {
					// Any of these keys may be absent. Concatenation then gives a channel such as
					// "null/null", while media_source "x" with campaign "y" gives "x/y".
					String media_source = conversionData.get("media_source");
					String campaign = conversionData.get("campaign");
					String is_fb = conversionData.get("is_fb");
					// Only a case-insensitive "true" selects the Facebook branch; null or any
					// other value records the shorter non-Facebook event.
					if ("true".equalsIgnoreCase(is_fb)) {
						Log.d("LoginActivity", "non organic, facebook");
						// These ad-level fields are read and sent only for Facebook-attributed
						// installs.
						String adgroup = conversionData.get("adgroup");
						String adgroup_id = conversionData.get("adgroup_id");
						String campaign_id = conversionData.get("campaign_id");
						String adset = conversionData.get("adset");
						String adset_id = conversionData.get("adset_id");
						String ad_id = conversionData.get("ad_id");
						DDNA.instance().recordEvent(new Event(DeltaDNAEvents.appsFlyerAttribution).putParam("afAttrStatus", "NON-ORGANIC")
								.putParam("afAttrMediaSource", media_source)
								.putParam("afAttrCampaign", campaign)
								.putParam("acquisitionChannel", media_source + "/" + campaign)
								.putParam("afAttrIsFacebook", true)
								.putParam("afAttrAdgroupName", adgroup)
								.putParam("afAttrAdgroupID", adgroup_id)
								.putParam("afAttrCampaignID", campaign_id)
								.putParam("afAttrAdsetName", adset)
								.putParam("afAttrAdsetID", adset_id)
								.putParam("afAttrAdID", ad_id)
						);
					} else {
						Log.d("LoginActivity", "non organic, no facebook");
						DDNA.instance().recordEvent(new Event(DeltaDNAEvents.appsFlyerAttribution).putParam("afAttrStatus", "NON-ORGANIC")
								.putParam("afAttrMediaSource", media_source)
								.putParam("afAttrCampaign", campaign)
								.putParam("acquisitionChannel", media_source + "/" + campaign)
								.putParam("afAttrIsFacebook", false)
						);
					}
				}
			}
			// On failure only the status "Error" is recorded, with no source or campaign
			// parameters.
			@Override
			public void onInstallConversionFailure(String errorMessage) {
				Log.d(AppsFlyerLib.LOG_TAG, "error getting conversion data: " + errorMessage);
				DDNA.instance().recordEvent(new Event(DeltaDNAEvents.appsFlyerAttribution).putParam("afAttrStatus", "Error"
				));
			}
			@Override
			public void onAppOpenAttribution(Map<String, String> conversionData) {
			}
			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d(AppsFlyerLib.LOG_TAG, "error onAttributionFailure : " + errorMessage);
			}
		});
		Log.d("LoginActivity", "gameStarted " + Settings.getadvertisingId(getApplicationContext()));
		// Unlike the first-start block, the gameStarted and clientDevice events are recorded on
		// every launch.
		DDNA.instance().recordEvent(new Event(DeltaDNAEvents.gameStarted)
				.putParam("clientVersion", "1.11")
				.putParam("thumbAdvID", Settings.getadvertisingId(getApplicationContext()))
		);
		DDNA.instance().recordEvent(new Event(DeltaDNAEvents.clientDevice)
				.putParam("clientVersion", "1.11")
				.putParam("deviceName", ClientInfo.deviceName())
				.putParam("deviceType", ClientInfo.deviceType())
				.putParam("hardwareVersion", ClientInfo.deviceModel())
				.putParam("operatingSystem", ClientInfo.operatingSystem())
				.putParam("operatingSystemVersion", ClientInfo.operatingSystemVersion())
				.putParam("manufacturer", ClientInfo.manufacturer())
				.putParam("timezoneOffset", ClientInfo.timezoneOffset())
				.putParam("userLanguage", ClientInfo.languageCode())
		);
		// The stored username chooses the path: null shows the intro, and anything else logs in
		// straight away.
		if (Settings.getUsername(getBaseContext()) == null) {
			signup();
		} else {
			Log.d("LoginActivity", "deltaDNA id: " + Settings.getUsername(getBaseContext()));
			displayLoading();
			// The blocking login runs off the UI thread and opens the next screen when it succeeds.
			new Thread(() -> login(LoginFlag.NEXT_ACTIVITY, ExecuteMode.FOREGROUND)).start();
			// This Firebase event and the Mixpanel identification run on the UI thread right after
			// the login thread starts, without waiting for its result.
			Bundle params1 = new Bundle();
			params1.putString("item_id", Settings.getUsername(getBaseContext()));
			mFirebaseAnalytics.logEvent("login", params1);
			mixpanel.identify(Settings.getUsername(getBaseContext()));
			mixpanel.getPeople().identify(Settings.getUsername(getBaseContext()));
			mixpanel.getPeople().initPushHandling(getString(R.string.googleSenderId));
			Log.d("LoginActivity", getString(R.string.googleSenderId));
			dismissLoading();
		}
	}
	/**
	 * BACKGROUND uses Parse's asynchronous login with a callback. FOREGROUND calls the blocking
	 * login, so it must run off the UI thread, as onCreate does.
	 */
	private enum ExecuteMode {
		BACKGROUND, FOREGROUND,
	}
	/**
	 * Replaces the splash layout with the intro. The button records tutorial step 1 and then hands
	 * off to tryNextActivity.
	 */
	private void signup() {
		setContentView(R.layout.new_intro);
		findViewById(R.id.intro_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                            DDNA.instance().recordEvent(new Event(DeltaDNAEvents.tutorialStepComplete)
						.putParam("tutorialStepName", "Intro")
						.putParam("tutorialStep", 1));
                            tryNextActivity();
			}
		});
	}
	/**
	 * Returns true on every path. With no stored username it opens the profile wizard. Otherwise
	 * it fetches duels on a worker thread, bypassing the cache, and posts the outcome back to the
	 * UI thread. A thrown exception shows a toast and closes the activity.
	 */
	private boolean tryNextActivity() {
		try {
			if (Settings.getUsername(getBaseContext()) == null) {
				displayNameWizard();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return true;
		}
		// Loads the duels off the UI thread, then opens the home screen, empty or not.
		Thread t = new Thread(() -> {
			try {
				List<Duel> duels = HomeControllerSingleton.getDuels(HomeControllerSingleton.Mode.FORCE_NO_CACHE);
				runOnUiThread(() -> {
					// A null result skips the home screen, but the activity still finishes below.
					if (duels != null) {
						mixpanel.track(AppEvents.APP_OPENED, null);
						Intent i = new Intent(getBaseContext(), HomeActivity.class);
						// CLEAR_TOP removes activities above an existing HomeActivity, and the
						// "from" extra tells it the launch came from login.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("from", "LOGIN");
						startActivity(i);
					}
					Log.d("LoginActivity", "finish");
					finish();
					// The fade must be set right after finish() so it applies to this exit.
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				});
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(() -> {
					Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
					finish();
				});
			}
		});
		t.start();
		return true;
	}
	/**
	 * Request code 666 is passed, but onActivityResult below does not check it. This activity
	 * finishes immediately after launching the wizard.
	 */
	private void displayNameWizard() {
		startActivityForResult(new Intent(getBaseContext(), ProfileWizard.class), 666);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK continues to tryNextActivity; every other result code closes the activity.
		if (resultCode == Activity.RESULT_OK) {
			tryNextActivity();
		} else {
			finish();
		}
	}
	/**
	 * Identifies Mixpanel with its own distinct id, then logs in to Parse with the stored username
	 * and password. The next flag decides whether success continues to tryNextActivity.
	 */
	private void login(final LoginFlag next, ExecuteMode mode) {
		mixpanel.identify(mixpanel.getDistinctId());
		mixpanel.getPeople().identify(mixpanel.getDistinctId());
		mixpanel.getPeople().initPushHandling(getString(R.string.googleSenderId));
		Log.d("LoginActivity", getString(R.string.googleSenderId));
		// The device installation is linked to the current user so pushes can be routed to it.
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Accounts are identified by the stored username and password.
		if (mode == ExecuteMode.BACKGROUND) {
			try {
				User.logInInBackground(Settings.getUsername(getBaseContext()), Settings.getPassword(getBaseContext()), (user, e) -> {
					if (user != null) {
						// Each user gets its own push channel, for example objectId "abc"
						// subscribes to "user_abc".
						ParsePush.subscribeInBackground("user_" + user.getObjectId());
					}
					// This runs whether or not the asynchronous login succeeded, before the error
					// is checked.
					installation.put("user", ParseUser.getCurrentUser());
					installation.saveInBackground();
					if (e != null) {
						Toast.makeText(getBaseContext(),
								getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
					} else if (next == LoginFlag.NEXT_ACTIVITY) {
						tryNextActivity();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				ParseUser user = User.logIn(Settings.getUsername(getBaseContext()), Settings.getPassword(getBaseContext()));
				// Pinning keeps the logged-in user in Parse's local datastore.
				user.pin();
				ParsePush.subscribeInBackground("user_" + user.getObjectId());
				installation.put("user", ParseUser.getCurrentUser());
				installation.saveInBackground();
				if (next == LoginFlag.NEXT_ACTIVITY) {
					tryNextActivity();
				}
			} catch (ParseException e) {
				runOnUiThread(() -> {
					if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
						displayNameWizard();
					} else {
						Toast.makeText(getBaseContext(),
								getString(R.string.parse_error_message) + e.getMessage(), Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the loading indicator whenever the activity comes back to the foreground.
		dismissLoading();
	}
	@Override
	public void onBackPressed() {
		// The result is set to cancelled before the default back handling finishes the activity,
		// so a caller waiting for a result sees a cancel.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	/**
	 * Tells login whether a successful sign-in should go on to tryNextActivity or stop after
	 * linking the installation.
	 */
	enum LoginFlag {
		NEXT_ACTIVITY, NO_NEXT_ACTIVITY
	}
	private int antiLoop = 0;
	static final int DEFAULT_ANIMATION_TIME = 1800;
	private BackupManager bm = new BackupManager(this);
}
