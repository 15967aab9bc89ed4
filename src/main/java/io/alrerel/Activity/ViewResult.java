/*
 * Shows the game-over screen after a match. It first launches a popup activity for each newly
 * earned achievement, then inflates the layout and reads the match id, training flag, invitation
 * and game extras. On every resume it fills an XP bar from the user's XP as a share of the level's
 * max XP. Unless training, it loads the match, both players and the avatar streams on a background
 * thread, then fills names, flags, scores and avatars on the UI thread. The user's role is decided
 * by comparing usernames: a challenger whose opponent has not played sees a waiting state, and a
 * share prompt for invitations; otherwise the win or loss is shown and tracked.
 */
package io.alrerel.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.alrerel.Controllers.AchievementControllerSingleton;
import io.alrerel.ImageTools.ImageUtils;
import io.alrerel.Models.AchievementReward;
import io.alrerel.Models.Level;
import io.alrerel.Models.Match;
import io.alrerel.Models.User;
import io.alrerel.Models.UserAchievement;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Tracking.DeltaDNAEvents;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewResult extends BaseActivity {

	/**
	 * Value of the "game" extra; the game icon drawable is looked up by the name game +
	 * "_squared".
	 */
	private String game;
	/**
	 * Object id of the Match queried in onResume; stays null when the extra is absent.
	 */
	private String matchId;
	private int point;



	/**
	 * Counter the timer runnable raises by one per step and compares with the target percentage; a
	 * different variable from the local of the same name in onResume.
	 */
	protected int progress;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the main looper.
	 */
	private Handler mHandler;
	/**
	 * Kept so setTimer can remove a still-pending step before posting a new one.
	 */
	private Runnable mTimer;
	private ImageView opponentImage;
	private ImageView yourImage;
	private ImageView you_background;
	private ImageView opponent_background;
	private TextView title;
	/**
	 * When true, onResume animates the XP bar but skips loading the match.
	 */
	private boolean training;
	/**
	 * Keeps the home button disabled until the share prompt is fired; it is cleared then, so a
	 * later resume does not prompt again.
	 */
	private boolean isInvitation;

	

	
	/**
	 * Cached rounded avatars; a non-null value skips decoding on later passes through onResume.
	 */
	private Bitmap yourBitmap;
	private Bitmap opponentBitmap;
	private ProgressBar lineProgressbar;
	private boolean isChallenger;
	private LinearLayout xpBar;
	private Match match;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getNewUserAchievement is the only call here that throws ParseException; when it fails,
		// no popups are started.
		try {
			//get all achievements and show a popup for each new one;
			//if this fails the game over page will show up anyway
			AchievementControllerSingleton.getInstance().getNewUserAchievement();
			List<String> newAchStack = AchievementControllerSingleton.newAchievements;
			final ArrayList<UserAchievement> userAchievements =AchievementControllerSingleton.userAchievements;
			// Walks from the last index down to 0, reading userAchievements at the same index, so
			// with three new entries it starts popups 2, 1, 0 and index 0 ends on top.
			for(int i = newAchStack.size() - 1; i > -1; i--){
				Intent intent = new Intent(getApplicationContext(), AchievementPopUp.class);
				intent.putExtra("name", userAchievements.get(i).getAchievement().getName());
				intent.putExtra("achievement", userAchievements.get(i).getObjectId());
				List<AchievementReward> achievementRewards = userAchievements.get(i).getAchievement().getRewards();
				// Expects each achievement to have at least one reward with a thumbnail; only the
				// first reward is passed.
				intent.putExtra("reward", achievementRewards.get(0).getTitle());
				intent.putExtra("thumbnail", achievementRewards.get(0).getThumbnail().getUrl());
				intent.putExtra("title", userAchievements.get(i).getAchievement().getTitle());
				
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (ParseException e1) {
			// on failure, just continue to the game over page
			e1.printStackTrace();
		}

		
		
		
		// Content is set after the popups are started, so they stack above this screen.
		setContentView(R.layout.game_over);
		try {
			// getActionBar can return null depending on the theme; the exception is swallowed.
			getActionBar().hide();
		}catch (Exception e){e.printStackTrace();}

		xpBar = (LinearLayout) findViewById(R.id.xp_bar_layout);
		title = (TextView) findViewById(R.id.gameover_title);
		
		you_background = (ImageView) findViewById(R.id.bg_you);
		opponent_background = (ImageView) findViewById(R.id.bg_opponent);
		
		lineProgressbar = (ProgressBar) findViewById(R.id.progressBar);
		// Starts empty; onResume fills it through setTimer.
		lineProgressbar.setProgress(0);
		mHandler = new Handler();
			
		// Each extra is read only when present, so missing keys leave null, false or 0.
		final Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("matchId"))
			matchId = extras.getString("matchId");
		if (extras != null && extras.containsKey("training"))
			training = extras.getBoolean("training", false);
		if (extras != null && extras.containsKey("point"))
			point = extras.getInt("point");
		if (extras != null && extras.containsKey("invitation"))
			isInvitation = extras.getBoolean("invitation",false);
		if (extras != null && extras.containsKey("challenger"))
		isChallenger = extras.getBoolean("challenger",false);
		if (extras != null && extras.containsKey("game"))
			 game = extras.getString("game");
		
		// For invitations the home button starts out disabled, until the invitation is shared.
		if(isInvitation){
			// The share branch in onResume enables it again.
			findViewById(R.id.buttonOverHome).setEnabled(false);
		}
		findViewById(R.id.buttonOverHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mixpanel.track(AppEvents.DONE_GAMEOVER, null);
				final Intent intent = new Intent(getBaseContext(), HomeActivity.class);
				// CLEAR_TOP removes any activities above an existing HomeActivity; finish() below
				// also drops this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
				finish();

				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

	}

	/**
	 * Animates the bar to value one percent at a time: the first step runs after one second, then
	 * each step re-posts itself with zero delay. With value 40, steps 1 to 40 set the bar and the
	 * step that reaches 41 stops.
	 */
	private void setTimer(final int value){
		// a resume starts the count again instead of adding a second one
		if (mTimer != null) mHandler.removeCallbacks(mTimer);

		mTimer = new Runnable() {
			@Override
			public void run() {
				progress++;
				if(progress <= value){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The handler already runs on the main thread, so this posts or runs
							// the update on that same thread.
							lineProgressbar.setProgress(progress);
						}
					});
					// A zero delay still queues the step behind other messages, so the bar visibly
					// advances instead of jumping.
					mHandler.postDelayed(this, 0);
				}
			}
		};
		mHandler.postDelayed(mTimer, 1000);

	}

	@Override
	protected void onResume() {

		super.onResume();

		//get XP
		int xp = User.getCurrentUser().getXP();
		//get Next Level
		Level levelUser = null;
		try {
			// fetchIfNeeded blocks until the level is loaded; on failure the screen shows the
			// error and closes.
			levelUser = User.getCurrentUser().getLevelPointer().fetchIfNeeded();
		} catch (ParseException e1) {
			e1.printStackTrace();
			Toast.makeText(getBaseContext(), getString(R.string.parse_error_message) + e1.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps levelUser from being used while null.
			return;
		}

		levelUser.getLabel();
		int maxXP = levelUser.getMaxXP();
		// Calculate value
		int progress = xp * 100 / maxXP;

		try {
			// A failure while filling the level labels is only logged, so the bar still animates.
			int level = User.getCurrentUser().getLevel();
			int next_Level = level + 1;

			((TextView) findViewById(R.id.actual_level)).setText("" + level);
			((TextView) findViewById(R.id.next_level)).setText(""+ next_Level);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setTimer(progress);

		if (!training) {
			// Hidden on the UI thread once the query returns.
			displayLoading();
			// getFirst and getDataStream block, so they run on this worker thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The includes fetch the challenger, opponent and game with the match, so
					// their usernames and labels can be read below.
					final ParseQuery query = ParseQuery.getQuery("Match");
					query.include("challenger");
					query.include("opponent");
					query.include("game");
					query.whereEqualTo("objectId", matchId);

					try {

						// getFirst throws when no match has this id; the outer catch then finishes
						// the screen.
						final Match match = (Match)query.getFirst();
						// The current user is the challenger when the usernames match; the
						// opponent is always the other side.
						final User opponent = (User) (match.getChallenger().getUsername().equals(User.getCurrentUser().getUsername())? match.getOpponent():  match.getChallenger());
						final User me = (User) (match.getChallenger().getUsername().equals(User.getCurrentUser().getUsername())? match.getChallenger():  match.getOpponent());

						InputStream ins =null;
						if(opponent.getAvatar()!=null)
							ins= opponent.getAvatar().getDataStream();
						// Copied into a final variable because the anonymous runnable cannot
						// capture ins, which is assigned twice.
						final InputStream finalIns = ins;
						// both avatars are fetched here, off the UI thread
						final InputStream myIns = me.getAvatar() != null ? me.getAvatar().getDataStream() : null;
						ViewResult.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {

									dismissLoading();

									// Errors in the icon and animation block are ignored, so the
									// rest of the screen still fills in.
									try {
										//Game Picture
										((ImageView) findViewById(R.id.game_icon_gameover))
												.setImageResource(getBaseContext()
														.getResources().getIdentifier(
														game + "_squared",
																"drawable",
														        getBaseContext()
																.getPackageName()));

										ImageView img = (ImageView)findViewById(R.id.game_over_animation);
										img.setBackgroundResource(R.drawable.game_over_animation_list);
										AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
										frameAnimation.start();
									} catch (Exception e) {}


									//Opponent country
									String country = opponent.getCountry();
									// Flag drawables are named from the lowercased country code,
									// e.g. "FR" gives flag_fr.
									if (country != null) ((ImageView) findViewById(R.id.opponentFlag))
											.setImageResource(getBaseContext()
													.getResources().getIdentifier(
													"flag_" + country.toLowerCase(),
													"drawable",
													getBaseContext()
															.getPackageName()));


									opponentImage = (ImageView) findViewById(R.id.imageOpponentOver);
									yourImage = (ImageView) findViewById(R.id.imageYouOver);

									((TextView) findViewById(R.id.opponentName)).setText((opponent.getName() == null) ? opponent
											.getUsername() : opponent.getName()); 
									

									//Your country
									country = me.getCountry();
									if (country != null) ((ImageView) findViewById(R.id.yourFlag))
											.setImageResource(getBaseContext()
													.getResources().getIdentifier(
													"flag_" + country.toLowerCase(),
													"drawable",
													getBaseContext()
															.getPackageName()));
									((TextView) findViewById(R.id.opponentGameScore)).setText(""+opponent.getScore());
									((TextView) findViewById(R.id.yourGameScore)).setText(""+me.getScore());

									((TextView) findViewById(R.id.opponentGameScore)).setText(""+opponent.getScore());
									
									// Decodes the stream once and rounds it with a radius equal to
									// the bitmap width.
									if (opponentBitmap == null && opponent.getAvatar() != null) {
										try{
											final Bitmap avatar = BitmapFactory.decodeStream(finalIns);
											opponentBitmap = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());
											opponentImage.setImageBitmap(opponentBitmap);
										}catch (Exception e){
										   e.printStackTrace();
										}
									}

									if (yourBitmap == null && me.getAvatar() != null) {
										try {
											final Bitmap avatar = BitmapFactory.decodeStream(myIns);
											yourBitmap = ImageUtils.getRoundedCornerBitmap(avatar, avatar.getWidth());
											yourImage.setImageBitmap(yourBitmap);
										}catch (Exception e){
											e.printStackTrace();
										}
									}

									if (match.getChallenger().getUsername().equals(User.getCurrentUser().getUsername())) {
										// A null opponent point means the opponent has not played
										// yet, so only the waiting state is shown.
										if(match.getOpponentPoint()==null)
										{
											// don't display the xpbar if a user is waiting
											xpBar.setVisibility(View.GONE);
											 JSONObject props = new JSONObject();
											try {
												props.put("AgainstBOT", opponent.isRobot());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											mixpanel.track(AppEvents.GAMEOVER_WAITING, props);
											
											((TextView) findViewById(R.id.yourGameScore)).setText(""+match.getChallengerPoint());
											((TextView) findViewById(R.id.opponentGameScore)).setText(R.string.waiting);
											((TextView) findViewById(R.id.opponentGameScore)).setTypeface(Typeface.SERIF);
											((TextView) findViewById(R.id.opponentGameScore)).setTextSize(15);
											((TextView) findViewById(R.id.gameover_title)).setText(R.string.their_turn);
											
											you_background.setBackgroundResource(R.drawable.bg_player);
											
											opponent_background.setBackgroundResource(R.drawable.bg_player);
											
											
											
											// The home button is enabled as soon as the share
											// prompt is attempted.
											if(isInvitation){
												 isInvitation = false;
												findViewById(R.id.buttonOverHome).setEnabled(true);
												Intent sendIntent = new Intent();
												sendIntent.setAction(Intent.ACTION_SEND);
												// Builds the share text from the user's name, the
												// challenger score and the challenger note when one
												// exists.
												sendIntent
														.putExtra(
																Intent.EXTRA_TEXT,
																((User) ParseUser.getCurrentUser())
																		.getName()
																		+ " Scored "
																		+ match.getChallengerPoint()
																		+ " and Challenged you at http://play.example  "
																		+ ((match.getChallengerNote()!=null)?match.getChallengerNote():""));

												sendIntent.setType("text/plain");
												sendIntent
														.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
												// NEW_TASK lets the chosen app open in its own task.
												sendIntent
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												
												// If the chooser fails, the intent is retried with
												// two fixed package names in turn, then with no
												// package; that last attempt is unguarded, so its
												// exception ends in the outer catch.
												try{
											
												startActivity(Intent.createChooser(
														sendIntent,
														"Choose your messenger and pick "
																+ ((opponent.getName() == null) ? opponent
																		.getUsername()
																		: opponent.getName())));
												


												}catch(Exception e){
													// fall back to specific messengers, then to the default handler
													sendIntent.setPackage("com.telegram");
													try{
														
														startActivity(sendIntent);
														
														} catch(Exception ex)
														{
														sendIntent.setPackage("com.facebook.orca");
														try{
															
															startActivity(sendIntent);
															
															}catch(Exception exc)
															{
															sendIntent.setPackage(null);
															startActivity(sendIntent);
															
															}			
														}
												}
											}
											// waiting for the opponent: no result to show yet
											return;
										}
										else
										{
											// When both players have scored, the cloud function
											// "viewResult" is called with the match id; its result
											// is ignored and only an error shows a toast.
											HashMap<String, Object> hashObj = new HashMap<String, Object>();
											hashObj.put("match",match.getObjectId());

											ParseCloud.callFunctionInBackground("viewResult", hashObj,
													new FunctionCallback<Object>() {
														public void done(final Object object,final ParseException e) {
															if (e != null) {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Toast.makeText(
																				getBaseContext(),
																				getString(R.string.parse_error_message)
																						+ e.getMessage(), Toast.LENGTH_LONG)
																				.show();

																	}
																});
															}
														}
													}
											);

										}
									} else {
										// When the current user is not the challenger, only a
										// debug line is logged before the shared result display.
										Log.d("ViewResult","test");
									}
									
									
									// Recomputed here because the challenger branch above can fall
									// through to this point.
									boolean challenger = match.getChallenger().getUsername().equals(User.getCurrentUser().getUsername());
									
									if (challenger) {
										
										((TextView) findViewById(R.id.yourGameScore)).setText(""+match.getChallengerPoint());
										((TextView) findViewById(R.id.opponentGameScore)).setText(""+match.getOpponentPoint());
									}
									else
									{
										
										 JSONObject props = new JSONObject();
											try {
												props.put("AgainstBOT", opponent.isRobot());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											mixpanel.track(AppEvents.GAMEOVER_ACCEPTED, props);
										((TextView) findViewById(R.id.yourGameScore)).setText(""+match.getOpponentPoint());
										((TextView) findViewById(R.id.opponentGameScore)).setText(""+match.getChallengerPoint());
										}
									
									// The challenger wins only with strictly more points, and the
									// opponent wins ties: at 50 to 50 the challenger sees a loss
									// and the opponent a win. A null point throws here and ends in
									// the catch below.
									if ((challenger && match.getChallengerPoint().doubleValue() > match.getOpponentPoint().doubleValue()) || (!challenger && match.getOpponentPoint().doubleValue() >= match.getChallengerPoint().doubleValue()))  {
										((TextView) findViewById(R.id.gameover_title)).setText(R.string.you_won);
										((TextView) findViewById(R.id.gameover_title)).setTextColor(getResources().getColor(R.color.yellow));
										you_background.setBackgroundResource(R.drawable.bg_player_yellow);

										((TextView) findViewById(R.id.yourName)).setTextColor(getResources().getColor(R.color.yellow));
										((TextView) findViewById(R.id.yourGameScore)).setTextColor(getResources().getColor(R.color.yellow));

										opponent_background.setBackgroundResource(R.drawable.bg_player);
										// Win count is added to the user's tracked profile, and an
										// endMatch event records the result with the game label.
										mixpanel.getPeople().increment(AppEvents.CHALLENGES_WON, 1);
										DDNA.instance().recordEvent(new Event(DeltaDNAEvents.endMatch)
                                                .putParam("matchResult","WIN")
                                                .putParam("gameName",match.getGame().getLabel())
                                        );
									} else {
										((TextView) findViewById(R.id.gameover_title)).setText(R.string.you_lost);
										opponent_background.setBackgroundResource(R.drawable.bg_player_yellow);
										((TextView) findViewById(R.id.opponentName)).setTextColor(getResources().getColor(R.color.yellow));
										((TextView) findViewById(R.id.opponentGameScore)).setTextColor(getResources().getColor(R.color.yellow));
										you_background.setBackgroundResource(R.drawable.bg_player);
										// Same tracking as the win branch, with the lost counter
										// and a LOSE result.
										mixpanel.getPeople().increment(AppEvents.CHALLENGES_LOST, 1);
                                        DDNA.instance().recordEvent(new Event(DeltaDNAEvents.endMatch)
                                                .putParam("matchResult","LOSE")
                                                .putParam("gameName",match.getGame().getLabel())
                                        );

									}
								}catch (final Exception ex){
									// Any exception while filling the views ends the screen
									// with the match-not-found message.
									Toast.makeText(getBaseContext(), R.string.match_not_found, Toast.LENGTH_LONG).show();
									// Closing here also leaves the loading state, since the screen
									// is gone.
									finish();
									ex.printStackTrace();
								}

							}
						});
							
					} catch (final Exception ex) {
                        // Called from the worker thread when the query or the avatar streams fail;
                        // no message is shown on this path.
                        finish();
						ex.printStackTrace();
					}
				}
			}).start();
		}
	}
}
