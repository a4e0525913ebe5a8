/*
 * Tests choosing a context item on a row to set its file as the ringtone, notification or alarm
 * sound. Context groups 1, 2 and 3 map to those types. For each, the file is expected in the
 * public folder of that type, a row in the media provider, and the new URI as the default of that
 * type. setUp installs MediaStoreProvider under the media authority, mounts storage, grants the
 * storage permission and saves a two-row list before opening the screen. Each test therefore
 * starts with everything allowed and takes away only what it checks.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from Audio538307's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the actions broadcast by the service that sets the sound.
     */
    private static final String PREFIX = "com.miritix.donwilliams.SetRingtoneService.";

    /** The device's MediaStore: it keeps what is inserted and tells the type of its rows. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test can read what the screen inserted; because it outlives each test
         * instance, setUp clears it.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The path ends in the row count after the insert, so the first insert gives .../1 and
            // the second .../2; the tests read these numbers back from the default URIs.
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same WAV type.
            return "audio/x-wav";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes and updates affect no rows, and queries return no cursor.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Application app;
    private Audio538307 activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.rows.clear();
        // Registered under media, the authority the platform's MediaStore uses, so the screen's
        // inserts land in rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 is the local WAV file track1.wav, and row 1 is a stream URL.
        Device.savePlaylist("Audio538307_playlist.json", "Audio538307/playlist_0",
                "Country Road", "track1.wav", "audio", "", "Radio", "http://127.0.0.1:9/stream", "stream", "");
        activity = Audio538307Test.open().get();
    }

    private void choose(int group) {
        // Always acts on row 0, the local file.
        activity.onContextItemSelected(Device.contextItem(activity, 0, group));
        Device.run();
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultOfItsType() {
        List<Intent> set = Device.record(PREFIX + "RINGTONE_SET");
        // Context group i + 1 sets type i; since rows counts inserts, the i-th choice gets a URI
        // whose last segment is i + 1.
        int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            choose(groupsAndTypes[i][0]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, groupsAndTypes[i][1]);
            assertEquals(String.valueOf(i + 1), uri.getLastPathSegment());
            ContentValues row = MediaStoreProvider.rows.get(i);
            assertEquals("Country Road", row.getAsString("title"));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav").exists());
        }
        // Each inserted row marks its own type as true.
        assertEquals(true, MediaStoreProvider.rows.get(0).getAsBoolean("is_ringtone"));
        assertEquals(true, MediaStoreProvider.rows.get(1).getAsBoolean("is_notification"));
        assertEquals(true, MediaStoreProvider.rows.get(2).getAsBoolean("is_alarm"));
        assertEquals(3, set.size());
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenComesFirst() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes the screen ask for confirmation before it opens
        // the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        choose(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Request code 50 is what ties the settings result back to the pending choice.
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // When the result returns with access now allowed, the notification sound is set; it is
        // this test's first insert, so its URI ends in 1.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        Device.run();
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());

        // Declining leaves nothing pending: access granted later sets nothing.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.run();
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result arrives with the same code 50, yet no alarm URI is set, because declining
        // dropped the choice.
        activity.onActivityResult(50, 0, null);
        Device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theStoragePermissionIsAskedForAndADenialSetsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request code equals the context group: 1 for the ringtone here and 3 for
        // the alarm below.
        assertEquals(1, request.requestCode);
        // Denying the permission leaves the provider without rows.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Device.run();
        assertTrue(MediaStoreProvider.rows.isEmpty());

        // With the rationale shown, the question comes before the request. A screen has one
        // request open at a time, and the first was answered outside the device: use a new screen.
        activity = Audio538307Test.open().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(3);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((android.widget.TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.run();
        assertEquals(1, MediaStoreProvider.rows.size());
        assertEquals(true, MediaStoreProvider.rows.get(0).getAsBoolean("is_alarm"));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() {
        // Row 1 is the stream; group 2, the notification sound, is refused with a toast that names
        // the type.
        activity.onContextItemSelected(Device.contextItem(activity, 1, 2));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm choice is refused with a toast that names the type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A ringtone asked for before the phone radio went away is refused when the permission comes.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1);
        // Without a phone radio, row 0 no longer offers the ringtone item.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Device.contextItem(activity, 0, 1));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Device.run();
        // The ringtone choice made earlier is checked again when the permission arrives and is
        // refused with the Wi-Fi message.
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(MediaStoreProvider.rows.isEmpty());
    }
}
