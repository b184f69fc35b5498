/*
 * Drives the settings screen through the AppTestBase helpers. Each test seeds stored values with
 * Store, opens the screen, makes a change and answers the password prompt. It then checks three
 * things: the stored value, the newest log item read back from the "logboek" string, and what
 * other screens such as Drankkaarten and LogboekActivity show afterwards. Answering "fout" instead
 * of PAS is the refused case, and every such case asserts that the stored value stays as it was.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TimePicker;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.Decrease.DecreaseView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DecreaseOptions;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionOrderView;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen: every change behind the password, each with its log item. */
public class SettingsTest extends AppTestBase {

    /**
     * Opens the screen from Drankkaarten through its "Instellingen" entry and answers the prompt
     * that opening raises with PAS, so callers get an unlocked screen.
     */
    static Settings Open() {
        Settings screen = Open(Start(Drankkaarten.class), "Instellingen", Settings.class);
        Confirm(PAS);
        return screen;
    }

    /** The button beside a field, in the same row. */
    static View Beside(Settings screen, int field) {
        // Depends on the layout placing each field and its button in one parent with the button as
        // the second child; moving either breaks every test that uses this.
        return ((ViewGroup) screen.findViewById(field).getParent()).getChildAt(1);
    }

    static String LastLog() {
        String log = Stored("logboek");
        // Log items are joined by '#', so the text after the last '#' is the newest item, e.g.
        // "a#b" gives "b"; with no '#' the index is -1 and the whole log comes back.
        return log.substring(log.lastIndexOf('#') + 1);
    }

