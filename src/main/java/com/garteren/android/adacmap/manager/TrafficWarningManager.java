/*
 * Shows a batch of traffic warnings as a paged dialog, one page per warning plus a closing page,
 * and reads each warning aloud in German through a lazily created text-to-speech engine. Lifecycle
 * calls from the hosting screen gate all audio and subscribe to URL updates. Each pause, dismissal
 * or URL change hands refreshing back to the helper service. Speaking and paging form a loop on
 * one handler: a page is spoken, the finished utterance schedules a scroll to the next page, and
 * the page change speaks again. An utterance counter and a cancel flag stop late callbacks from an
 * older speech or engine from driving that loop.
 */
package com.garteren.android.adacmap.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.service.TrafficWarningHelperService;
import com.garteren.android.adacmap.trafficwarnings.TrafficWarning;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.PageIndicator;
import com.garteren.android.adacmap.widget.PagedHorizontalScrollView;
import com.garteren.android.adacmap.widget.SwipeDownToDismissView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TrafficWarningManager extends UtteranceProgressListener implements URLManager.URLsChangedListener {
	
	/**
	 * Matches a motorway designation such as "A5" or "A661" only at the very start of a warning
	 * message, because of the leading ^.
	 */
	private static final Pattern mmMotorwayPattern = Pattern.compile("^A\\d+");

	private ADACMapsContext mContext;
	
	/**
	 * Starts true so that the first onResume runs resume(). onResume and onPause only act on a
	 * real state change, so repeated calls do nothing.
	 */
	private boolean mPaused = true;
	
	private boolean mMayShowAlerts = true;
	
	/**
	 * One player is reused for every alarm, and playAlarmSound resets it before loading the sound
	 * again.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	
	/**
	 * The ready engine used for speaking. It is null until a candidate finishes initialising, and
	 * null again after the dialog closes.
	 */
	private TextToSpeech mTextToSpeech;
	/**
	 * An engine that is still initialising. It is kept apart so that nothing is spoken through an
	 * engine whose onInit has not run, and so that repeated calls create only one.
	 */
	private TextToSpeech mTextToSpeechCandidate;
	/**
	 * Set by cancelAutoSpeak and cleared when a new speak is requested. onInit checks it and shuts
	 * the candidate down instead of adopting it.
	 */
	private boolean mCancelTextToSpeechCandidate;
	/**
	 * Incremented on every speak and on every cancel. onDone only advances pages when its
	 * utterance id equals the current value, so a cancelled or replaced utterance is ignored.
	 */
	private long mUtteranceId;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Posted one second after the dialog is shown or the screen resumes, and removed by
	 * cancelAutoSpeak.
	 */
	private Runnable mSpeakCurrentPageRunnable = new Runnable() {
		@Override
		public void run() {
			speakCurrentPage();
		}
	};
	/**
	 * Posted half a second after an utterance finishes, to advance the pager; the page change then
	 * speaks the next warning.
	 */
	private Runnable mScrollToNextPageRunnable = new Runnable() {
		@Override
		public void run() {
			scrollToNextPage();
		}
	};
	
	
	
	public TrafficWarningManager(ADACMapsContext context) {
		mContext = context;
	}
	
	
	
	public void onResume() {
		if (!mPaused) {
			return;
		}
		mPaused = false;
		
		resume();
	}
	
	public void onPause() {
		if (mPaused) {
			return;
		}
		mPaused = true;
		
		pause();
	}
	
	/**
	 * Runs on each transition out of the paused state. It drops warnings the helper service
	 * reports as outdated, restarts speech for a dialog still on screen, listens for URL changes
	 * and asks for fresh warnings.
	 */
	private void resume() {
		// dismiss outdated warnings
		if (TrafficWarningHelperService.shouldDismissTrafficWarnings(mContext)) {
			dismissWarnings();
		}

		if (mTrafficWarningDialog != null) {
			// auto-speak current page
			cancelAutoSpeak();
			// The delay lets the dialog settle before speech starts, and cancelling first keeps
			// only one run pending.
			mHandler.postDelayed(mSpeakCurrentPageRunnable, 1000);
		}
			
		// subscribe url changes
		GlobalResources globalResources = GlobalResources.getGlobalResources();
		URLManager urlManager = globalResources.getURLManager();
		urlManager.addURLsChangedListener(this);
		
		// fetch warnings
		TrafficWarningHelperService.refreshTrafficWarnings(mContext, false, false);
	}
	
	/**
	 * Silences audio at once and then leaves refreshing to the service's delayed path;
	 * speakCurrentPage and scrollToNextPage also return early while paused.
	 */
	private void pause() {
		// stop alarm and auto-speak
		stopAlarmSound();
		cancelAutoSpeak();
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
		}
		
		// unsubscribe url changes
		GlobalResources globalResources = GlobalResources.getGlobalResources();
		URLManager urlManager = globalResources.getURLManager();
		urlManager.removeURLsChangedListener(this);
		
		// delayed fetch warnings
		TrafficWarningHelperService.refreshTrafficWarningsDelayed(mContext);
	}
	
	
	
	public boolean isPaused() {
		return mPaused;
	}
	
	
	
	/**
	 * Only a real change does anything. Turning alerts back on triggers an immediate refresh,
	 * while turning them off just records the flag.
	 */
	public void setMayShowAlerts(boolean mayShow) {
		if (mMayShowAlerts != mayShow) {
			mMayShowAlerts = mayShow;
			
			if (mayShow) {
				// reschedule and fetch warnings
				TrafficWarningHelperService.refreshTrafficWarnings(mContext, true, false);
			}
		}
	}
	
	public boolean mayShowAlerts() {
		return mMayShowAlerts;
	}
	
	
	
	// Presentation
	
	private ArrayList<TrafficWarning> mTrafficWarnings;
	/**
	 * These four fields are set together by presentWarnings and cleared together by
	 * warningsDismissed. A non-null dialog is what the other methods treat as "warnings on
	 * screen".
	 */
	private Dialog mTrafficWarningDialog;
	
	private PagedHorizontalScrollView mScrollView;
	private PageIndicator mPageIndicator;
	
	public boolean isPresentingWarnings() {
		return mTrafficWarningDialog != null;
	}
	
	/**
	 * Does nothing while a dialog is already showing, so a new batch never replaces the one on
	 * screen. The dialog is fullscreen on phones and a sized window on tablets, with one page per
	 * warning plus a final close-hint page. For example, three warnings give four pages: indexes 0
	 * to 2 are spoken and index 3 stays silent. Phones are locked to portrait until dismissal, and
	 * speech starts one second after showing.
	 */
	public void presentWarnings(ArrayList<TrafficWarning> warnings, boolean playAlarm) {
		if (mTrafficWarningDialog != null) {
			return;
		}
		
		mTrafficWarnings = warnings;
		
		mTrafficWarningDialog = AndroidUtil.isTablet(mContext) ?
				new Dialog(mContext)
				:
				new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mTrafficWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.trafficwarning_dialog, null);
		
		// tts button
		final ImageButton ttsButton = (ImageButton) rootView.findViewById(R.id.TTS);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The button is selected when speech is on, that is, when the stored mute flag is false or
		// absent.
		ttsButton.setSelected(!prefs.getBoolean("MuteTrafficWarnigns", false));
		ttsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Toggles the stored flag. Muting stops current speech and the auto-advance chain,
				// and unmuting speaks the page on screen at once.
				boolean mute = !prefs.getBoolean("MuteTrafficWarnigns", false);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("MuteTrafficWarnigns", mute);
				editor.apply();
				
				ttsButton.setSelected(!mute);
				
				cancelAutoSpeak();
				if (mTextToSpeech != null) {
					mTextToSpeech.stop();
				}
				if (!mute) {
					speakCurrentPage();
				}
			}
		});

		// close button
		rootView.findViewById(R.id.Close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTrafficWarningDialog.dismiss();
			}
		});

		// swipe to dismiss
		SwipeDownToDismissView swipeToDismissView = (SwipeDownToDismissView) rootView.findViewById(R.id.SwipeDownToDismissView);
		if (AndroidUtil.isTablet(mContext)) {
			// disabled
			swipeToDismissView.setEnabled(false);
		}
		else {
			// connect swipe detection
			final Dialog dialogToDismiss = mTrafficWarningDialog;
			swipeToDismissView.setDelegate(new SwipeDownToDismissView.Delegate() {
				@Override
				public void swipedToDismiss(SwipeDownToDismissView swipedView) {
					if (mTrafficWarningDialog == dialogToDismiss) {
						mTrafficWarningDialog.dismiss();
					}
				}
			});
		}
		
		// dismiss listener
		mTrafficWarningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				warningsDismissed();
				
				stopAlarmSound();
				
				TrafficWarningHelperService.refreshTrafficWarningsDelayed(mContext);
			}
		});
		
		// page views
		int pageCount = warnings.size() + 1;
		View[] pageViews = new View[pageCount];
		mScrollView = (PagedHorizontalScrollView) rootView.findViewById(R.id.ScrollView);
		mPageIndicator = (PageIndicator) rootView.findViewById(R.id.PageIndicator);
		mPageIndicator.setPageCount(pageCount);
		// Every page change restarts speech for the new page, whether the user swiped or
		// scrollToNextPage moved it.
		mScrollView.setDelegate(new PagedHorizontalScrollView.PagedHorizontalScrollViewDelegate() {
			@Override
			public void positionChanged(int oldPosition, int newPosition) {
				mPageIndicator.setCurrentPage(newPosition);
				
				cancelAutoSpeak();
				if (mTextToSpeech != null) {
					mTextToSpeech.stop();
				}
				speakCurrentPage();
			}
			@Override
			public void viewTapped() {
			}
		});
		// warning pages
		for (int i = 0; i < pageCount - 1; i++) {
			TrafficWarning warning = warnings.get(i);
			View warningLayout = inflater.inflate(R.layout.trafficwarning_view, null);
			fillWarningLayout(warningLayout, warning);
			pageViews[i] = warningLayout;
		}
		// last page
		View lastView = inflater.inflate(R.layout.trafficwarning_last_page, null);
		TextView closeHint = (TextView) lastView.findViewById(R.id.CloseHintTextView);
		if (AndroidUtil.isTablet(mContext)) {
			closeHint.setText("Mit \"X\" schlie\u00dfen");
		}
		else {
			closeHint.setText("Mit \"X\" schlie\u00dfen oder nach unten wischen");
		}
		pageViews[pageCount - 1] = lastView;
		mScrollView.setViews(pageViews, 0);
		
		mTrafficWarningDialog.setContentView(rootView);
		mTrafficWarningDialog.show();

		adjustDialogSize(mTrafficWarningDialog);

		if (!AndroidUtil.isTablet(mContext)) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if (playAlarm) {
			playAlarmSound();
		}
		
		cancelAutoSpeak();
		mHandler.postDelayed(mSpeakCurrentPageRunnable, 1000);
	}
	
	/**
	 * Closes the dialog without going through the dismiss listener, then runs only the local
	 * cleanup.
	 */
	private void dismissWarnings() {
		if (mTrafficWarningDialog != null) {
			mTrafficWarningDialog.setOnDismissListener(null);
			mTrafficWarningDialog.dismiss();
			
			warningsDismissed();
		}
	}
	
	/**
	 * Releases the orientation lock and forgets the dialog and its views. It then shuts the engine
	 * down, so the next batch creates a fresh one. A candidate still initialising is dropped
	 * through the cancel flag set by cancelAutoSpeak.
	 */
	private void warningsDismissed() {
		if (!AndroidUtil.isTablet(mContext)) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		mTrafficWarnings = null;
		mTrafficWarningDialog = null;
		mScrollView = null;
		mPageIndicator = null;
		
		cancelAutoSpeak();
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
			mTextToSpeech = null;
		}
	}
	
	/**
	 * A failure only prints a message, and the dialog is shown either way.
	 */
	private void playAlarmSound() {
		stopAlarmSound();
		
		try {
			mMediaPlayer.reset();
			Uri mediaUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/warnton");
			mMediaPlayer.setDataSource(mContext, mediaUri);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalStateException e) {
			System.out.println("IllegalStateException occured while trying to play warning sound");
		} catch (IOException e) {
			System.out.println("IOException occured while trying to play warning sound");
		}
	}
	
	private void stopAlarmSound() {
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}
	
	/**
	 * Fills one warning page. A message that begins with a motorway is split into a detail header
	 * and a body: "A5, Frankfurt Richtung Basel, Stau 3 km" gives the header "A5 Frankfurt
	 * Richtung Basel" and the body "Stau 3 km", and "A5 Stau" gives the header "A5" and the body
	 * "Stau". Other messages are shown whole, and a null message hides both views.
	 */
	private void fillWarningLayout(View warningLayout, TrafficWarning warning) {
		String warningHeader = warning.title();
		TextView warningHeaderTV = (TextView) warningLayout.findViewById(R.id.WarningHeader);
		warningHeaderTV.setText(warningHeader);

		String symbolName = warning.symbol.toLowerCase();
		ImageView warningSymbol = (ImageView) warningLayout.findViewById(R.id.WarningSymbol);
		Context context = warningSymbol.getContext();
		// getIdentifier returns 0 when no drawable has that name, for example for an unrecognised
		// symbol, and the check below then falls back to the default symbol.
		int drawableID = context.getResources().getIdentifier("trafficwarning_symbol_" + symbolName, "drawable", context.getPackageName());
		if (drawableID <= 0) {
			// unknown ids seem to return 0
			drawableID = R.drawable.trafficwarning_symbol_achtung;
		}
		warningSymbol.setImageResource(drawableID);

		String additionalWarningInformation = null;
		String details = warning.message;
		if (details != null) {
			String message = warning.message;
			
			// match motorway names
			Matcher matcher = mmMotorwayPattern.matcher(message);
			if (matcher.find()) {
				try {
					String motorway = matcher.group();
					// When the message is only the motorway, for example "A5", the remainder is
					// empty. The charAt(0) below then throws StringIndexOutOfBoundsException,
					// which the catch handles, so the whole message stays as details with no
					// header.
					String remainder = message.substring(motorway.length()).trim();
					
					// substring may still begin with a ","
					if (remainder.charAt(0) == ',') {
						remainder = remainder.substring(1).trim();
					}
					
					// look if there is additional information
					int spaceCommaIndex = remainder.indexOf(",");
					if (spaceCommaIndex < 0) {
						// no further section: the motorway name alone is the header
						additionalWarningInformation = motorway;
						details = remainder;
					}
					else {
						// found details with additional information
						additionalWarningInformation = motorway + " " + remainder.substring(0, spaceCommaIndex).trim();
						details = remainder.substring(spaceCommaIndex + 1).trim();
					}
				} catch (IndexOutOfBoundsException e) {
					// message consists of the motorway name only
				}

			}
		}
		
		// Additional Warning Text
		TextView additionalWarningInformationTV = (TextView) warningLayout.findViewById(R.id.DetailHeader);
		TextView detailsTV = (TextView) warningLayout.findViewById(R.id.DetailText);
	
		if (additionalWarningInformation != null) {
			additionalWarningInformationTV.setVisibility(View.VISIBLE);
			additionalWarningInformationTV.setText(additionalWarningInformation);
		}
		else {
			additionalWarningInformationTV.setVisibility(View.GONE);
		}
		if (details != null) {
			detailsTV.setVisibility(View.VISIBLE);
			detailsTV.setText(details);
		}
		else {
			detailsTV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only tablets are resized: 540 by 620 dp, capped by the shorter screen side (raised to at
	 * least 720 dp) minus 40 dp on each side. For example, at density 2 on a 1200 by 1920 pixel
	 * screen the cap becomes 1440 and the margin 160, giving 1080 by 1240 pixels, since 1240 plus
	 * 160 stays within 1440.
	 */
	private void adjustDialogSize(Dialog dialog) {
		// if its a tablet, the dialog is not fullscreen and should be adjusted to contentsize
		if (AndroidUtil.isTablet(mContext)) {

			Resources resources = mContext.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();

		    int dialogWidth = (int) (540 * metrics.density);
		    int dialogHeight = (int) (620 * metrics.density);

		    // limit the maximum rectangle (40dp margin by default)
		    int maxWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		    int tenPercentMargin = (int) (40 * metrics.density) * 2;
		    if (maxWidth < 720 * metrics.density) {
		    	maxWidth = (int) (720 * metrics.density);
		    }
		    
		    // scale down to box size
		    if (dialogWidth + tenPercentMargin > maxWidth) {
		    	dialogWidth = maxWidth - tenPercentMargin;
		    }
		    if (dialogHeight + tenPercentMargin > maxWidth) {
		    	dialogHeight = maxWidth - tenPercentMargin;
		    }

		    // set dialog size
			dialog.getWindow().setLayout(dialogWidth, dialogHeight);
		}
	}
	
	/**
	 * Speaks the warning on the current page. It does nothing while paused, without a dialog, when
	 * muted, or on the final close-hint page. If no engine is ready, it starts a candidate and
	 * returns; the candidate's onInit adopts it and calls back here, so the first speech waits for
	 * initialisation.
	 */
	private void speakCurrentPage() {
		if (mPaused || mTrafficWarningDialog == null) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (prefs.getBoolean("MuteTrafficWarnigns", false)) {
			return;
		}
		
		int currentPage = mPageIndicator.getCurrentPage();
		if (currentPage >= mTrafficWarnings.size()) {
			return;
		}

		if (mTextToSpeech == null) {
			mCancelTextToSpeechCandidate = false;
			if (mTextToSpeechCandidate == null) {
				// Only one candidate exists at a time. A repeat call while it initialises just
				// clears the cancel flag, so the pending candidate will still be adopted.
				mTextToSpeechCandidate = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						// onInit can arrive after cancelAutoSpeak or a dismissal, and then the
						// candidate is discarded instead of becoming the active engine.
						if (mCancelTextToSpeechCandidate) {
							mTextToSpeechCandidate.shutdown();
							mTextToSpeechCandidate = null;
							return;
						}
						
						mTextToSpeechCandidate.setLanguage(Locale.GERMAN);
						mTextToSpeechCandidate.setOnUtteranceProgressListener(TrafficWarningManager.this);
						
						mTextToSpeech = mTextToSpeechCandidate;
						mTextToSpeechCandidate = null;
					
						speakCurrentPage();
					}
				});
			}
		}
		else {
			TrafficWarning warning = mTrafficWarnings.get(currentPage);
			
			// Each utterance gets a fresh id. QUEUE_FLUSH drops anything still being spoken, and
			// the id lets onDone recognise only this utterance.
			mUtteranceId++;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Long.toString(mUtteranceId));
			mTextToSpeech.speak(warning.message, TextToSpeech.QUEUE_FLUSH, params);
		}
	}
	
	/**
	 * Advances one page unless the last page is already showing, which ends the auto-advance chain
	 * there. Pausing, dismissal or muting also end the chain.
	 */
	private void scrollToNextPage() {
		if (mPaused || mTrafficWarningDialog == null) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (prefs.getBoolean("MuteTrafficWarnigns", false)) {
			return;
		}

		int currentPage = mPageIndicator.getCurrentPage();
		if (currentPage < mPageIndicator.getPageCount() - 1) {
			mScrollView.scrollToPosition(currentPage + 1);
		}
	}
	
	/**
	 * Stops the speak-and-advance loop without touching the engine. Pending runnables are removed,
	 * a pending candidate is marked for discard, and the id bump makes onDone ignore whatever is
	 * being spoken.
	 */
	private void cancelAutoSpeak() {
		// disable current candidate
		mCancelTextToSpeechCandidate = true;
		// disable auto-speak runnable
		mHandler.removeCallbacks(mSpeakCurrentPageRunnable);
		mHandler.removeCallbacks(mScrollToNextPageRunnable);
		// disable current tts
		mUtteranceId++;
	}
	
	
	@Override
	public void onStart(String utteranceId) {
		
	}
	
	@Override
	public void onDone(final String utteranceId) {
		// onDone is called by the engine, and the check and the follow-up are posted to the
		// handler. Only the most recent utterance, with no cancel since it was spoken, schedules
		// the next page half a second later.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!Long.toString(mUtteranceId).equals(utteranceId)) {
					return;
				}
				
				cancelAutoSpeak();
				mHandler.postDelayed(mScrollToNextPageRunnable, 500);
			}
		});
	}
	
	@Override
	public void onError(String utteranceId) {
		
	}
	
	
	// URL handling
	
	@Override
	public void onURLsChanged(JSONObject urls) {
		// The argument holds only the changed keys, so the warnings service restarts only when its
		// own entry was added, changed or removed.
		String key = "trafficwarnings-service";
		if (urls.has(key)) {
			TrafficWarningHelperService.startTrafficWarnings(mContext, false);
		}
	}
	
}
