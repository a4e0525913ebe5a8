/*
 * Drives a screen that lists audio tracks and hands them to a bound playback service, which does
 * the actual playing. onStart binds the playback and cache services and registers three local
 * broadcast receivers. onStop saves an expandable list, cancels the cache sync, unbinds,
 * unregisters and drops cached views. Playback changes come back through AudioServiceReceiver and
 * a once-a-second progress runnable. Loading, saving and expanding the list run in a separate
 * playlist manager service, whose results arrive through PlaylistManagerReceiver and replace the
 * shown playlist. Shuffle and repeat modes are stored in shared preferences and read back ahead of
 * any playlist value, and context menu group ids pick the per-track action to run.
 */
package com.miritix.donwilliams;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the audio tracks.
 *
 * Derived from AndromoActivity.
 */
public class Audio538307 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * One checker is held in a static field and shared by every instance of this screen;
	 * isParentReachable asks it about the parent screen, passing the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means no theme has been chosen yet, and onCreate replaces it with
	 * ThemeLabels.defaultIndex. The share actions use the index to pick the label they fall back
	 * on when no track text is available.
	 */
	int themeIndex = -1;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
	 * across recreation, and several checks compare it with the no_track string to decide whether
	 * a real title may be overwritten.
	 */
	private String statusText;
	/**
	 * Starting tint for the controls until applyColorTheme replaces it, either with the toolbar
	 * theme's color or with a color passed in.
	 */
	private int normalColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their "off" look. applyColorTheme first sets
	 * it equal to normalColor and then takes the theme's alternate color when the toolbar theme
	 * attribute resolves.
	 */
	private int accentColor = -536870913;
	/**
	 * Background given to the controls area by onToolbarSwatchReady. It stays 0 until a swatch
	 * with a color other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * Set by playerConnection when the service connects, and cleared only in onDestroy. onStop
	 * unbinds without clearing it, so a restarted screen can still read the earlier reference.
	 * Every use here checks it for null first.
	 */
	private AudioService audioService;
	private Toast toast = null;
	/**
	 * serviceBound turns true only in onServiceConnected. bindingStarted turns true as soon as
	 * bindService is called, which keeps onStart from binding twice while a connection is pending
	 * and lets onStop unbind a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync task is kept: syncCache cancels the previous task before it starts a new
	 * one, and onStop cancels whichever task is left.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The list the rows show. It is replaced by the service's own instance when both describe the
	 * same playlist, and by the manager's list when a load or expansion finishes.
	 */
	private Playlist playlist;
	private CacheObserver cacheObserver;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService, so it is true from a successful bind request until
	 * onStop unbinds. onServiceDisconnected also clears it.
	 */
	private boolean cacheBound;
	@SuppressWarnings("unused")
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set true when the instance is handed over across a configuration change, and reset to false
	 * in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Refresh menu item, held only while needRefreshAction keeps the item in the menu.
	 * showRefreshAction and hideRefreshAction swap its action view between a progress spinner and
	 * the plain icon.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * These five flags gate both the context menu entries and the handlers behind them, so turning
	 * one off hides the entry and also ignores a selection that was already made.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Remembers the requested sound type (1 ringtone, 2 notification, 3 alarm) while the
	 * permission prompt or the settings screen is open; -1 means nothing is pending. Each outcome
	 * of the request resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that goes with pendingRequestCode, for use once the permission or settings
	 * answer comes back; -1 means none.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Root view inflated for dialog 2. onPrepareDialog fills its fields, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text. It is restored after recreation, reset to 0 for
	 * freshly loaded info, and applied once the view has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Background loader for the current track info request. It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it once a result
	 * arrives.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * True while dialog 2 should be visible. The dialog's OK button and its cancel listener clear
	 * it, and onPrepareDialog fills the fields only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Text for the five sections of the track info dialog. A null or empty value hides the
	 * matching heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is still loading. When it is non-null it is saved with the instance state,
	 * so that after recreation the screen knows a request was under way.
	 */
	AudioItem trackInfoItem;

	/**
	 * URL of the last live stream for which no server statistics arrived. isDifferentFromLastBad
	 * uses it so that stream is not queried again. It is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them. In that case the list
	 * is loaded from and saved to a JSON file, and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the service and the list are ready.
	 * onServiceConnected and refreshPlaylistView clear it once they have acted on it.
	 */
	private boolean playFirstPending;

	/**
	 * Set when showRefreshAction ran before the menu item existed; onCreateOptionsMenu then
	 * attaches the spinner after it has inflated the menu.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It is saved with the instance state so a
	 * recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction;

	/**
	 * The view fields below are looked up lazily, and several are reset to null in onStop or
	 * playTrackAt so the next update finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped by the blinker on each tick, so the current time shows and hides in turn while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Created along with the activity on the main thread, so the runnables posted from background
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate; -1 stays when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none. onServiceConnected or refreshPlaylistView uses it once and then sets it back to -1.
	 */
	private int autoPlayTrackIndex = -1;

	//
	// ======================================================================
	// Hook method overrides.
	// ======================================================================
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// In-process broadcast hub. onStart registers the three receivers with it and onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio538307_activity_title);

		// Inflate the stub to get the music controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// A layout without the stub skips inflation. Every control lookup below is checked for
		// null, so a screen without controls still starts.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// On a fresh instance this field is null, so it is found here. updatePlayPauseButtons
		// repeats the same lookup if it is still missing later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is not checked for null, so the layout must contain it. A fixed size means
		// adapter changes do not trigger a resize of the list itself.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Only a themeIndex still at -1 gets the default, so a value set earlier is kept.
		if (themeIndex == -1) {
			themeIndex = ThemeLabels.defaultIndex(this);
		}

		// Restore saved state ---------------------------------------------
		boolean showTrackInfo;

		// The keys read here must match those written in onSaveInstanceState; a missing key yields
		// false, null or the default that is given.
		if (savedInstanceState != null) {

			// Get whether we're showing track info.
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;

			// The key spelling LastBad7Html is the same one written in onSaveInstanceState, so it
			// must stay identical in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An item that was still loading also counts as showing track info. That later makes
			// onCreate load the saved list with a max age of 0 instead of one day.
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle      = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum      = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist     = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear       = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitleText both stores and shows the text, so the restored title appears
			// before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		// Check whether we were called with instructions to autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, which means no autoplay. An index given here waits until
			// the service and the list are both ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// While the manager is already loading or expanding, no new request is sent; its result
		// arrives through PlaylistManagerReceiver. Only a fresh start works out the flags, because
		// after recreation they were restored from the bundle.
		if (Audio538307_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The manager is already working, so only update UI state here.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio538307_track_types, R.array.Audio538307_track_files);
			}

			// The spinner is shown only for an expansion, because a plain load does not show the
			// refresh progress.
			if (Audio538307_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Normal initialization of activity.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio538307_track_types, R.array.Audio538307_track_files);
			// Saved lists are reused for one day. With track info showing or pending, 0 is passed
			// instead.
			if (playlistExpandable) {
				// Expandable lists come from the manager's JSON file. With neither track-info flag
				// set, the age limit is DateUtils.DAY_IN_MILLIS (86,400,000 ms).
				needRefreshAction = true;

				// Use the saved playlist for up to one day unless track info is being shown.
				loadPlaylistFromFile(! showingTrackInfo && ! showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Instantiate new playlist from arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds with the same key, expand mode and owner name, so both
				// paths describe one playlist to the rest of the app.
				builder.key = "Audio538307/playlist_0";
				builder = builder.withResources(this
								, R.array.Audio538307_track_files
								, R.array.Audio538307_track_titles
								, R.array.Audio538307_track_descriptions
								, R.array.Audio538307_track_types
						);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Both modes come from the stored preferences first, so a rebuilt list keeps the
				// user's last choice.
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerName = getClass().getName();
				// The list is built synchronously here, so the rows can be filled at once without
				// waiting for the manager.
				playlist = builder.build();
				refreshPlaylistView();
			}
		}

		// Indicate to the system that we want a dedicated stream for playing media.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is loaded once here and again from onDelayedAdLoad.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the initial display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// getRotation returns one of the Surface rotation constants.
			displayRotation = display.getRotation();
		}

		// After everything is initialized, we can apply the user color scheme.
		applyColorTheme(-1);
	}


	/**
	 * Hook method called after the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		// Calls the base hook first, then loads the ad into the same container that onCreate used.
		super.onDelayedAdLoad();

		// Load the ad.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Hook method called when the activity is about to be backgrounded.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Hook method called when this activity instance is going away.
	 */
	@Override
	public void onDestroy()
	{
		// Cancelling with true interrupts a running loader, so its callback does not post a dialog
		// to a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		// Only the reference is dropped here; the unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Hook method for saving frequently changing state.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the first fully visible row, the playback state and the current track every time
		// the screen leaves the foreground, so restoreListScroll has a recent index.
		saveListState();

		// Cleared here after every pause; onRetainCustomNonConfigurationInstance sets it again
		// during a configuration change.
		retainingInstance = false;
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	/**
	 * Hook method for handling when activity is restarted.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are checked again, since the other kind is rebuilt from resources
		// in onCreate.
		if (playlistExpandable) {
			// Resume the ad.
			AdHelper.resume();

			// Check if the playlist needs refreshing.
			PlaylistStatus status = Audio538307_PlaylistManager.readStatus(this);
			// EXPANDED asks the manager to expand again, and SAVED reloads the file if it is no
			// more than a day old. Any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	/**
	 * Hook method for saving transient state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save whether we are currently showing the track info dialog
		// and whether we are waiting for information to display.
		if (trackInfoItem != null) {
			// Only an in-flight request is stored, so a missing key in onCreate means nothing was
			// loading.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. When it is not,
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner, menu and expansion flags are saved so that a recreated screen rebuilds the
		// same menu state without asking the manager again.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Hook method called when an activity that was launched exits and
	 * gives the requesting activity the opportunity to handle the result.
	 *
	 * Request code 50 is returned from the write settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request code used by requestWriteSettingsAccess when it opens the system
		// screen for changing settings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With access granted, the stored sound request goes on to the storage permission
				// step, using the same type and track. When access is still missing, both pending
				// values go back to -1.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				// Permission denied.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onStart()
	{
		super.onStart();

		// Get the desired player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service.
		if (! serviceBound) {
			// bindingStarted keeps a second bind from starting while an earlier one is still
			// connecting; onStop clears it together with the binding.
			if (! bindingStarted) {
				bindingStarted = true;
				// The START action and a player type of 0 go with the bind intent; the connection
				// result arrives in playerConnection.
				Intent bindIntent = new Intent("com.miritix.donwilliams.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.miritix.donwilliams.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}

		// Bind to the cache service while the screen is started; onStop undoes a bind that has not
		// connected yet as well.
		if (! cacheBound) {
			// A failed bind leaves cacheBound false, so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register for change events.
		if (audioServiceReceiver == null) {
			// These five actions are the broadcasts AudioServiceReceiver handles. It drops all of
			// them unless the service is playing this screen's list.
			IntentFilter intentFilter = new IntentFilter("com.miritix.donwilliams.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.miritix.donwilliams.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.miritix.donwilliams.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.miritix.donwilliams.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.miritix.donwilliams.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register to receive messages from the set ringtone service.
		if (ringtoneReceiver == null) {
			// The ringtone service reports success or an error with these actions.
			IntentFilter intentFilter = new IntentFilter("com.miritix.donwilliams.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.miritix.donwilliams.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register to receive messages from the playlist manager.
		if (playlistReceiver == null) {
			// The manager's results: loaded, not loaded, saved, expanded and error, each handled
			// in PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update UI state.
		updatePlaybackUi();
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if it is persistent.
		if (playlistExpandable) {
			// No save is queued while the manager is already saving or expanding, so the file is
			// not written from two requests at once.
			if (! Audio538307_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// An unfinished sync is stopped, because it reads cacheService, which is unbound below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The blinking starts again when the service connects after the next onStart.
		stopBlink();

		// A bind that has not connected yet is undone as well.
		if (serviceBound || bindingStarted) {
			// Both flags are reset together, so the next onStart binds afresh.
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		// Unregister for change events.
		if (audioServiceReceiver != null) {
			// Each receiver is set to null after unregistering, which lets onStart create and
			// register a new one.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for messages from the ringtone service.
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister for messages from the playlist manager.
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Null references to views.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner and clears progressWhenReady, so the refresh progress is not
		// restarted by the next menu build.
		hideRefreshAction();
	}


	/**
	 * Hook method for creating the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The share and refresh items are then kept or removed according to the flags.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareAction off, the share item is removed from the menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {

				// Always show the button.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The menu item is kept for later spinner changes. A spinner requested before the menu
		// existed is attached now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			// The field is cleared so that show/hideRefreshAction have no item to change.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload and returns its result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the shuffle mode item matching the current value.

		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem shuffleModeSubmenuItem = shuffleModeMenu.findItem(
						getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL  ?  R.id.shuffle_mode_off  :  R.id.shuffle_mode_on);
				if (shuffleModeSubmenuItem != null) {
					shuffleModeSubmenuItem.setChecked(true);
				}
			}
		}

		// Check the repeat mode item matching the current value.

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int resId;
				// OFF and any other value check the "off" item.
				switch (getEffectiveRepeatMode()) {
					case ONE_TRACK:  resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					default:         resId = R.id.repeat_mode_off; break;
				}
				MenuItem repeatModeSubmenuItem = repeatModeMenu.findItem(resId);
				if (repeatModeSubmenuItem != null) {
					repeatModeSubmenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Hook method for menu item selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// handled stays false for cases that do nothing, so the base class also gets the item.
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				// Text priority: the service's current title plus URL; otherwise the list's
				// current item; and when both are empty, the theme label wrapped in listening_to.
				String listeningToMessage = "";
				if (audioService != null && audioService.hasTrack()) {
					// Get track title information.
					String trackTitle = audioService.getCurrentTitle();
					// The no_track placeholder is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						listeningToMessage = getString(R.string.listening_to, trackTitle);
					}

					// Include a URL for the audio source if available.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (listeningToMessage.length() > 0) {
							listeningToMessage += " ";
						}
						listeningToMessage += currentItem.url;
					}
				} else {
					// Use current selected track item if none playing.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// buildNowPlayingText wraps its result in listening_to itself, so the text
						// is not wrapped again here.
						listeningToMessage = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// If no tracks found, use theme name.
				if (listeningToMessage.length() == 0) {
					// Last fallback: the theme label for themeIndex.
					listeningToMessage = getString(R.string.listening_to, ThemeLabels.label(this, themeIndex));
				}

				// Start sharing menu option.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
				// text.
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
				startActivity(sharingIntent);
				handled = true;
				break;
			}

			// The repeat items take effect only when a playlist exists. The shuffle items below
			// run either way, and setShuffleMode handles a null list.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// handled stays false for both shuffle items, so super.onOptionsItemSelected is
				// also called after the mode has changed.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// Refresh playlist.
				saveListState();
				// The scroll index is saved before the list is rebuilt, so refreshPlaylistView can
				// scroll back to the same row.
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				// Asks the service to stop through its own stop action; without a service nothing
				// happens, but the item still counts as handled.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		// super is consulted only for items this switch did not handle.
		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * Hook method called when a dialog displays itself.
	 * Dialog 2 shows the track info, dialog 3 the progress while it is loaded.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// Dialog ids: 2 shows the track info, 3 is the progress dialog shown while it loads. Other
		// ids are left to the base class.
		Dialog dialog = null;
		CharSequence message;

		switch (dialogId)
		{
			case 2:
			{
				LayoutInflater inflator = LayoutInflater.from(Audio538307.this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// the fields after this dialog is created.
				trackInfoView = inflator.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Clearing the flag keeps a later recreation from showing the dialog
							// again.
							showingTrackInfo = false;
						}
					})

					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
				});

				dialog = builder.create();
				break;
			}

			case 3:
			{
				// A spinner with no fixed end, since the loaders do not report progress.
				ProgressDialog progressDialog = new ProgressDialog(Audio538307.this);
				dialog = progressDialog;
				message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// A cancelled load also drops the dialog, so a later showDialog(3) builds
						// a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				// Falls through to bottom for Android dialogs.
				dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}


	/**
	 * Hook method called when a dialog is prepared for display.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Runs every time showDialog is called, which is what starts the info loading for dialog
		// 3.
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {

		case 2:
			// The fields are filled only while the dialog is meant to be visible and its view
			// exists.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title heading.
				TextView titleTextView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Set the artist information.
				View artistHeadingView =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its value is
				// non-empty; otherwise all three are GONE. The album, year, statistics and
				// description blocks below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextTextView != null) {
						artistTextTextView.setText(trackInfoArtist);
						artistTextTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextTextView != null) {
						artistTextTextView.setVisibility(View.GONE);
					}
				}

				// Set the album information.
				View albumHeadingView =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLineView =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumTextTextView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				// Album section: hidden when trackInfoAlbum is null or empty.
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextTextView != null) {
						albumTextTextView.setText(trackInfoAlbum);
						albumTextTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextTextView != null) {
						albumTextTextView.setVisibility(View.GONE);
					}
				}

				// Set the recording year information.
				View yearHeadingView =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLineView =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearTextTextView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				// Year section, same rule with trackInfoYear.
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextTextView != null) {
						yearTextTextView.setText(trackInfoYear);
						yearTextTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextTextView != null) {
						yearTextTextView.setVisibility(View.GONE);
					}
				}

				// Set the SHOUTcast information.
				View stationHeadingView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View stationLineView =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView stationTextTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// Station statistics section; showTrackInfo builds this text from ListenerStats,
				// one value per line.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (stationHeadingView != null) {
						stationHeadingView.setVisibility(View.VISIBLE);
					}
					if (stationLineView != null) {
						stationLineView.setVisibility(View.VISIBLE);
					}
					if (stationTextTextView != null) {
						stationTextTextView.setText(trackInfoShoutcast);
						stationTextTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (stationHeadingView != null) {
						stationHeadingView.setVisibility(View.GONE);
					}
					if (stationLineView != null) {
						stationLineView.setVisibility(View.GONE);
					}
					if (stationTextTextView != null) {
						stationTextTextView.setVisibility(View.GONE);
					}
				}

				// Set the description.
				View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				// Description section; only this one also restores the scroll offset, since it is
				// the longest text.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextTextView != null) {
						descriptionTextTextView.setText(trackInfoDescription);
						descriptionTextTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the layout pass, once the
						// ScrollView knows the height of its content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextTextView != null) {
						descriptionTextTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Case 3 starts loading for trackInfoItem. The result reaches showTrackInfo, which
			// swaps the progress dialog for dialog 2.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams query their server, unless this URL was the last to give no
				// statistics; in that case empty statistics are shown at once without a request.
				if (item.streamInfo.isLive()) {
					// A null URL also skips the query, because isDifferentFromLastBad returns
					// false for it.
					if (isDifferentFromLastBad(item.url)) {
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void infoLoaded(ListenerStats stats) {
								if (stats == null) {
									// Could not get server data.
									showTrackInfo(item, null);
								} else {
									showTrackInfo(item, stats);
								}
							}
						};

						// Query the server in a background task.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						// The task is stored before execute so that cancelling the progress dialog
						// can stop it.
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					} else {
						// No track info available.
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					// Scan file in a background task.
					trackInfoItem = item;
					// Files are scanned instead of queried; a null result still opens the dialog
					// with the title and description.
					TrackInfoCallback callback = new TrackInfoCallback() {
						public void infoLoaded(ListenerStats stats) {
							if (stats == null) {
								// Could not get track data.
								showTrackInfo(item, null);
							} else {
								showTrackInfo(item, stats);
							}
						}
					};

					if (item.isAsset()) {
						// An asset file was selected, so get its metadata.
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						// Stored first, so a failure while opening the file can clear it again.
						trackInfoTask = assetTask;

						try {
							// The asset path is the playlist folder plus the item URL; for
							// example, folder "audio" and URL "a.mp3" give "audio/a.mp3". A null
							// or empty folder leaves the URL unchanged.
							String filePath = item.url;
							// A list still loading after a rotation has the default folder.
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							// A list still loading after a rotation has no playlist, so the
							// default asset folder is used instead.
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							// openFd throws IOException when the asset cannot be opened; the catch
							// below then shows the basic info.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException ex) {
							// On failure, both request fields are cleared and the dialog is shown
							// through the handler, so it opens after the current prepare has
							// finished.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Any item that is not an asset is scanned by path or URL through the
						// local loader.
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[]{item.url});
					}
				}
			} else {
				// No item is being scanned.
				if (mainHandler != null) {
					// With no item to load, the progress dialog is removed on the next loop pass
					// rather than in the middle of preparing it.
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}


	//
	// ======================================================================
	// Methods for implementing listener interfaces.
	// ======================================================================
	//


	/**
	 * Handles when the user clicks a view.
	 */
	@Override
	public void onClick(View view)
	{
		// A null view is ignored; otherwise the view id decides the action.
		if (view == null)
			return;

		int viewId = view.getId();

		if (viewId == R.id.play) {
			// Hand the playlist to the service and ask it to play the current track.
			if (audioService != null) {
				// Play hands this screen's list to the service first, so the track index in the
				// intent refers to this list. Without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.miritix.donwilliams.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.miritix.donwilliams.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// While the service plays this list, it moves the track itself. Otherwise only the
			// list's cursor moves and the rows are redrawn, so the next Play starts from there.
			if (isPlayingCurrentPlaylist()) {
				// Go to the previous track.
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				// Just move position until play is clicked.
				if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// Skipping ahead to next track.
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				// Just move position until play is clicked.
				if (playlist != null) {
					// Advancing with MANUAL as the reason; next behaves like prev otherwise.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// The toggle stores the new mode and shows a short toast naming it.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycle through the repeat modes.
			switch (getEffectiveRepeatMode()) {
				// The cycle runs OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own
				// toast.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Hook method to handle item clicks in RecyclerView.
	 *
	 * @param position Playlist index of selected item
	 */
	@Override
	public void onItemClick(int position)
	{
		// If selection was canceled, nothing to do.
		if (position < 0)
			return;

		// Negative positions returned earlier, so only real rows get this far.
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Fills the context menu for the track at the given position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Without a playlist, or with a position that is not valid, the menu stays empty.
		if (playlist == null)
			return;

		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			// Set the header title.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group id chooses the action and item id carries the position, so
				// onContextItemSelected can recover the track from the item alone. Group 6 is
				// track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, as reported by isCellularPhone.
			if (showRingtoneOption && isCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Cache and playback actions, each where its handler acts.
			if (item != null && item.isRemote() && ! item.streamInfo.isLive()) {
				// Download entries appear only for remote tracks that are not live streams, the
				// same test the handlers for 11 and 12 apply.
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			// Cancel appears whenever the cache service is connected, even if that track is not
			// downloading.
			if (item != null && cacheService != null) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(15, position, 0, R.string.audio_context_menu_play_now);
			// Pause and stop only make sense when the service holds this list and the chosen track
			// can be played.
			boolean playingHere = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
			if (playingHere) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Reset needs either the playing list or a cache entry that holds a saved offset.
			if (playingHere || (audioService != null && cacheService != null)) {
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
			}
			if (item != null) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}


	/**
	 * Hook method for handling context menu item clicks.
	 *
	 * The group id selects the action and the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// If this is not one of ours, do not trap it.
		int trackIndex = menuItem.getItemId();
		// Item ids equal track positions, so -1 marks an item that is not one of ours; position 0
		// is a valid track.
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean handled = true;

		// Group ids match those added in onCreateContextMenu. 14 shares the play-now branch, and
		// unknown groups go to super.
		switch (menuItem.getGroupId()) {
			case 1: // Ringtone
				if (showRingtoneOption) {
					// Setting a system sound needs permission to write settings first, then
					// storage access. The same sequence repeats for groups 2 and 3.
					if (canWriteSettings()) {
						requestStorageAndSet(1, trackIndex);
					} else {
						requestWriteSettingsAccess(1, trackIndex);
					}
				}
				break;

			case 2: // Notification sound
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, trackIndex);
					} else {
						requestWriteSettingsAccess(2, trackIndex);
					}
				}
				break;

			case 3: // Alarm sound
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, trackIndex);
					} else {
						requestWriteSettingsAccess(3, trackIndex);
					}
				}
				break;

			// Shares the selected track rather than the playing one. A missing item or playlist
			// shows an error toast and no share sheet.
			case 4: // Share
				if (showShareOption) {
					String listeningToMessage;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Get the text for the current audioItem.
							listeningToMessage = buildNowPlayingText(audioItem);

							// Use the theme name if there is no text.
							if (listeningToMessage.length() == 0) {
								// Theme-label fallback, same as in the options menu share action.
								listeningToMessage = getString(R.string.listening_to, ThemeLabels.label(this, themeIndex));
							}

							// Start sharing menu option.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// The item is set before showDialog(3), because onPrepareDialog reads it
						// to start the loader.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11: // Download and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// The same remote, non-live test as the menu entry, checked again since the
					// list may have changed since the menu was shown.
					if (audioItem != null && audioItem.isRemote() && ! audioItem.streamInfo.isLive()) {
						// The autoplay intent is sent to the audio service when the download completes.
						int requestCode = UniqueIds.nextId();
						Playlist originPlaylist = playlist;
						String title = audioItem.title;
						Intent autoplayIntent = new Intent("com.miritix.donwilliams.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.miritix.donwilliams.extra.TRACK_INDEX", trackIndex);
						autoplayIntent.putExtra("com.miritix.donwilliams.extra.PLAYER_TYPE", 0);
						if (originPlaylist != null) {
							// The playlist id, the manager's action prefix and the title let the
							// service find or reload the right list when the download finishes.
							autoplayIntent.putExtra("com.miritix.donwilliams.extra.PLAYLIST_ID", originPlaylist.id);
						}
						autoplayIntent.putExtra("com.miritix.donwilliams.extra.PLAYLIST_MANAGER_PREFIX", Audio538307_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							autoplayIntent.putExtra("com.miritix.donwilliams.extra.TITLE", title);
						}

						// A PendingIntent that reloads the saved JSON list goes along with the
						// request, so the service can get the list back even if this screen is
						// gone by then.
						Intent loadIntent = Audio538307_PlaylistManager.createLoadIntent(this, "Audio538307_playlist.json");
						autoplayIntent.putExtra("com.miritix.donwilliams.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.nextId(), loadIntent, 0));

						// Flags 0: the PendingIntent is created with the unique request code from
						// above.
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (playIntent != null) {
							// A connected cache service takes the request directly; otherwise a
							// DOWNLOAD intent starts the service with the same URL and autoplay
							// data.
							if (cacheService != null) {
								// Begin the download using the service.
								cacheService.downloadWithOptions(audioItem.url, false, true, playIntent);
							} else {
								// Service not connected, so start it with a download intent.
								Intent serviceIntent = new Intent("com.miritix.donwilliams.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								// The extras mirror downloadWithOptions: source URL, autoplay on
								// and the play PendingIntent.
								serviceIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", audioItem.url);
								serviceIntent.putExtra("com.miritix.donwilliams.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.miritix.donwilliams.extra.AUTOPLAY_INTENT", playIntent);
								startService(serviceIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							// A null PendingIntent means the download and play cannot be
							// scheduled, so an error toast is shown.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && ! audioItem.streamInfo.isLive()) {
						// Without a connected service, an intent starts it with AUTOPLAY false;
						// with one, download is called directly.
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.miritix.donwilliams.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.miritix.donwilliams.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.download(audioItem.url);
						}
					}
				}
				break;

			case 13: // Cancel download
				// Cancel needs the connected service, since no intent form of this action is sent.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			case 14:
			case 15: // Play now
				// playTrackAt moves the cursor and asks the service to play that index.
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				if (audioService != null && playlist != null) {
					// Acts only when the service plays this list and the track is playable. Before
					// pausing, startIndex is reset and play-from-start is turned off.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setPlayFromStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setPlayFromStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18: // Reset playback position
				if (audioService != null && playlist != null) {
					// cleared records whether anything changed, so the rows are redrawn only then.
					boolean cleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						// If the selected track is playing, seek to the start.
						audioService.startIndex = 0;
						audioService.setPlayFromStart(false);
						// The playing track jumps back to 0, and its saved offset in the cache
						// entry is also set to 0.
						audioService.seekTo(0);

						// Clear offset value from cached track.
						if (cacheService != null) {
							cacheService.setEntryValue(playlist.getUrl(trackIndex), 0);
						}
						cleared = true;
					} else if (cacheService != null) {
						// Otherwise, just clear the offset value from the cached track.
						cacheService.setEntryValue(playlist.getUrl(trackIndex), 0);
						// For a track that is not playing, only the stored offset is reset to 0.
						cleared = true;
					}

					if (cleared) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Without a connected service, a DELETE intent starts it; otherwise
						// deleteCached runs at once.
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.miritix.donwilliams.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.miritix.donwilliams.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						} else {
							cacheService.deleteCached(audioItem.url);
						}
					}
				}
				break;

			default:
				// Groups not handled above are passed to the base class, and its answer is
				// returned.
				handled = super.onContextItemSelected(menuItem);
				break;
		}

		return handled;
	}


	//
	// ======================================================================
	// Hook methods for required abstract method implementation.
	// ======================================================================
	//


	/**
	 * Gets an analytic category name for the activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Analytics category reported for this screen.
		return "Audio";
	}


	/**
	 * Gets an analytic event action for the activity.
	 */
	private static String getAnalyticsEventName()
	{
		// Lower-cases the category and adds a suffix, giving "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}


	/**
	 * Returns the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the string array activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Returns the title of the activity for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the same string resource used for the toolbar title.
		return getString(R.string.Audio538307_activity_title);
	}


	//
	// ======================================================================
	// Hook methods for optional abstract method overrides.
	// ======================================================================
	//


	/**
	 * Hook method returns whether this activity is a detail of another activity.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	/**
	 * Returns whether the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker, passing the string "material".
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Returns whether the Toolbar feature should be enabled in the app.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Returns whether to get the system color for a custom toolbar theme.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Set the content view for the activity.
	 */
	@Override
	protected void setContentView()
	{
		// audio_main must contain the recycler, the controls stub and the ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}


	/**
	 * Applies the specified color to the playback controls.
	 *
	 * With -1 the color is taken from the toolbar theme.
	 */
	private void applyColorTheme(int toolbarColor)
	{
		// Two cases for toolbar colors:
		//    1. Sync with the Toolbar Theme (no toolbarColor given).
		//    2. Use the given toolbarColor.
		if (toolbarColor == -1) {
			// -1 means the color comes from the toolbar theme. A resource id of 0 means the
			// attribute did not resolve, and normalColor keeps its previous value.
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.normalColor = ThemeUtils.getColorFromStyle(ThemeUtils.resolveStyle(this, resId));
			}
		} else {
			this.normalColor = toolbarColor;
		}

		// Set accent color to same as normal color.
		accentColor = this.normalColor;

		// If the theme defines a better accent color, use that instead.
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		// When the toolbar theme resolves, its alternate color replaces the accent, with
		// normalColor passed as the second argument.
		if (resId != 0) {
			accentColor = ThemeUtils.getAlternateColor(ThemeUtils.resolveStyle(this, resId), normalColor);
		}

		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			// SRC_IN tints only the icon's opaque pixels, so each button keeps its shape in the
			// new color.
			playButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.normalColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.normalColor);
		}

		ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButtonView = (ImageView) findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButtonView != null) {
			// Shuffle and repeat start with the accent tint; updateShuffleIndicator and
			// updateRepeatIndicator later switch the active mode to normalColor.
			shuffleButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButtonView != null) {
			repeatButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.normalColor);
		}
	}


	/**
	 * Hook method for applying color to the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int customColor)
	{
		// Color the controls area.
		if (bgColor != -1) {
			// -1 means no background color; then only the tint below is applied.
			toolbarColor = bgColor;
			// The controls root keeps the stub's id, because onCreate inflated it with NO_ID.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Do the rest of the theme coloring.
		applyColorTheme(customColor);
	}


	//
	// ======================================================================
	// Private methods.
	// ======================================================================
	//


	/**
	 * Builds a display string describing the specified list item.
	 * <br><br> Examples:
	 * <ol>
	 * <li>Song Title (Artist, Album, Year)</li>
	 * <li>Song Title (Album, Year)</li>
	 * <li>Song Title (Year) + URL</li>
	 * <li>Song Title + URL</li>
	 * <li>URL</li>
	 * </ol>
	 * The result is wrapped in the listening_to string.
	 * @param item Item whose metadata is shown.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Intro", artist "Band", album "Live", no year and no URL give "Intro
		// (Band, Live)", which is then passed to listening_to. A null item gives listening_to of
		// an empty string.
		String nowPlayingMessage = "";

		if (item != null) {
			String title = item.title;
			// With a title, the title, the metadata in brackets and the URL are joined; without
			// one, only the URL is used.
			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				// Show metadata for AudioItem
				String artist = item.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				String album = item.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				String year = item.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				nowPlayingMessage += title;

				// Build description.
				if (hasArtist || hasAlbum || hasYear) {
					// Brackets are added only when at least one of artist, album or year is
					// present.
					nowPlayingMessage += " (";

					// Show artist, album, and year separated by commas.
					if (hasArtist) {
						// With an artist, the album and year follow it, each preceded by ", ".
						nowPlayingMessage += artist;
						if (hasAlbum) {
							nowPlayingMessage += ", ";
							nowPlayingMessage += album;
						}
						if (hasYear) {
							nowPlayingMessage += ", ";
							nowPlayingMessage += year;
						}
					} else if (hasAlbum) {
						// Without an artist, the list starts at the album so it has no leading
						// comma.
						nowPlayingMessage += album;
						if (hasYear) {
							nowPlayingMessage += ", ";
							nowPlayingMessage += year;
						}
					} else if (hasYear) {
						nowPlayingMessage += year;
					}

					// Add closing parenthesis.
					nowPlayingMessage += ")";
				}

				// Include a URL for the audio source if available.
				if (item.hasUrl()) {
					// Separated by a space from any text before it.
					String url = item.url;
					if (nowPlayingMessage.length() > 0) {
						nowPlayingMessage += " ";
					}
					nowPlayingMessage += url;
				}
			} else
			{
				// Show URL from current item.
				String url = item.url;
				// With no title, the URL alone is used; an empty URL leaves the text empty.
				if (url != null && url.length() > 0) {
					nowPlayingMessage = item.url;
				}
			}
		}

		// Add description to return value.
		nowPlayingMessage = getString(R.string.listening_to, nowPlayingMessage);

		// Returns the text after it has been wrapped by the listening_to format.
		return nowPlayingMessage;
	}


	private void savePlaylist()
	{
		// SAVE action for the manager service; the file name travels as an extra.
		Intent intent = new Intent("com.miritix.donwilliams.Audio538307.PlaylistManager.action.SAVE", null, this, Audio538307_PlaylistManager.class);
		String filename = "Audio538307_playlist.json";
		intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
		// The list is handed over through a static slot in the manager rather than in the intent,
		// so it has to be set before startService.
		Audio538307_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void loadPlaylistFromFile(long expirationMillisecs)
	{
		// LOAD action. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
		// which makes the receiver expand the list instead.
		Intent intent = new Intent("com.miritix.donwilliams.Audio538307.PlaylistManager.action.LOAD", null, this, Audio538307_PlaylistManager.class);
		String filename = "Audio538307_playlist.json";
		intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
		// Maximum age in ms of the saved file; onCreate passes 0 while track info is involved.
		intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
		startService(intent);
	}


	/**
	 * Brings the cache states of the playlist items in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by syncCache before execute; doInBackground reads the activity's fields on a worker
		 * thread through this reference.
		 */
		Audio538307 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Becomes true whenever a cache entry is changed, which tells onPostExecute to redraw
			// the rows.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per run; a file counts as available only while on Wi-Fi, and queued
				// downloads restart only while online.
				boolean onWiFi = NetworkState.isWifi();
				boolean onAnyNetwork = NetworkState.isOnline();

				// Check for current items.
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a list the service is not playing, an empty item stands in, so no row
					// matches as current.
					AudioItem currentItem = isSamePlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.emptyItem();

					int count = activity.playlist.size();
					// Checks for cancellation on every row, so a replaced or stopped sync ends
					// early.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isAudioItemCurrent = audioItem.isSame(currentItem);

							// Check if item is in current cache.
							if (activity.cacheService.isInCache(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								// A pinned entry stays pinned only on Wi-Fi with its file present.
								// Off Wi-Fi the check is skipped, isAvailable stays false and the
								// pin is cleared.
								if (item.pinned) {
									boolean isAvailable = false;
									if (onWiFi) {
										// Verify that the cached file exists.
										if (activity.cacheService != null &&
												item.fileName != null && item.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(item.fileName));
											if (file.exists()) {
												isAvailable = true;
											}
										}
									}

									// If not available, unset the pinned flag.
									if (! isAvailable) {
										activity.cacheService.setEntryFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry whose file is found gets pinned;
									// otherwise it goes back to NONE. Either way the row is marked
									// changed.
									boolean isAvailable = false;
									if (onWiFi) {
										// Verify that the cached file exists.
										if (activity.cacheService != null &&
												item.fileName != null && item.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(item.fileName));
											if (file.exists()) {
												isAvailable = true;
											}
										}
									}

									// If available set the flag, otherwise return to the initial state.
									if (isAvailable) {
										activity.cacheService.setEntryFlag(url, true);
									} else {
										activity.cacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Check if the item is waiting for an Internet connection.
								CacheItem.CacheState state = item.state;
								// Entries waiting in QUEUED are downloaded again once a network is
								// available, but only for remote tracks that are not live.
								if (onAnyNetwork && state == CacheItem.CacheState.QUEUED) {
									// Begin download again as necessary.
									if (audioItem.isRemote() && ! audioItem.streamInfo.isLive()) {
										activity.cacheService.download(audioItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									! (isSamePlaylist && isAudioItemCurrent)) {
									// If the item is no longer playing, change its state.
									activity.cacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
									// PLAYING or STREAMING on a row that is no longer current is
									// turned into STOPPED.
									changed = true;
								}
							}

							// Use audio service to check if item is current.
							if (isSamePlaylist && isAudioItemCurrent) {
								// The current row mirrors the service: STREAMING or PLAYING while
								// playing, PAUSED while paused, and unchanged otherwise.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// Without a playback service, only the pinned and downloaded checks run;
					// playing states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;

							// Check if item is in current cache.
							if (activity.cacheService.isInCache(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.pinned) {
									boolean isAvailable = false;
									if (onWiFi) {
										// Verify that the cached file exists.
										if (activity.cacheService != null &&
												item.fileName != null && item.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(item.fileName));
											if (file.exists()) {
												isAvailable = true;
											}
										}
									}

									// If not available, unset the pinned flag.
									if (! isAvailable) {
										activity.cacheService.setEntryFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isAvailable = false;
									if (onWiFi) {
										// Verify that the cached file exists.
										if (activity.cacheService != null &&
												item.fileName != null && item.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(item.fileName));
											if (file.exists()) {
												isAvailable = true;
											}
										}
									}

									// If available set the flag, otherwise return to the initial state.
									if (isAvailable) {
										activity.cacheService.setEntryFlag(url, true);
									} else {
										activity.cacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}

				}
			}

			// Boxed for the untyped AsyncTask; onPostExecute casts it back.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; a cancelled task skips the redraw.
			Boolean changed = (Boolean) result;
			if (! isCancelled()) {
				if (changed.booleanValue() && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	/**
	 * Starts bringing the rows' cache states in line, replacing a sync that is still running.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// The new task is linked to this activity before execute, since doInBackground has no
		// other way to reach the fields.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}


	/**
	 * Represents the Android bound service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// serviceReference.get() may return null; the checks below then skip all service work.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			// Marks the binding complete; onStop uses this flag together with bindingStarted.
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null) {
				boolean active = isPlayingCurrentPlaylist();
				if (active) {
					// A paused track of this list starts the blink at once, because no state
					// broadcast may arrive for it.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// Check if the playlist was loaded but had not been bound to the audio service yet.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty list describing the same playlist,
					// that instance is adopted so the screen and the service share one cursor.
					// Otherwise, including when the service has no list, this screen's list is
					// handed over.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setPlayFromStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayFromStart(false);
					}

					// A requested autoplay index takes priority over the play-first flag, and both
					// are consumed here.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						playFirstPending = false;
					} else if (playFirstPending) {
						playTrackAt(0);
						playFirstPending = false;
					}
				}
			}

			// Initialize indicators now that the service is connected.
			updateShuffleIndicator(getEffectiveShuffleMode());
			// Indicators are drawn after connecting because the effective modes can fall back on
			// the service.
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the stale audioService reference is left for onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * Represents the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Stores the connected cache service, which the sync task and menu handlers read.
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// Selects the shared cache file and passes the screen's own file to
			// mergeAndDeleteCache before syncing, so the sync sees entries as they are after that
			// call.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio538307_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The observer reference is dropped with the connection.
			cacheObserver = null;
		}
	};


	/**
	 * Updates the seek bar and time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// -1 means the service has no position yet, so "0:00" is shown instead.
					int timeMillis = audioService.getPosition();
					if (timeMillis != -1) {
						seekBar.setProgress(timeMillis);
						setCurrentTimeText(TimeFormatter.formatTime(timeMillis));
					} else {
						seekBar.setProgress(timeMillis);
						setCurrentTimeText("0:00");
					}
					// The runnable re-posts itself only while playing, so it stops on its own
					// after pause or stop.
					if (audioService.isPlaying()) {
						// Keep the progress updating.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Blinks the current time while paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// Toggles visibility on each tick; stopBlink makes the view visible again
				// afterwards.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});


	private void expandPlaylist() {
		// Uses the application context, so the request is not tied to this activity instance.
		Intent collectIntent = new Intent("com.miritix.donwilliams.Audio538307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538307_PlaylistManager.class);

		// An empty list with the same key and modes goes through the static slot; the manager
		// fills it from the resource arrays given in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio538307/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerName = getClass().getName();
		Audio538307_PlaylistManager.setCurrentPlaylist(builder.build());

		collectIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538307_track_files);
		collectIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538307_track_titles);
		collectIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538307_track_descriptions);
		collectIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538307_track_types);
		collectIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", "Audio538307_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// call savePlaylist itself.
		collectIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(collectIntent);

		// The spinner stays until EXPANDED, or an ERROR with ERROR_EXPANDING, calls
		// hideRefreshAction.
		showRefreshAction();
	}


	private void refreshPlaylistView() {
		// Does nothing before onCreate has found the recycler.
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its playlist.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, Audio538307.this, playlist, R.layout.audio_list_row_audio538307);
			trackList.setAdapter(adapter);
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the stored row index and restarts the cache sync for the new rows.
		restoreListScroll();
		syncCache();

		if (playlist != null && audioService != null)
		{
			// Start a pending auto-play once the playlist is shown.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only while the service is preparing, or paused on a different
				// list, so a track already playing is not cut off. For example, autoplay index 3
				// with the service paused on another list plays track 3.
				if (audioService.isPreparing() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				// The index is consumed even when the track did not start.
				autoPlayTrackIndex = -1;
			} else {
				// Without autoplay or a play-first request there is nothing to start.
				if (! playFirstPending) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(0);
				}
			}

			playFirstPending = false;
		}
	}


	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track position when the service plays the same list.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Keeps the service on the same track when a reloaded version of its list arrives. Does
		// nothing without a service or a list.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Called before the list comparisons below.
			Playlist.ensureInitialized();
			// Only a service list that no longer matches this screen's list, yet is the same
			// playlist as the new one, gets its current track located again.
			if (! servicePlaylist.matches(playlist)) {
				if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// The current index may refer to a different item in the new version of the list.
				int index = servicePlaylist.getCurrentIndex();
				// If the service's index is -1 or points to another item, the track is searched
				// for in the new list, first by item and then by URL. Example: the service played
				// the item at index 2, and the new list has it at 4, so the cursor becomes 4.
				if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					// Matching item is not at current index, so find it elsewhere in the list.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							// Try to find matching item by URL.
							index = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						index = -1;
					}
				}

				// A search that failed returns -1, which isValidIndex rejects, so the new list
				// keeps its own cursor.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list carries over the service's playback state.
			newPlaylist.playbackState = audioService.getState();
		}

		// The service receives the new list even when the checks above changed nothing.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}


	private SharedPreferences getPrefs() {
		// Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.miritix.donwilliams.AudioActivity", MODE_PRIVATE);
	}


	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles this list right away.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Do not shuffle the same list twice.
				if (playlist == null || servicePlaylist.isSameInstance(playlist) == false) {
					// The service's list is shuffled too, unless it is the same object as this
					// list, which was shuffled above.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode in the app's preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored by enum name so readShufflePref can read it back with valueOf; commit
				// writes synchronously.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		// Show the message if supplied.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// The SEQUENTIAL default means a missing key still gives a mode; an unknown stored
			// name makes valueOf throw IllegalArgumentException.
			return Playlist.ShuffleMode.valueOf(value);
		}
		return null;
	}


	// Either persisted preference value or playlist value.
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// The stored preference wins. The playlist, service and SEQUENTIAL fallbacks apply only
		// when no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = readShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}


	/**
	 * SEQUENTIAL and unknown values reset the icon and tint it with the accent; SHUFFLE keeps the
	 * icon and tints it with normalColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Get a reference to the shuffle image button.
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Unlike shuffle, repeat mode goes to the service itself rather than to its list.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in the app's preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Saved by name, read back by readRepeatModePref.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		// Show the message if supplied.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Get a reference to the repeat image button.
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat
			// icon with different tints.
			switch (repeatMode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
				repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	// Either persisted preference value or playlist value.
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// Same order as for shuffle: stored preference, then playlist, then service, then OFF.
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}


	private Playlist.RepeatMode readRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// OFF is the default for a missing key; an unknown name makes valueOf throw.
			return Playlist.RepeatMode.valueOf(value);
		}
		return null;
	}


	private void playTrackAt(int index) {
		// Indicate the selected position.
		if (playlist != null) {
			// The cursor moves even when no track is played below, so the row shows as selected.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// The item is read through the adapter; a null result means nothing is sent to the
		// service.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			// The list and its start options are set before the play intent, so the index refers
			// to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayFromStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.miritix.donwilliams.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Look the title view up again on the next update.
			trackTitleView = null;
			if (! serviceBound) {
				bindingStarted = true;
				// When not yet bound, the play intent doubles as the bind intent, and
				// updatePlaybackUi then runs from onServiceConnected.
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackUi();
			}
		}

	}


	/**
	 * Defines a class to handle general broadcast messages for the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore if not this playlist.
			boolean sameList = isPlayingCurrentPlaylist();
			// Broadcasts are dropped unless the service is playing this screen's list.
			if (! sameList) {
				return;
			}

			// Handle the play state change message.
			if ("com.miritix.donwilliams.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.miritix.donwilliams.extra.STATE");
				intent.getIntExtra("com.miritix.donwilliams.extra.PLAYER_TYPE", 0);

				// Find which state was entered and respond accordingly.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// valueOf throws for a missing or unknown state name.
				switch (state) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the time to 0:00.
					case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

					case Stopped:
					// The seek bar may have been cleared in onStop, so it is looked up again
					// before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is cleared unless it already shows the no_track text.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

					// Playing refreshes the whole control area, which also restarts the progress
					// updater.
					case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
						break;

					default:
						break;
				}

				// Invalidate the list so the rows refresh.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				// Every state change redraws the rows, since their look depends on the playback
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.miritix.donwilliams.broadcast.POSITION_CHANGED".equals(action)) {
				// Handle a seek event.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.miritix.donwilliams.extra.SEEK_POSITION", 0);

					// Seek broadcasts move the bar and the time text to the new position.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.miritix.donwilliams.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Change screen title display.
				String nowPlayingText = intent.getStringExtra("com.miritix.donwilliams.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that arrives after a stop, while the title shows
				// something other than no_track, is replaced with an empty string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Check if current state is STOPPED (in case the message was sent after the stop event).
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.miritix.donwilliams.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.miritix.donwilliams.broadcast.ERROR".equals(action)) {
				// Change status text to error message.
				String message = intent.getStringExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE");
				// Errors replace the title text; a null message is ignored.
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}


	/**
	 * Defines a class to handle messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Defines a class to handle messages from the ringtone setting service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.donwilliams.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.miritix.donwilliams.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	/**
	 * Defines a class to handle playlist events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Handle the messages we care about.
			if ("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new list to the service if it has none or plays the current one.
				boolean playIt = false;
				// Whether to hand the list to the service is decided against the old list, before
				// it is replaced below.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						playIt = true;
					}
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// Set the playlist.
				Playlist newList = Audio538307_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// Stored modes override whatever the loaded file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Attaching first lets the service keep its current track before the rows are
					// redrawn.
					attachPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					// Save new playlist to persistence file.
					savePlaylist();

					// The service gets the list again if it had none or was playing the old
					// version.
					if (playIt) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are refreshed, and a paused track of this list starts blinking.
					updatePlaybackUi();
					if (audioService != null) {
						boolean active = isPlayingCurrentPlaylist();
						if (active) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}

				return;
			}

			// If there was no playlist, then we simply expand the fixed playlist.
			if ("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved file, the list is built from the resource arrays instead.
				expandPlaylist();
				return;
			}

			if ("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new list to the service if it has none or plays the current one.
				boolean playIt = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						playIt = true;
					}
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// Set the playlist.
				Playlist newList = Audio538307_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Same handling as PLAYLIST_LOADED, but without savePlaylist, since the expand
					// request already asked the manager to save.
					attachPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (playIt) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the spinner started by expandPlaylist.
				hideRefreshAction();
				return;
			}

			if ("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status. Only ERROR_EXPANDING needs to stop the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
				return;
			}
		}
	}


	private void hideRefreshAction()
	{
		// Drops the spinner and the pending flag, so a later menu build does not restart it.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	private void showRefreshAction()
	{
		// Remember to start the progress once the menu item exists.
		boolean startProgress = false;
		// Before the menu exists there is no item to change, so the request is kept in
		// progressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
		} else {
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}


	private void restoreListScroll() {
		// Activity-scoped preferences, separate from the shared file that getPrefs uses.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// 0 is used when no index has been saved yet.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}


	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int index;

		// The first fully visible row is the one that comes back into view after a restart.
		index = layoutManager.findFirstCompletelyVisibleItemPosition();

		// NO_POSITION means no row is fully visible, so 0 is stored.
		if (index == RecyclerView.NO_POSITION) {
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			index = 0;
		}

		// Persist the index so the same items show after restart.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);

				if (playlist != null) {
					// Playback state and current track are saved alongside the scroll index; the
					// track may be -1 when nothing is selected.
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}


	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		// One Toast is reused, so a new message replaces the text in place rather than queueing
		// behind the last one.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}


	/** Returns whether the app may write system settings. */
	private boolean canWriteSettings() {
		// From Android M on, writing system settings needs a separate grant; earlier versions
		// allow it without asking.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	/** Returns whether external storage is mounted. */
	private static boolean isExternalStorageMounted() {
		// Sound files need mounted external storage, so other states show an error toast instead.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}


	/**
	 * Sets the track as ringtone (type 1), notification sound (type 2) or alarm sound (type 4).
	 */
	private void setSoundFromTrack(int index, int type) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			// An out-of-range index gives a null item, which shows the could-not-get-item toast.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				// If track is a live stream, show toast.
				if (item.streamInfo.isLive()) {
					// Live streams cannot become system sounds, whatever the type.
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (! isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					// The ringtone type also needs a phone radio. Live streams are rejected for
					// all types.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// Launch the ringtone setting service.
					Intent startIntent = new Intent(this, SetRingtoneService.class);
					// The service gets the item, the folder it is resolved in and the
					// RingtoneManager type.
					startIntent.putExtra("com.miritix.donwilliams.SetRingtoneService.AUDIO_ITEM", item);
					startIntent.putExtra("com.miritix.donwilliams.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					startIntent.putExtra("com.miritix.donwilliams.SetRingtoneService.RINGTONE_TYPE", type);
					startService(startIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


	private boolean isCellularPhone() {
		// Use Telephony Manager to check the phone type.
		boolean isCellular = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// does.
		if (manager == null) {
			isCellular = true;
		}
		else {
			int deviceType = manager.getPhoneType();
			isCellular = deviceType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isCellular;
	}


	private String getSoundTypeName(int type) {
		int resId;
		// Accepts only the three RingtoneManager types and throws IllegalArgumentException for
		// anything else.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		// Only the ringtone, notification and alarm types are valid.
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}


	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// Cleared right away so onSaveInstanceState does not save a request that has already
		// finished.
		trackInfoTask = null;
		trackInfoItem = null;

		// Use this handler to run actions on the main thread.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					// The dialog change is posted to the main thread, because a loader callback
					// may run elsewhere. The progress dialog is removed before the info dialog
					// opens.
					removeDialog(3);

					// Update the track info fields.
					if (stats != null && stats != ListenerStats.empty()) {
						String breakString = System.getProperty("line.separator");

						// Show the server name below the title.
						trackInfoTitle = stats.getServerName().length() > 0 ? item.title + breakString + breakString + stats.getServerName() : item.title;

						// Get stream statistics information.
						trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakString;
						// Each statistic is one line. For example, a title "Intro" with server
						// name "Station" gives "Intro", two line breaks, then "Station".
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + breakString;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + breakString;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + breakString;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						// Null and empty statistics show only the item's title, with no statistics
						// section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Only the title, the statistics and the description are filled; the other
					// sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info starts at the top of the scroll view.
					trackInfoScrollY = 0;

					// Show the dialog.
					showingTrackInfo = true;
					showDialog(2);

					// A stream whose server gave no statistics is not queried again.
					if (stats == null && item.streamInfo.isLive()) {
						// Only a live stream that gave null statistics is recorded; an empty
						// result is not.
						lastBadHtml = item.url;
					}
				}
			});
		}
	}


	private boolean isDifferentFromLastBad(String url) {
		// False for a null URL, which makes onPrepareDialog skip the query and show empty
		// statistics instead.
		return url != null && ! url.equals(lastBadHtml);
	}


	/**
	 * Checks the storage permission and then sets the sound.
	 * Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
	 */
	private void requestStorageAndSet(int type, int itemIndex) {
		// Stored before asking, because the answer arrives later in onRequestPermissionsResult.
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a reason should be shown, a confirm dialog asks first, and OK then
			// requests the permission using pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String question = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is the request code, so
								// onRequestPermissionsResult can map the answer back to the sound
								// type.
								ActivityCompat.requestPermissions(Audio538307.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								// Canceled or denied.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(question, onClick, onCancel);
				return;
			}

			// Just request the permission.
			String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// The type (1, 2 or 3) is the request code, matching the cases in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}

		switch (type) {
		// Already granted: request codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
		// TYPE_ALARM.
		case 1: setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
		case 2: setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
		// Request code 3 maps to the alarm type. getSoundTypeName throws for any other type.
		case 3: setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM); break;
		default: break;
		}
		// The request is done, so both pending values go back to -1.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	private void requestWriteSettingsAccess(int type, int itemIndex) {
		// Ask for permission to change the system settings.
		pendingRequestCode = type;
		// Kept until onActivityResult(50) sees whether access was granted.
		pendingItemIndex = itemIndex;
		String question = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Send the intent to the Write Settings system activity.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The settings screen is opened for this app's own package, through a
						// package URI.
						String packageUrl = "package:com.miritix.donwilliams";
						Uri uri = Uri.parse(packageUrl);
						intent.setData(uri);
						// Request code 50 is the one onActivityResult looks for.
						startActivityForResult(intent, 50);
						break;
					default:
						// Canceled or denied.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		// Suggest that they go to the settings to grant permission.
		showConfirmDialog(question, onClick, onCancel);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The track comes from pendingItemIndex. After a recreation it may be -1, and
		// setSoundFromTrack then shows the could-not-get-item toast.
		switch (requestCode) {
		case 1:
			// A denied or empty result sets nothing; the pending values are still cleared below.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// As in requestStorageAndSet, code 3 becomes the alarm type.
				setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			// Other is handled by default.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset after every result, including those handled by the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	private void showConfirmDialog(String question, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}


	private void setCurrentTimeText(String text) {
		// Looked up lazily, since the field may not be set yet.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private void setTrackTitleText(String text) {
		// Stored even when the title view is missing, so later checks and the saved state still
		// see it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	private void stopBlink() {
		// Acts only once the time view has been found; the view is left visible after the blink
		// stops.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void updatePlayPauseButtons(boolean active) {
		// Play shows unless the state is active and the service plays this list; then pause shows
		// instead.
		boolean playVisible = ! active || ! isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}


	private void updatePlaybackUi() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are enabled only while the service plays this list; otherwise everything
			// resets to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress values are positions in
					// ms.
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when none is shown or it still reads no_track,
					// so a newer text from broadcasts is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getCurrentTitle());
					}

					// -1 means no position yet, so 0 is shown.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code calls this too but is
						// ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without an active list, the controls are disabled and the rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's list is the same playlist as this one.
		if (audioService == null || playlist == null) {
			return false;
		} else {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}
}
