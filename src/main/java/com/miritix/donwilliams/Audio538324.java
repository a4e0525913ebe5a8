/*
 * Lists this screen's tracks, plays a tapped one through the bound AudioService and shows a
 * track's info in a dialog. onCreate asks Audio538324_PlaylistManager to load the saved list; if
 * none is saved, the receiver has the manager expand one from resource arrays. The info lookup
 * runs as a background task chosen by track kind, with progress dialog 3 up meanwhile; its
 * listener or a posted Runnable fills the shared info fields and shows dialog 2. The info fields
 * and showingTrackInfo survive recreation through the saved instance state.
 */
package com.miritix.donwilliams;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Activity that lists its own tracks, plays a tapped one through AudioService and shows a
 * track's info.
 *
 * Derived from AndromoActivity.
 */
public class Audio538324 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Private file that the list is loaded from in onCreate and saved to after expanding.
	 */
	private static final String PLAYLIST_FILE = "Audio538324_playlist.json";
	private static final String EXTRA_PREFIX = "com.miritix.donwilliams.PlaylistManager.extra.";

	/**
	 * Posts the failure and the no-tags results so they run on the main thread after
	 * lookUpTrackInfo has returned.
	 */
	private final Handler mainHandler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private RecyclerView trackList;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * The running lookup, kept so onCancel and onDestroy can cancel it; cleared once a result
	 * arrives.
	 */
	private TrackInfoLoader trackInfoTask;
	/**
	 * Dialog 2's content view; null until dialog 2 is first created, so filling it before then
	 * does nothing.
	 */
	private View trackInfoView;

	/** The message of a failed lookup; set by StreamStatsListener. */
	String trackInfoError;
	/**
	 * The six info fields below hold the dialog's content and are saved as one array in this
	 * order.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	boolean showingTrackInfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio538324_activity_title);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));
		trackList.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio538307));

		// Indices 0 to 5 must match the array order written in onSaveInstanceState.
		if (savedInstanceState != null) {
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			infoTitle = info[0];
			infoArtist = info[1];
			infoAlbum = info[2];
			infoYear = info[3];
			infoComment = info[4];
			infoUrl = info[5];
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		}

		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no saved list.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		playlistReceiver = new PlaylistManagerReceiver();
		IntentFilter filter = new IntentFilter();
		// Each action becomes prefix + "broadcast." + name, so the receiver can tell them apart by
		// suffix.
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
			filter.addAction(Audio538324_PlaylistManager.getActionPrefix() + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(playlistReceiver, filter);
		// The answer arrives as one of the broadcasts above and is handled by
		// PlaylistManagerReceiver.
		startService(Audio538324_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		bindService(new Intent(this, AudioService.class), playerConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		// Stops a lookup still running so it does not report to a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		localBroadcastManager.unregisterReceiver(playlistReceiver);
		unbindService(playerConnection);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArray("TrackInfo", new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl});
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onItemClick(int position)
	{
		// A tap before the service is bound or the list has arrived, or on a track that cannot be
		// played, does nothing.
		if (audioService != null && playlist != null && playlist.isPlayable(position)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayFromStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			// The tapped position tells the service which track of the list to play.
			playIntent.putExtra("com.miritix.donwilliams.extra.TRACK_INDEX", position);
			startService(playIntent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			// Group 6 marks this screen's entry, and the item id carries the track position that
			// onContextItemSelected reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Items of other groups, or a position with no track, go to the default handling.
		if (menuItem.getGroupId() != 6 || playlist == null || playlist.getItem(menuItem.getItemId()) == null) {
			return super.onContextItemSelected(menuItem);
		}
		lookUpTrackInfo(playlist.getItem(menuItem.getItemId()));
		return true;
	}

	/**
	 * Shows dialog 3 while the track's info is looked up: a live stream asks its server, a file
	 * has its tags read. Dialog 2 follows with the result.
	 */
	private void lookUpTrackInfo(final AudioItem item)
	{
		trackInfoError = null;
		showDialog(3);
		// Three cases: a live stream is asked for its server statistics, an asset is opened from
		// the list's folder, and any other track is read by its URL.
		if (item.streamInfo.isLive()) {
			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new StreamStatsListener(this, item)) {
				@Override
				protected void onPostExecute(ListenerStats stats) {
					super.onPostExecute(stats);
					// A null result with a recorded message means the server failed; the failure
					// toast is posted to the main thread.
					if (stats == null && trackInfoError != null) {
						mainHandler.post(new ShowLookupFailed(Audio538324.this));
					}
				}
			};
			trackInfoTask = remoteTask;
			remoteTask.execute(item.url);
		} else if (item.isAsset()) {
			try {
				// The asset path joins the list's folder and the track URL, for example folder
				// "audio" and URL "a.mp3" give "audio/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new TrackTagsListener(this, item));
				trackInfoTask = assetTask;
				assetTask.execute(fd);
			} catch (IOException ex) {
				// No lookup can run: the info is shown without tags.
				mainHandler.post(new ShowInfoWithoutTags(this, item));
			}
		} else {
			LocalTrackInfoTask localTask = new LocalTrackInfoTask(new TrackTagsListener(this, item));
			trackInfoTask = localTask;
			localTask.execute(item.url);
		}
	}

	/**
	 * Shows the info of a live stream with its server's statistics.
	 */
	static void showStreamInfo(Audio538324 activity, AudioItem item, ListenerStats stats)
	{
		activity.removeDialog(3);
		endTrackInfoTask(activity);
		String name = stats.getServerName();
		// The server name goes under the title after a blank line, so "Radio" with server "Main"
		// gives "Radio\n\nMain"; an empty name leaves the title alone.
		activity.infoTitle = name.length() > 0 ? item.title + "\n\n" + name : item.title;
		// Blank artist, album and year make setField hide those rows.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		// Five lines: online or offline status, current and unique listeners, peak, maximum and
		// bitrate.
		activity.infoComment = activity.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ "\n" + activity.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
				+ "\n" + activity.getString(R.string.metadata_peak_listeners, stats.peakListeners)
				+ "\n" + activity.getString(R.string.metadata_max_listeners, stats.maxListeners)
				+ "\n" + activity.getString(R.string.metadata_bitrate, stats.bitrate);
		activity.infoUrl = item.url;
		fillTrackInfoView(activity);
		// The helpers are static and take the activity so the static nested listener classes can
		// call them.
		activity.showingTrackInfo = true;
		scrollTrackInfoToTop(activity);
		activity.showDialog(2);
	}

	/**
	 * Puts the info fields into dialog 2's view, hiding the empty ones.
	 */
	static void fillTrackInfoView(Audio538324 activity)
	{
		View view = activity.trackInfoView;
		// onPrepareDialog calls this again each time dialog 2 is shown, so fields set before the
		// view existed still appear.
		if (view != null) {
			((TextView) view.findViewById(R.id.title_text)).setText(activity.infoTitle);
			setField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
			setField(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
			setField(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.infoYear);
			setField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoComment);
			setField(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.infoUrl);
		}
	}

	/**
	 * Ends the lookup, which has delivered its result.
	 */
	static void endTrackInfoTask(Audio538324 activity)
	{
		// Clearing the reference keeps a later cancel in onCancel from touching a finished task.
		activity.trackInfoTask = null;
	}

	/**
	 * Scrolls dialog 2 back to its top for the next track.
	 */
	static void scrollTrackInfoToTop(Audio538324 activity)
	{
		if (activity.trackInfoView != null) {
			activity.trackInfoView.scrollTo(0, 0);
		}
	}

	private static void setField(View view, int headingId, int lineId, int textId, String value)
	{
		// A null or empty value hides the heading, the divider line and the text together.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) view.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		if (dialogId == 2) {
			// The inflated view is kept so the result paths can fill and scroll it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, this)
					.setOnCancelListener(this).create();
		}
		if (dialogId == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(this);
			return progress;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			fillTrackInfoView(this);
		}
	}

	/** OK on dialog 2. */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Both OK and cancel clear showingTrackInfo, which is saved with the instance state.
		showingTrackInfo = false;
	}

	/** Cancelling dialog 2 closes it; cancelling dialog 3 stops the lookup. */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		showingTrackInfo = false;
		// A task still set means the lookup has not delivered, so it is stopped and dialog 3
		// removed, which also discards it so the next lookup builds a new one.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			removeDialog(3);
		}
	}

	/**
	 * Builds an empty list with this screen's key and has the manager fill it from the track
	 * arrays and save it.
	 */
	private void expandPlaylist()
	{
		// The empty list is set as loaded before the expand request, under this screen's key and
		// class name.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio538324/playlist_0";
		builder.ownerName = getClass().getName();
		Audio538324_PlaylistManager.setLoadedPlaylist(builder.build());

		Intent expandIntent = new Intent(Audio538324_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio538324_PlaylistManager.class);
		expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio538324_track_files);
		expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio538324_track_titles);
		expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio538324_track_descriptions);
		expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio538324_track_types);
		// The file name and the save flag make the manager write the expanded list to the same
		// file onCreate loads, so later launches skip expanding.
		expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	/**
	 * Shows the list that the manager loaded or expanded, or has it expanded when none was saved.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED take the else branch and show the
			// manager's loaded list.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				playlist = Audio538324_PlaylistManager.getLoadedPlaylist();
				((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose reference yields the
			// AudioService; it stays null until this runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	/** Shows a live stream's info with its server's statistics, or keeps why there are none. */
	static final class StreamStatsListener implements RemoteTrackInfoTask.Listener {
		final Audio538324 activity;
		final AudioItem item;

		StreamStatsListener(Audio538324 audio, AudioItem audioItem) {
			this.activity = audio;
			this.item = audioItem;
		}

		@Override
		public final void onResult(ListenerStats listenerStats) {
			Audio538324.showStreamInfo(this.activity, this.item, listenerStats);
		}

		@Override
		public final void onError(String message, int code) {
			// Only a server that gave no answer or a bad one records the message. Any other code
			// is ignored.
			if (code == RemoteTrackInfoTask.ERROR_BAD_ANSWER || code == RemoteTrackInfoTask.ERROR_NO_ANSWER) {
				// The message is read back in the remote task's onPostExecute to decide whether to
				// post the failure toast.
				this.activity.trackInfoError = message;
			}
		}
	}

	/** Shows a file's info with the tags that were read from it. */
	static final class TrackTagsListener implements TrackInfoListener {
		final Audio538324 activity;
		final AudioItem item;

		TrackTagsListener(Audio538324 audio, AudioItem audioItem) {
			this.activity = audio;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			Audio538324.endTrackInfoTask(this.activity);
			this.activity.infoTitle = this.item.title;
			// A null result still shows the dialog, with artist, album and year blank.
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoYear = trackInfo.year;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoYear = "";
			}
			// Files have no comment line; the URL fills the description row.
			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.url;
			Audio538324.fillTrackInfoView(this.activity);
			this.activity.showingTrackInfo = true;
			Audio538324.scrollTrackInfoToTop(this.activity);
			this.activity.showDialog(2);
		}
	}

	/** Shows a file's info when its tags can't be read. */
	static final class ShowInfoWithoutTags implements Runnable {
		final Audio538324 activity;
		final AudioItem item;

		ShowInfoWithoutTags(Audio538324 audio, AudioItem audioItem) {
			this.activity = audio;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// Runs when the asset cannot be opened: same dialog as a file whose tags were not
			// found.
			this.activity.removeDialog(3);
			Audio538324.endTrackInfoTask(this.activity);
			Audio538324.scrollTrackInfoToTop(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.url;
			Audio538324.fillTrackInfoView(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}

	/** Tells that a live stream's info could not be had. */
	static final class ShowLookupFailed implements Runnable {
		final Audio538324 activity;

		ShowLookupFailed(Audio538324 audio) {
			this.activity = audio;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// Removes dialog 3 and shows the message for a long time.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