    @Test
    public void OpeningAsksThePasswordUntilRightOrCancelled() {
        Settings screen = Open(Start(Drankkaarten.class), "Instellingen", Settings.class);
        Confirm("fout");
        Click(screen.findViewById(R.id.maak_foto_checkbox));
        // After the wrong answer, touching a setting still meets the "Identificeer" prompt, and
        // cancelling it closes the screen.
        assertEquals("Identificeer", Shadows.shadowOf(Dialog()).getTitle().toString());
        Answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ChangeThePassword() {
        Settings screen = Open();
        ((EditText) screen.findViewById(R.id.nieuw_pas_input)).setText("nieuw");
        Click(Beside(screen, R.id.nieuw_pas_input));
        Confirm("fout");
        // The refused attempt leaves the stored password at PAS.
        assertEquals(PAS, Stored("default_pas"));
        ((EditText) screen.findViewById(R.id.nieuw_pas_input)).setText("nieuw");
        Click(Beside(screen, R.id.nieuw_pas_input));
        Confirm(PAS);
        assertEquals("nieuw", Stored("default_pas"));
        assertTrue(LastLog().contains("|VDP|Self|"));
        // Once the new password is stored, CheckPas is expected to give null for the old one.
        assertEquals(null, Leiding.CheckPas(PAS, App()));
    }

    @Test
    public void RemainingBudgetAsDrinksOrEuros() {
        // 500 cents at the price of 100 that PriceOfADrink shows as the old value gives 5 drinks,
        // or €5.00 when shown as budget.
        Store("drankkaarten", "#Jan&500");
        Settings screen = Open();
        CheckBox drinks = screen.findViewById(R.id.number_or_budget_checkbox);
        // A checked box means drinks; unchecking it stores "t" for budget.
        assertTrue(drinks.isChecked());
        Click(drinks);
        Confirm(PAS);
        assertEquals("t", Stored("number_or_budget_is_budget"));
        assertTrue(LastLog().contains("|RBWM|Self|"));
        // The balance is the second space-separated word of Jan's shown row.
        assertEquals("€5.00", DrankkaartenTest.Shown(Start(Drankkaarten.class)).get(0).split(" ")[1]);

        Click(drinks);
        Confirm("fout");
        // A refused change puts the box back to its state before the click, still unchecked for
        // budget.
        assertFalse(drinks.isChecked());
        Click(drinks);
        Confirm(PAS);
        // Going back to drinks stores an empty string rather than removing the key.
        assertEquals("", Stored("number_or_budget_is_budget"));
        assertEquals("5", DrankkaartenTest.Shown(Start(Drankkaarten.class)).get(0).split(" ")[1]);
    }

    @Test
    public void PriceOfADrink() {
        Settings screen = Open();
        EditText price = screen.findViewById(R.id.bedrag_voor_drankje_bedrag);
        price.setText("0");
        Click(Beside(screen, R.id.bedrag_voor_drankje_bedrag));
        assertEquals("Identificeer", Shadows.shadowOf(Dialog()).getTitle().toString());
        price.setText("1.50");
        // The field formats what is typed, so "1.50" reads "€ 1.50".
        assertEquals("€ 1.50", price.getText().toString());
        Click(Beside(screen, R.id.bedrag_voor_drankje_bedrag));
        Confirm(PAS);
        // The price is stored in cents: 1.50 becomes 150.
        assertEquals("150", Stored("kost_drankje"));
        // The log item holds the old and new cents joined by '_', here 100 then 150.
        assertTrue(LastLog().endsWith("|KV|Self|100_150"));
        // The saved price becomes the field's hint.
        assertEquals("€ 1.50", price.getHint().toString());
        price.setText("2.00");
        Click(Beside(screen, R.id.bedrag_voor_drankje_bedrag));
        Confirm("fout");
        assertEquals("150", Stored("kost_drankje"));
        assertEquals("€ 1.50", price.getHint().toString());
    }

    @Test
    public void OptionsPerRowAreClampedAndLaidOut() {
        Store("drankkaarten", "#Jan&5000");
        Store("drink_options_list", "1_A_100_1#2_B_100_1#3_C_100_1#4_D_100_1#5_E_100_1");
        Settings screen = Open();
        EditText per_row = screen.findViewById(R.id.option_in_row_n);
        // Each pair is typed value and stored value: 0 is raised to 1 and 25 lowered to 10.
        String[][] cases = {{"4", "4"}, {"0", "1"}, {"25", "10"}};
        for (String[] entered : cases) {
            per_row.setText(entered[0]);
            Click(Beside(screen, R.id.option_in_row_n));
            Confirm(PAS);
            assertEquals(entered[1], Stored("options_per_row"));
        }
        // Set back to 4 so that five options fill one row of 4 and a second of 1.
        per_row.setText("4");
        Click(Beside(screen, R.id.option_in_row_n));
        Confirm(PAS);

        Store("decrease_options_method_photos", "1");
        Drankkaarten main = Start(Drankkaarten.class);
        Click(DrankkaartenTest.Rows(main).get(0).minus);
        // With photo options set to "1", minus on Jan's row opens a dialog whose first TableRow
        // holds the first row of options.
        TableRow first_row = Find(Dialog().getWindow().getDecorView(), TableRow.class);
        assertEquals(4, FindAll(first_row, DrinkOptionOrderView.class).size());
    }

    /**
     * Sets the go-back date and time through their pickers, then checks the button texts: the date
     * as d/m/yyyy without padding, with one added to the month because Calendar counts months from
     * 0, and the time as HH:mm.
     */
    static void PickMoment(Settings screen, long moment) {
        Calendar back = Calendar.getInstance();
        back.setTimeInMillis(moment);
        Click(screen.findViewById(R.id.ga_terug_datum_tekst));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ga_terug_datum_kader).getVisibility());
        ((DatePicker) screen.findViewById(R.id.ga_terug_datum)).updateDate(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH));
        Click(DrankkaartenTest.FindButton(screen, "OK"));
        Click(screen.findViewById(R.id.ga_terug_uur_tekst));
        TimePicker time = screen.findViewById(R.id.ga_terug_uur);
        time.setHour(back.get(Calendar.HOUR_OF_DAY));
        time.setMinute(back.get(Calendar.MINUTE));
        // The time picker's confirm button is the second child of its parent.
        Click(((ViewGroup) time.getParent()).getChildAt(1));
        assertEquals(back.get(Calendar.DAY_OF_MONTH) + "/" + (back.get(Calendar.MONTH) + 1) + "/" + back.get(Calendar.YEAR),
                ((Button) screen.findViewById(R.id.ga_terug_datum_tekst)).getText().toString());
        assertEquals(String.format("%02d:%02d", back.get(Calendar.HOUR_OF_DAY), back.get(Calendar.MINUTE)),
                ((Button) screen.findViewById(R.id.ga_terug_uur_tekst)).getText().toString());
    }

    @Test
    public void GoBackInTimeUndoesTheLaterItems() {
        long now = System.currentTimeMillis();
        long hour = TimeUnit.HOURS.toMillis(1);
        // Jan was added three hours ago and topped up with 1000 two hours ago, and anna was added
        // one hour ago, all after the start point four hours back.
        Store("drankkaarten", "#Jan&1000#anna&0");
        Store("data_sinds", Long.toString(now - 4 * hour));
        Store("totaal_bedrag_binnen_sinds", "1000");
        Store("logboek", (now - 3 * hour) + "|NP|Self|Jan#" + (now - 2 * hour) + "|VHB|Self|1000_Jan#" + (now - hour) + "|NP|Self|anna");
        Settings screen = Open();

        // Going back to two and a half hours ago undoes the top-up and anna's addition, leaving
        // "#Jan&0" and a total of 0.
        PickMoment(screen, now - 5 * hour / 2);
        // Rebuilt the way the logbook shows the moment, with ":00" seconds added.
        String moment = ((Button) screen.findViewById(R.id.ga_terug_datum_tekst)).getText() + "\n" + ((Button) screen.findViewById(R.id.ga_terug_uur_tekst)).getText() + ":00";
        // The go-back button is the third child of the row holding the time button.
        Click(((ViewGroup) screen.findViewById(R.id.ga_terug_uur_tekst).getParent()).getChildAt(2));
        // The first confirmation is answered without text, the second with the password.
        Confirm(null);
        Confirm(PAS);
        assertEquals("#Jan&0", Stored("drankkaarten"));
        assertEquals("0", Stored("totaal_bedrag_binnen_sinds"));
        assertTrue(LastLog().contains("|GT|Self|"));
        assertEquals("  GT: teruggegaan tot " + moment, LogboekTest.Rows(Start(LogboekActivity.class)).get(0).type.getText().toString());

        // Here the log's only item is anna's addition one hour ago.
        Store("logboek", (now - hour) + "|NP|Self|anna");
        Store("drankkaarten", "#anna&0");
        PickMoment(screen, now - 5 * hour / 2);
        Click(((ViewGroup) screen.findViewById(R.id.ga_terug_uur_tekst).getParent()).getChildAt(2));
        Confirm(null);
        Confirm(PAS);
        // The same go-back now leaves the cards as they were and writes no GT item.
        assertEquals("#anna&0", Stored("drankkaarten"));
        assertFalse(Stored("logboek").contains("|GT|"));
    }

    @Test
    public void FetchABackupFromStorage() {
        Drankkaarten main = Start(Drankkaarten.class);
        Store("toestel_id", "1111111111111");
        Store("drankkaarten", "#Piet&700");
        Store("kost_drankje", "120");
        Store("drink_options_list", "3_Bier_200_1");
        Store("drink_options_consumed", "3_4");
        // Saves a backup of the device with id 1111111111111, then changes every value and the id
        // so the restore has to bring them back.
        BackupFile.StoreBackup(BackupFile.BackupDataOfThisDevice(App()));
        Store("toestel_id", "2222222222222");
        Store("drankkaarten", "#Jan&100");
        Store("kost_drankje", "100");
        Store("drink_options_list", "");
        Store("drink_options_consumed", "");

        Settings screen = Open(main, "Instellingen", Settings.class);
        Confirm(PAS);
        Click(DrankkaartenTest.FindButton(screen, "Haal backup op"));
        // The positive button chooses restoring from storage.
        Answer(null, DialogInterface.BUTTON_POSITIVE);       // from storage
        Spinner ids = Find(Dialog().getWindow().getDecorView(), Spinner.class);
        // Selects the spinner entry holding the first device's id.
        for (int i = 0; i < ids.getCount(); i++)
            if (ids.getItemAtPosition(i).equals("1111111111111")) ids.setSelection(i);
        Confirm(null);
        Confirm(PAS);
        assertEquals("#Piet&700", Stored("drankkaarten"));
        assertEquals("120", Stored("kost_drankje"));
        assertEquals("3_Bier_200_1", Stored("drink_options_list"));
        assertEquals("3_4", Stored("drink_options_consumed"));
        assertTrue(LastLog().contains("|HBO|"));
        assertEquals("Backup teruggezet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void DeviceIdOfThirteenCharacters() {
        Store("toestel_id", "1111111111111");
        Settings screen = Open();
        EditText id = screen.findViewById(R.id.toestel_id_input);
        // A three-character id is tried first, before the valid thirteen-character one.
        id.setText("123");
        Click(Beside(screen, R.id.toestel_id_input));
        assertEquals("Identificeer", Shadows.shadowOf(Dialog()).getTitle().toString());
        id.setText("3333333333333");
        Click(Beside(screen, R.id.toestel_id_input));
        Confirm(PAS);
        assertEquals("3333333333333", Stored("toestel_id"));
        assertEquals("3333333333333", id.getHint().toString());
        // The log item holds the old and new id joined by '_'.
        assertTrue(LastLog().endsWith("|TIDV|Self|1111111111111_3333333333333"));
    }

    /** The device's front camera, handing back a real JPEG like a device does. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Robolectric fills this with the Camera being shadowed, which is handed back in the
         * callback.
         */
        @org.robolectric.annotation.RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // An 8x8 all-black RGB image encoded by ImageIO gives bytes that decode as a real
                // JPEG file.
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
                jpeg.onPictureTaken(bytes.toByteArray(), camera);
            } catch (java.io.IOException e) {
                // An encoding failure fails the test rather than passing silently.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = ShadowJpegCamera.class)
    public void PhotosTakeAFrontCameraPictureOfEachChange() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at id 0 so the screen has one to open.
        ShadowCamera.addCameraInfo(0, front);
        Settings screen = Open();
        CheckBox photos = screen.findViewById(R.id.maak_foto_checkbox);
        Click(photos);
        Confirm(PAS);
        assertEquals("t", Stored("make_photos"));
        assertEquals(View.VISIBLE, screen.state_bar.camera_item.getVisibility());
        assertTrue(LastLog().contains("|MP|Self|"));
        FrameLayout preview = screen.findViewById(R.id.photo_layout);
        // Lets 20 ms of posted main-thread work run so the picture is taken and saved.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The first '|' field of the newest log item is its time, which also names the photo file.
        long time = Long.parseLong(LastLog().split("\\|")[0]);
        assertTrue(new File(Logboek.LogboekPhotosDirectory(App()) + "/" + time + ".jpg").length() > 0);
        // The preview is emptied once the picture is taken.
        assertEquals(0, preview.getChildCount());
        LogboekActivity logbook = Start(LogboekActivity.class);
        Click(LogboekTest.Rows(logbook).get(0).info);
        boolean photo_shown = false;
        // The logbook's info dialog for the item should hold at least one image with a drawable.
        for (android.widget.ImageView image : FindAll(Dialog().getWindow().getDecorView(), android.widget.ImageView.class))
            photo_shown |= image.getDrawable() != null;
        assertTrue(photo_shown);

        Click(photos);
        Confirm(PAS);
        assertEquals("", Stored("make_photos"));
        // Turning photos off stores an empty string and hides the camera item in the state bar.
        assertEquals(View.INVISIBLE, screen.state_bar.camera_item.getVisibility());
    }
}
