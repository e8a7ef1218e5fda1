/*
 * Runs each main job of the app end to end through its UI: the start-up state and permission
 * requests, the address list, the settings list and its editors, licence registration, the log
 * viewer, a live connection, file transfer, headset audio, the camera controls, and settings
 * surviving a restart. Each test starts from AppTestBase's fresh activity and acts through clicks,
 * list rows and dialogs. It then checks both the screen and what reached StcCore.current or the
 * stored settings file, and uses waitFor wherever a result comes from a background thread.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.co.zensavia.stc.sdk.StcCameraActivity;
import jp.co.zensavia.stubs.StcCore;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job of the app, driven through MainActivity as a user would.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheIdleMainScreen() {
        assertEquals(activity.getString(R.string.label_noselect), text(R.id.txt_addr));
        assertEquals("- kbps", text(R.id.text_br));
        assertEquals("- fps", text(R.id.text_fr));
        assertEquals("0:00:00", text(R.id.text_time));
        // The file count stays hidden at start, because the transfer list is emptied before each
        // test.
        assertFalse(view(R.id.txt_file_cnt).isShown());
    }

    @Test
    public void startAsksAgainForWhatIsMissingUntilAllIsGranted() {
        // The default start already ran with all permissions, so it is stopped and a new activity
        // is built directly with two permissions denied.
        stopApp();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                asked.requestedPermissions);

        app.grantPermissions(Manifest.permission.CAMERA);
        // Reports CAMERA granted and RECORD_AUDIO denied; the activity must then ask again for
        // RECORD_AUDIO alone.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With everything granted no new request is made, so the last request is still the same
        // object.
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void addAddress() throws Exception {
        click(R.id.btn_addr);
        click(R.id.btn_add_addr);
        // The first new address is given the default name Address_0.
        assertEquals("Address_0", text(R.id.edt_addr_name_value));
        // Save stays disabled until an address has been typed.
        assertFalse(view(R.id.btn_save).isEnabled());
        ((EditText)view(R.id.edt_addr_address_value)).setText("view1.example");
        assertTrue(view(R.id.btn_save).isEnabled());
        click(R.id.btn_save);

        assertNull(top());
        assertEquals("view1.example", text(R.id.txt_addr));
        JSONArray stored = storedSetting().getJSONArray("view_addr");
        assertEquals("Address_0", stored.getJSONObject(0).getString("name"));
        assertEquals("view1.example", stored.getJSONObject(0).getString("addr"));
        assertTrue(stored.getJSONObject(0).getBoolean("selected"));
        // The connection count is stored as the string "1", not as a number.
        assertEquals("1", storedSetting().getString("connection_last_count"));
    }

    @Test
    public void addressDetailSelectsEditsAndDeletes() throws Exception {
        activity.mSetting.addAddress("A", "a.example", true);
        activity.mSetting.addAddress("B", "b.example", false);
        click(R.id.btn_addr);
        // Each row reads name[address], in the order the addresses were added.
        assertEquals(Arrays.asList("A[a.example]", "B[b.example]"), rows());
        clickRow(1);
        assertEquals("b.example", text(R.id.edt_addr_address_value));
        click(R.id.btn_addr_select);
        assertNull(top());
        assertEquals("b.example", text(R.id.txt_addr));
        JSONArray stored = storedSetting().getJSONArray("view_addr");
        // Selecting B clears the selected flag on A, so exactly one address stays selected.
        assertFalse(stored.getJSONObject(0).getBoolean("selected"));
        assertTrue(stored.getJSONObject(1).getBoolean("selected"));

        click(R.id.btn_addr);
        clickRow(1);
        click(R.id.btn_save);
        // Saving without changes keeps the editor open, with the button text unchanged.
        assertEquals(activity.getString(R.string.btn_save), text(R.id.btn_save));
        ((EditText)view(R.id.edt_addr_name_value)).setText("B2");
        ((EditText)view(R.id.edt_addr_address_value)).setText("b2.example");
        click(R.id.btn_save);
        assertEquals("B2", text(R.id.edt_addr_name_value));
        assertEquals("b2.example", text(R.id.edt_addr_address_value));

        click(R.id.btn_addr_delete);
        // Deleting asks first; confirming removes B, closes the popup and leaves A shown on the
        // main screen.
        assertEquals(activity.getString(R.string.msg_remove_addr), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(top());
        stored = storedSetting().getJSONArray("view_addr");
        assertEquals(1, stored.length());
        assertEquals("A", stored.getJSONObject(0).getString("name"));
        assertEquals("a.example", text(R.id.txt_addr));
    }

    @Test
    public void configListsTheSevenSettings() {
        click(R.id.btn_config);
        // Items with empty values show only their label, because the row helper skips empty texts.
        assertEquals(Arrays.asList("Camera password", "Camera name", "Channel | 0", "License",
                "Video standard | NTSC", "Resolution | 1080i", "Log"), rows());
        RecyclerView list = view(R.id.list);
        for (int i = 0; i < 7; i++) {
            // Only the fourth row, License, shows the lock icon.
            assertEquals(i == 3, list.getChildAt(i).findViewById(R.id.img_lock).isShown());
        }
    }

    @Test
    public void textSettingIsSavedAndGivenToTheCoreOnClose() throws Exception {
        click(R.id.btn_config);
        clickRow(1);
        assertEquals("Camera name", text(R.id.txt_setting_title));
        EditText value = view(R.id.edt_item_value);
        value.setText("0123456789abcdef");
        // A 16-character name leaves save disabled, while the shorter "cam1" enables it.
        assertFalse(view(R.id.btn_save).isEnabled());
        value.setText("cam1");
        click(R.id.btn_save);

        assertEquals("Camera name | cam1", rows().get(1));
        // Saving only updates the list; the core receives the value when the settings list is
        // closed.
        assertEquals("", StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_CAM_NAME));
        click(R.id.btn_back);
        assertEquals("cam1", StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_CAM_NAME));
        assertEquals("cam1", storedSetting().getString("cam_name"));
    }

    @Test
    public void switchSettingPreselectsTheStoredLabelAndSavesTheOther() throws Exception {
        click(R.id.btn_config);
        clickRow(4);
        // The first radio button carries the stored label NTSC and starts checked.
        assertEquals("NTSC", text(R.id.rd_select1));
        assertTrue(((RadioButton)view(R.id.rd_select1)).isChecked());
        click(R.id.rd_select2);
        click(R.id.btn_save);

        assertEquals("Video standard | PAL", rows().get(4));
        click(R.id.btn_back);
        assertEquals("PAL", storedSetting().getString("video_standard"));
        // The screen and the file store the label PAL, while the core receives its index, "1".
        assertEquals("1", StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_VIDEO_STANDARD));
    }

    @Test
    public void licenceKeyIsSentAndTheRefusalShown() throws Exception {
        click(R.id.btn_config);
        clickRow(3);
        // Registering with an empty key shows the product key error instead of sending.
        click(R.id.btn_regist);
        assertEquals(activity.getString(R.string.msg_productkey_err), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);

        ((EditText)view(R.id.edt_key)).setText("KEY-0001");
        // performClick without idle, so the disabled state during the pending registration can
        // still be checked.
        view(R.id.btn_regist).performClick();
        assertFalse(view(R.id.btn_regist).isEnabled());
        assertFalse(view(R.id.btn_back).isEnabled());
        assertEquals("KEY-0001", StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_PRODUCT_KEY));
        // The refusal arrives from a background thread, hence waitFor.
        waitFor(() -> activity.getString(R.string.msg_auth_reject).equals(dialogMessage()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(view(R.id.btn_regist).isEnabled());
        assertTrue(view(R.id.btn_back).isEnabled());
        assertFalse(activity.mSetting.mHasLicense);
        // After a refusal there is no licence and the token is empty.
        assertEquals("", activity.mSetting.getToken());
    }

    @Test
    public void backKeyClosesTheTopPopupUnlessARegistrationLocksIt() throws Exception {
        click(R.id.btn_config);
        clickRow(3);
        ((EditText)view(R.id.edt_key)).setText("KEY-0001");
        view(R.id.btn_regist).performClick();
        // While a registration is pending, back is ignored and the licence screen stays on top.
        pressBack();
        assertTrue(top() instanceof LicenseFragment);

        waitFor(() -> activity.getString(R.string.msg_auth_reject).equals(dialogMessage()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        pressBack();
        // Each back press after that closes one popup: first the licence screen, then the settings
        // list.
        assertTrue(top() instanceof SettingItemFragment);
        pressBack();
        assertNull(top());
    }

    /** the back key as the system sends it: down, then up */
    private void pressBack() {
        // The key is sent as the system sends it, down then up, followed by idle so the fragment
        // pop completes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void logListShowsTheNewestFirstAndOpensItsLines() throws Exception {
        // Named with a date earlier than the log the app writes for this run, so the app's own log
        // sorts first.
        File older = new File(activity.mLogDir, "20000101_000000.log");
        Files.write(older.toPath(), "00:00:00.000 older\n".getBytes());
        click(R.id.btn_config);
        clickRow(6);
        List<String> files = rows();
        assertEquals(2, files.size());
        // Newest first: this run's log name sorts after the older file's name.
        assertTrue(files.get(0).compareTo(older.getName()) > 0);
        assertEquals(older.getName(), files.get(1));

        clickRow(0);
        waitFor(() -> !rows().isEmpty());
        // The first line of this run's log is the resume status message.
        assertTrue(rows().get(0).endsWith(" STC Application Stataus Changed: Resume"));
    }

    @Test
    public void liveAsksConnectsCountsAndDisconnects() throws Exception {
        click(R.id.btn_live);
        // With no address saved, live only shows msg_noaddr.
        assertEquals(activity.getString(R.string.msg_noaddr), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);

        activity.mSetting.addAddress("A", "a.example", true);
        click(R.id.btn_live);
        // Without a licence, going live first asks for confirmation with msg_trial.
        assertEquals(activity.getString(R.string.msg_trial), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> view(R.id.btn_live).isSelected());
        assertEquals(1.0f, view(R.id.img_rec).getAlpha(), 0);
        assertFalse(view(R.id.btn_addr).isEnabled());
        // While live, the address, settings and file buttons are disabled.
        assertFalse(view(R.id.btn_config).isEnabled());
        assertFalse(view(R.id.btn_file).isEnabled());
        assertEquals("0 kbps", text(R.id.text_br));
        // The running timer uses two-digit hours, unlike the "0:00:00" shown when idle.
        waitFor(() -> text(R.id.text_time).equals("00:00:01"));

        click(R.id.btn_live);
        assertEquals(activity.getString(R.string.msg_disconnect), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !view(R.id.btn_live).isSelected());
        assertEquals(0f, view(R.id.img_rec).getAlpha(), 0);
        assertTrue(view(R.id.btn_addr).isEnabled());
        assertEquals("- kbps", text(R.id.text_br));
    }

    @Test
    public void fileTransferBehindTheLicenceCheck() throws Exception {
        click(R.id.btn_file);
        // Without a licence, the file button only shows msg_nolicense.
        assertEquals(activity.getString(R.string.msg_nolicense), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);

        activity.mSetting.mHasLicense = true;
        click(R.id.btn_file);
        // The file menu opened from the main screen has five entries; the one from btn_add_file
        // has four.
        assertEquals(5, shadowOf(dialog()).getItems().length);
        takePhoto("first");
        // File names follow STCCaptuer plus the date and time digits, and the row adds the comment
        // after " | ".
        assertTrue(rows().get(0).matches("STCCaptuer\\d{8}_\\d{6}\\.jpg \\| first"));
        clickRow(0);
        // Tapping a file row asks whether to remove it; confirming empties the list.
        assertEquals(activity.getString(R.string.msg_remove_file), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());

        click(R.id.btn_add_file);
        assertEquals(4, shadowOf(dialog()).getItems().length);
        takePhoto("second");
        // The photo's path is kept to check that a cancelled pick does not remove it.
        File photo = new File(TransferContent.getItemIndex(0).value);
        pickPhoto(Activity.RESULT_CANCELED, null);
        assertTrue(photo.exists());
        pickPhoto(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // An OK result from the gallery leaves no dialog open.
        assertFalse(dialog().isShowing());
        click(R.id.btn_back);
        // Leaving the file screen asks msg_backlive, and the main screen then shows a count of 1.
        assertEquals(activity.getString(R.string.msg_backlive), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", text(R.id.txt_file_cnt));

        activity.mSetting.addAddress("A", "a.example", true);
        click(R.id.btn_file);
        // With an address set, the fifth entry sends the files, and the list empties as they go.
        shadowOf(dialog()).clickOnItem(4);
        waitFor(() -> TransferContent.getItemCount() == 0);
        assertTrue(rows().isEmpty());
        // The core receives each file's XML with the comment the user typed.
        assertTrue(StcCore.current.fileXml.get(0).contains("<Comment>second</Comment>"));
        // After the transfer the app stops its STC connection, which finishes in the background.
        waitFor(() -> activity.isStcStopped());
    }

    /** picks "Take a photo", lets the camera app write it, then types the comment */
    private void takePhoto(String comment) throws Exception {
        shadowOf(dialog()).clickOnItem(1);
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app's output file is created in the external cache directory, named after the
        // last segment of the EXTRA_OUTPUT URI.
        jpeg(new File(activity.getExternalCacheDir(), output.getLastPathSegment()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        ((EditText)shadowOf(dialog()).getView()).setText(comment);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** picks "Pick a photo" and has the gallery answer */
    private void pickPhoto(int result, Intent data) {
        click(R.id.btn_add_file);
        shadowOf(dialog()).clickOnItem(3);
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
        idle();
    }

    @Test
    public void headsetScoStartsVoiceRecognitionUntilTheHeadsetGoes() {
        // Stopped first, so that the audio and headset are set up before the next start reads
        // them.
        stopApp();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // The headset proxy, with the device already connected, is registered before start so the
        // activity finds it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        start();
        // With a connected headset and SCO available, start puts audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        // Once SCO audio reports connected, the headset's audio link to the device is up.
        assertTrue(headset.isAudioConnected(device));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        // When the device disconnects, audio goes back to normal mode.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void cameraControlsToggleLockAndZoom() {
        // Backlight starts selected, while flash and focus start unselected.
        assertTrue(view(R.id.btn_backlight).isSelected());
        click(R.id.btn_backlight);
        assertFalse(view(R.id.btn_backlight).isSelected());
        click(R.id.btn_flash);
        assertTrue(view(R.id.btn_flash).isSelected());
        click(R.id.btn_focus);
        assertTrue(view(R.id.btn_focus).isSelected());

        int[] controls = {R.id.btn_live, R.id.btn_inout, R.id.btn_config, R.id.btn_addr, R.id.btn_file,
                R.id.btn_backlight, R.id.btn_flash, R.id.btn_focus, R.id.seekbar_zoom};
        // A tap on lock disables every listed control, and only a long press unlocks them.
        click(R.id.btn_lock);
        assertTrue(view(R.id.btn_lock).isSelected());
        for (int id : controls) {
            assertFalse(view(id).isEnabled());
        }
        view(R.id.btn_lock).performLongClick();
        idle();
        assertFalse(view(R.id.btn_lock).isSelected());
        for (int id : controls) {
            assertTrue(view(id).isEnabled());
        }

        SeekBar zoom = view(R.id.seekbar_zoom);
        long now = SystemClock.uptimeMillis();
        // Taps the middle of the bar, 1 px from its top.
        float x = zoom.getWidth() / 2f;
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
        assertTrue(zoom.getProgress() > 0);
        // The toast shows the zoom factor (progress + 100) / 100 with two decimals, e.g. progress
        // 150 gives "x2.50".
        assertEquals(String.format("x%.02f", (zoom.getProgress() + 100) / 100.0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondStartReadsBackWhatTheFirstSaved() throws Exception {
        activity.mSetting.addAddress("Home", "home.example", true);
        activity.mSetting.setSettingString("cam_name", "cam1");
        // Saved explicitly, so the next start reads these values back from the file.
        activity.mSetting.saveSetting();
        stopApp();

        // start() alone, not startApp(), so the transfer list is left as it was.
        start();
        assertEquals("home.example", text(R.id.txt_addr));
        assertEquals("cam1", StcCore.current.settings.get(StcCameraActivity.STC_CONFIG_CAM_NAME));
        click(R.id.btn_config);
        assertEquals("Camera name | cam1", rows().get(1));
    }
}
