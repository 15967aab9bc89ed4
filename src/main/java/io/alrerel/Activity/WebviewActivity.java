/*
 * Runs an HTML5 minigame full-screen in a Crosswalk XWalkView and exposes an alreRel bridge object
 * to the page's JavaScript. The page is either a remote endpoint or a bundled asset page, chosen
 * from the launching intent's extras. When the page calls gameOver, training runs just close.
 * Match runs instead record analytics, submit the score through a Parse cloud function and open
 * ViewResult. A pause overlay suspends the view's timers on back press in training, on a ringing
 * call while resumed, and on pause before the game ends. The bridge and onPause share cloudFunc,
 * param and sendResultOnExit, so onPause can submit a queued score while the flag is set.
 */
package io.alrerel.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.alrerel.Models.Match;
import io.alrerel.R;
import io.alrerel.Receiver.CallReceiver;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebviewActivity extends BaseActivity {

    private XWalkView mXWalkView;
    private String packageLabel;
    /**
     * True for practice runs. It makes gameOver only close the screen, with no score submission,
     * and makes the first back press open the pause overlay instead of leaving.
     */
    private boolean training;
    private String matchId;
    /**
     * Picks the cloud function that stores the score: setScoreForChallenger when true,
     * setScoreForOpponent otherwise. It is also passed on to ViewResult.
     */
    private boolean challenger;
    /**
     * Set while the overlay has suspended the view and cleared by the resume button. onBackPressed
     * reads it, so a second back press during training leaves the activity.
     */
    private boolean paused;
    private String m_Text = "";
    /**
     * Set as soon as the page reports game over, so later pauses no longer raise the overlay.
     */
    private boolean isFinished;
    private boolean isInvitation;
    /**
     * Page URL to load. onCreate replaces any value without a scheme separator with the bundled
     * asset page.
     */
    private String endpoint;
    /**
     * While true, onPause fires cloudFunc with param and then clears the flag.
     */
    private boolean sendResultOnExit;
    /**
     * Arguments for cloudFunc: the match id under "match" and the integer score under "point".
     * callViewResult replaces the whole map each time.
     */
    HashMap<String, Object> param = new HashMap<>();
    private boolean isMusicOn = true;
    private TelephonyManager telephonyManager;
    /**
     * Placeholder image shown behind the view until a page load stops.
     */
    private ImageView backgroundXWalk;
    private String cloudFunc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross_walk);

        mXWalkView = (XWalkView) findViewById(R.id.activity_crosswalk);
        backgroundXWalk = (ImageView) findViewById(R.id.background_xwalk);
        challenger = false;
        paused = false;
        isFinished = false;
        // Keeps the screen awake and hides the status and navigation bars for the game's whole
        // run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        packageLabel = "";
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // getActionBar returns null when the theme has no platform action bar; the catch keeps
        // that from aborting setup.
        try {
            getActionBar().hide();
        } catch (Exception err) {
            err.printStackTrace();
        }

        final Bundle extras = getIntent().getExtras();
        // Extras are read only when gameLabel is present. Otherwise packageLabel stays empty and
        // endpoint stays null, so the fallback path becomes games//index.html.
        if (extras != null && extras.containsKey("gameLabel")) {
            isInvitation = extras.getBoolean("invitation", false);
            packageLabel = extras.getString("gameLabel");
            training = extras.getBoolean("training", false);
            endpoint = extras.getString("endpoint");
            // If anything in this block throws, challenger keeps the false assigned above.
            try {
                matchId = extras.getString("matchId");
                Log.d("WebviewActivity", matchId);
                challenger = extras.getBoolean("challenger");
            } catch (Exception err) {}
            Log.d("WebviewActivity", packageLabel);
        }

        // Registers the bridge under the name alreRel, so page script can call gameOver,
        // getLanguage and isMusicOn, the annotated methods.
        mXWalkView.addJavascriptInterface(new alreRel(), "alreRel");
        mXWalkView.setAlpha(1.0F);
        mXWalkView.setScaleX(1.0F);
        mXWalkView.setScaleY(1.0F);
        Log.d(getClass().getSimpleName(), "CROSSWALK: " + endpoint);
        if (endpoint == null || !endpoint.contains("://"))
            endpoint = "file:///android_asset/games/" + packageLabel + "/index.html";
        // The load is posted with a 1 ms delay and bounced through a worker thread back to the UI
        // thread, so it runs after onCreate returns. The retry button reuses the same sequence. A
        // resClient is attached right after the load so that load errors close the screen.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mXWalkView.load(endpoint, null);
                                resClient mResClient = new resClient(mXWalkView);
                                mXWalkView.setResourceClient(mResClient);
                            }
                        });
                    }
                }).start();
            }
        }, 1);

		// Hides the placeholder image each time a page load stops, whatever its status.
		class PageUIClient  extends XWalkUIClient {
            public PageUIClient(XWalkView view) {
                super(view);
            }

            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                super.onPageLoadStarted(view, url);
            }

            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                super.onPageLoadStopped(view, url, status);
                backgroundXWalk.setVisibility(View.GONE);
            }
        }

        XWalkUIClient xUI = new PageUIClient(mXWalkView);
        mXWalkView.setUIClient(xUI);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissLoading();
        // The call listener exists only while the activity is resumed, because onPause clears it.
        // A ringing call pauses the game through the overlay.
        CallReceiver.setListener(new CallReceiver.OnCallListener() {
            public void OnCall(Context context, int callState, String incomingNumber) {
                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                    displayRestart();
                }
            };
        });
    }

    /**
     * A missing orientation key leaves the orientation unchanged. Any value other than "portrait"
     * selects landscape.
     */
    private void setActivityOrientationFromManifest(JSONObject manifestJSON){
        if (manifestJSON.has("orientation")){
            try {
                if (manifestJSON.getString("orientation").equals("portrait"))
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In training the first back press only pauses, and once paused, back leaves normally.
        // Match runs leave on back.
        if (training && !paused) {
            displayRestart();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the view and halts its JavaScript timers before showing the overlay. The resume button
     * undoes these steps in reverse order and clears paused. If the view is null, the overlay
     * still shows but paused stays false.
     */
    private void displayRestart() {
        try {
            if (mXWalkView != null) {
                mXWalkView.onHide();
                mXWalkView.pauseTimers();
                paused = true;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        findViewById(R.id.gamePauseLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.gamePauseButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    paused = false;
                    removeRestart();
                    mXWalkView.resumeTimers();
                    mXWalkView.onShow();
                } catch (Exception err) {
                }
            }
        });
    }

    private void removeRestart() {
        findViewById(R.id.gamePauseLayout).setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If a score is still queued, it is submitted here with the result ignored. The flag is
        // cleared first, so this path sends it once per queueing.
        if (sendResultOnExit) {
            sendResultOnExit = false;
            ParseCloud.callFunctionInBackground(cloudFunc, param, new FunctionCallback<Object>() {

                @Override
                public void done(Object object, com.parse.ParseException e) {

                }
            });
        }
        // Call handling stops while the activity is out of the foreground.
        CallReceiver.setListener(null);
        // Leaving an unfinished game raises the overlay, so on return the player must press
        // resume.
        if (!isFinished) {
            displayRestart();
        }
    }

    /**
     * Page-facing bridge. gameOver ends the run, while getLanguage and isMusicOn let the page
     * adapt its text and sound.
     */
    public class alreRel {
        private static final String TAG = "AlreRel_JS_Interface";

        @Override
        public String toString() {
            return "injectedObject";
        }

        /**
         * value is the final score as a decimal string. For example, "0" leads to the retry
         * dialog, while "42" records a minigameOver event with score 42 and submits 42. isFinished
         * is set first, so a pause during the network work below skips the overlay.
         */
        @JavascriptInterface
        public void gameOver(final String value) {

            isFinished = true;
            final MixpanelAPI.People people = mixpanel.getPeople();

            displayLoading();

            if (!training) {
                people.increment(AppEvents.GAME_PLAYED, 1D);

                Match match = null;
                // Fetches the Match synchronously with its challenger, opponent and game pointers
                // included, because the analytics event reads the game's name. A failed lookup
                // leaves match null.
                ParseQuery<Match> query = ParseQuery.getQuery("Match");
                query.include("challenger");
                query.include("opponent");
                query.include("game");
                query.whereEqualTo("objectId", matchId);
                try {
                    match = query.getFirst();
                } catch (Exception e) {
                }
                if (Integer.valueOf(value) == 0) {
                    // The page calls this off the UI thread; the dialog is built on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final EditText input = new EditText(WebviewActivity.this);
                            input.setInputType(InputType.TYPE_CLASS_TEXT);

                            dismissLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
                            builder.setTitle("Uh oh, you scored 0");
                            builder.setMessage("Practice makes perfect… would you like to retry?");

                            // Retry reloads the same endpoint with a fresh resClient. isFinished
                            // stays true, so pauses during the replay show no overlay.
                            builder.setPositiveButton("retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    displayLoading();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissLoading();
                                                            mXWalkView.load(endpoint, null);
                                                            resClient mResClient = new resClient(mXWalkView);
                                                            mXWalkView.setResourceClient(mResClient);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }, 1);
                                }
                            });
                            // Declining submits the zero score the same way as any other result.
                            builder.setNegativeButton("never mind", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callViewResult(value);
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                } else {
                    // The match lookup may have failed; still submit the score
                    if (match != null) {
                        DDNA.instance().recordEvent(new Event(DeltaDNAEvents.minigameOver).putParam("gameName", match.getGame().getName()).putParam("score", Integer.valueOf(value)));
                    }
                    callViewResult(value);
                }
            } else {
                // Training runs count a separate Mixpanel property, track the training end and
                // close the activity without any score submission.
                people.increment(AppEvents.GAME_PLAYED_TRAINING, 1D);
                mixpanel.track(AppEvents.TRAINING_ENDED, null);

                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
            // Runs on every path, including just after the dialog has been queued for the UI
            // thread.
            dismissLoading();

        }

        /**
         * Stores the function name and arguments in the shared fields before submitting, so
         * onPause can send the same request while the flag is still set. On success, ViewResult
         * opens with the match id, invitation and challenger flags and the game label, and this
         * activity closes. On failure the error message is toasted and the activity closes.
         */
        private void callViewResult(final String value) {
            cloudFunc = challenger ? "setScoreForChallenger" : "setScoreForOpponent";
            sendResultOnExit = true;
            param = new HashMap<>();
            param.put("match", matchId);
            param.put("point", Integer.valueOf(value));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Clearing the flag here, before the call, means onPause resubmits only if it
                    // runs before this thread starts.
                    sendResultOnExit = false;
                    ParseCloud.callFunctionInBackground(cloudFunc, param, new FunctionCallback<Object>() {

                        @Override
                        public void done(Object object, final com.parse.ParseException e) {
                            if (e != null) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(),
                                                getString(R.string.parse_error_message) + e.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                        Toast.makeText(getBaseContext(),
                                                getString(R.string.parse_error_message) + e.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getBaseContext(), ViewResult.class);
                                        intent.putExtra("matchId", matchId);
                                        intent.putExtra("invitation", isInvitation);
                                        intent.putExtra("challenger", challenger);
                                        intent.putExtra("game", packageLabel);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                });
                            }
                        }
                    });

                }
            }).start();

        }

        @JavascriptInterface
        public String getLanguage() {
            // Returns the default locale's language code, for example "en" for an English locale.
            Log.d(TAG, Locale.getDefault().getLanguage());
            return Locale.getDefault().getLanguage();
        }

        @JavascriptInterface
        public boolean isMusicOn() {
            // Always true, because this class never assigns isMusicOn after its initializer.
            return isMusicOn;
        }
    }

    /**
     * Any load error, including a missing bundled page, shows an update hint and closes the
     * activity. This applies to both the first load and reloads from retry.
     */
    public class resClient extends XWalkResourceClient {

        public resClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description,
                                        String failingUrl) {

            Toast.makeText(getBaseContext(), "Game not found, please update the app",
                    Toast.LENGTH_SHORT).show();
            finish();
        }

    }
}
