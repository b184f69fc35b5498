/*
 * Shared Robolectric base for the app's tests. Before each test it mounts external storage, clears
 * the Bluetooth manager and the visibility flag that Drankkaarten keeps as statics, points the
 * backup folder at the shadow storage and stores the default password. Helpers then start
 * activities, click views, answer the latest AlertDialog and walk a view tree to find views or
 * read their texts. Each helper that acts on the UI idles the main looper afterwards, so that
 * posted work and new dialogs exist before the next assertion.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * What every test shares: the device's part (mounted storage, fresh app statics) and the user's
 * part (clicking, answering dialogs, reading what a screen shows).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Stored as "default_pas" before each test; tests pass it to Confirm to get past password
     * dialogs, and any other text acts as a wrong password.
     */
    static final String PAS = "geheim";

    /**
     * Statics live as long as the JVM, so a manager or flag left by an earlier test would
     * otherwise carry over into this one.
     */
    @Before
    public void Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Drankkaarten.bluetooth_manager = null;
        Drankkaarten.some_activity_is_visible = false;
        // Tests build their expected backup paths from this static, so it has to follow the
        // storage directory of the current shadow environment.
        BackupFile.BACKUP_FOLDER_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + BackupFile.BLUETOOTH_BACKUP_FOLDER_NAME;
        Store("default_pas", PAS);
    }

    static android.content.Context App() {
        return RuntimeEnvironment.getApplication();
    }

    static void Store(String key, String value) {
        GegevensBeheren.GegevensOpslaan(value, key, App());
    }

    static String Stored(String key) {
        return GegevensBeheren.GegevensHalen(key, App());
    }

    static <T extends Activity> T Start(Class<T> activity) {
        // setup() takes the activity through create, start and resume; the idle then runs whatever
        // those callbacks posted.
        T started = Robolectric.buildActivity(activity).setup().get();
        Idle();
        return started;
    }

    /** Clicks a button of the screen and starts the activity that it asks for. */
    static <T extends Activity> T Open(Activity screen, String button, Class<T> activity) {
        // Buttons are TextViews too, so this loop finds them; only the first view whose text
        // matches exactly is clicked, and with no match nothing is clicked.
        for (TextView view : FindAll(Screen(screen), TextView.class))
            if (view.getText().toString().equals(button)) {
                Click(view);
                break;
            }
        // The intent fired by the click is read from the calling screen's shadow and used to build
        // the new activity, so its extras reach it as they would on a device.
        T started = Robolectric.buildActivity(activity, org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        Idle();
        return started;
    }

    static void Idle() {
        ShadowLooper.idleMainLooper();
    }

    static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, running the main looper, until what another thread does has happened. */
    static void Until(BooleanSupplier done) {
        // Polls at most 250 times with 20 ms sleeps, about five seconds, idling the looper each
        // round so callbacks posted from the other thread run; if the condition still fails after
        // one last idle, the assertion fails the test.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Idle();
            Sleep(20);
        }
        Idle();
        assertTrue(done.getAsBoolean());
    }

    static void Click(View view) {
        view.performClick();
        Idle();
    }

    static AlertDialog Dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text in the dialog's field (when it has one) and presses the given button. */
    static void Answer(String text, int button) {
        AlertDialog dialog = Dialog();
        // Only the first EditText in the dialog's tree is filled; with no field or with null text
        // the button is pressed as is.
        EditText field = Find(dialog.getWindow().getDecorView(), EditText.class);
        if (field != null && text != null) field.setText(text);
        dialog.getButton(button).performClick();
        Idle();
    }

    /** Types the password (a masked field) or, with null, only presses the positive button. */
    static void Confirm(String password) {
        // A non-null password must go into a masked field, so this also checks that the dialog
        // hides what is typed.
        if (password != null)
            assertTrue(Find(Dialog().getWindow().getDecorView(), EditText.class).getTransformationMethod() instanceof PasswordTransformationMethod);
        Answer(password, DialogInterface.BUTTON_POSITIVE);
    }

    static <V extends View> V Find(View root, Class<V> type) {
        List<V> all = FindAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Depth-first, root before children and children in index order; Find and Texts depend on this
     * order.
     */
    static <V extends View> List<V> FindAll(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(FindAll(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Every text that the views under root show, in order. */
    static List<String> Texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : FindAll(root, TextView.class))
            texts.add(view.getText().toString());
        return texts;
    }

    static View Screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
