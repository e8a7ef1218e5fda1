/*
 * Gives each app test a fresh MainActivity under Robolectric, plus helpers to read and drive
 * whichever screen is on top. Before each test the static transfer list is emptied and the
 * activity is started through Launcher; after it, the activity is paused, stopped and destroyed.
 * The helpers look up views in the top popup fragment or else in the main screen, run the main
 * looper so that posted work and animations finish, poll for the results of background threads,
 * read the latest alert dialog, and parse the settings file the app writes to external storage.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.zensavia.stubs.Launcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts MainActivity as the launcher does and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() {
        // TransferContent's static lists outlive a single test, so they are emptied before each
        // start.
        TransferContent.ITEMS.clear();
        TransferContent.ITEM_MAP.clear();
        start();
    }

    @After
    public void stopApp() {
        // Runs the activity through its ending lifecycle, which a test can also call early before
        // starting a new activity.
        controller.pause().stop().destroy();
    }

    void start() {
        controller = Launcher.start();
        activity = controller.get();
    }

    /** runs what is due on the main thread, animations included */
    void idle() {
        // Moves the main looper's clock 500 ms ahead and runs everything that falls due, so
        // animations of up to that length complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** idles the main thread until the condition holds, for background threads' work */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times, sleeping 50 ms of real time and then idling each time, about 10 s
        // in all; the final assertTrue fails the test if the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** the top popup, null with none */
    Fragment top() {
        // Popups are placed in the activity_main container, so the fragment found there is the one
        // on top.
        return activity.getFragmentManager().findFragmentById(R.id.activity_main);
    }

    /** the top popup's view, or the main screen with none */
    View screen() {
        Fragment top = top();
        return (top != null) ? top.getView() : activity.findViewById(R.id.activity_main);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // An unchecked cast; asking for the wrong view type fails with ClassCastException where
        // the result is used.
        return (T)screen().findViewById(id);
    }

    String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** the texts of each row of the top popup's list, joined by " | " */
    List<String> rows() {
        RecyclerView list = view(R.id.list);
        List<String> rows = new ArrayList<>();
        // Only rows that are laid out count as children, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    void clickRow(int position) {
        RecyclerView list = view(R.id.list);
        // position is an index among the visible children, which equals the adapter position only
        // while the list is scrolled to its top.
        list.getChildAt(position).performClick();
        idle();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView)view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        // Walks child views depth first and skips empty texts, so a row holding "Channel" and "0"
        // gives "Channel | 0", while a row whose value is empty gives just its label.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            String text = texts(((ViewGroup)view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(" | ", texts);
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String dialogMessage() {
        AlertDialog dialog = dialog();
        // Null when no dialog has been shown or the latest one is no longer showing.
        return (dialog != null && dialog.isShowing()) ? shadowOf(dialog).getMessage().toString() : null;
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** a small JPEG written as the camera app would */
    static File jpeg(File file) throws Exception {
        // An all-black 8 by 8 RGB image, enough for a valid JPEG file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    JSONObject storedSetting() throws Exception {
        // The settings file the app keeps under external storage, parsed as JSON.
        File conf = new File(Environment.getExternalStorageDirectory(), "AMLCONF/stcconf.dat");
        return new JSONObject(new String(Files.readAllBytes(conf.toPath())));
    }
}
