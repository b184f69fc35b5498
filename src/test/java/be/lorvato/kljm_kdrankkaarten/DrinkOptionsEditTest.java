/*
 * Tests of the drink options editor, reached from Settings, and of the help screen. Options are
 * stored in drink_options_list as "#"-joined id_name_cents_active entries. Each editor change is
 * checked both in that string and in the last log item. OpenEditor, Tiles and Text find the editor
 * and its tiles, and find any view by its text. Drag builds DragEvent objects through reflection
 * so a drag between tiles can be replayed by hand, and PictureWidth reads the width of the bitmap
 * a tile shows.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkOptions.CurrencyInput;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionOrderView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionsEdit.DrinkOptionEditView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionsEdit.DrinkOptionsEdit;

import org.junit.Test;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drink options editor, opened from Settings, and the help screen. */
public class DrinkOptionsEditTest extends AppTestBase {

    /**
     * Goes through the Settings screen's "Consumpties" button, so every editor test also passes
     * through the route that opens the editor.
     */
    static DrinkOptionsEdit OpenEditor() {
        Settings settings = SettingsTest.Open();
        return Open(settings, "Consumpties", DrinkOptionsEdit.class);
    }

    /**
     * Collects only DrinkOptionEditView tiles from the options table. The "Nieuwe consumptie"
     * entry is not counted, as the single tile expected for one stored option shows.
     */
    static List<DrinkOptionEditView> Tiles(Activity screen) {
        return FindAll(screen.findViewById(R.id.all_options_table), DrinkOptionEditView.class);
    }

    /**
     * Returns the first TextView under root whose text equals text exactly, or fails with an
     * AssertionError.
     */
    static TextView Text(View root, String text) {
        for (TextView view : FindAll(root, TextView.class))
            if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no " + text);
    }

    @Test
    public void AddANewOption() {
        Store("drink_options_list", "1_Water_100_1");
        DrinkOptionsEdit screen = OpenEditor();
        assertEquals(1, Tiles(screen).size());
        // The "Nieuwe consumptie" label's parent is the clickable entry. It opens a dialog holding
        // a blank DrinkOptionEditView.
        Click((View) Text(screen.findViewById(R.id.all_options_table), "Nieuwe consumptie").getParent());
        View tile = Find(Dialog().getWindow().getDecorView(), DrinkOptionEditView.class);
        ((EditText) tile.findViewById(6)).setText("Cola");
        // The currency input takes 1.50, and the option is stored as 150 cents.
        Find(tile, CurrencyInput.class).setText("1.50");
        // The first Confirm closes the edit dialog and the second answers the password prompt. The
        // new option gets id 2, one past the existing 1, and is stored as active.
        Confirm(null);
        Confirm(PAS);
        assertEquals("1_Water_100_1#2_Cola_150_1", Stored("drink_options_list"));
        assertEquals(2, Tiles(screen).size());
        assertTrue(SettingsTest.LastLog().endsWith("|NDO|Self|2_Cola_150_1"));
    }

    static void Field(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) field.set(owner, value);
    }

    @Test
    public void EditNamePriceAndActive() {
        Store("drankkaarten", "#Jan&1000");
        Store("drink_options_list", "1_Water_100_1#2_Cola_150_1");
        DrinkOptionsEdit screen = OpenEditor();
        DrinkOptionEditView cola = Tiles(screen).get(1);
        TextView save = Text(cola, "Sla op");
        // The save button stays hidden until a field of the tile changes.
        assertEquals(View.INVISIBLE, save.getVisibility());
        ((EditText) cola.findViewById(6)).setText("Cola Zero");
        Find(cola, CurrencyInput.class).setText("1.75");
        Find(cola, Switch.class).setChecked(false);
        assertEquals(View.VISIBLE, save.getVisibility());
        Click(save);
        Confirm(PAS);
        // The new name, 175 cents and the switch turned off are written as 2_Cola Zero_175_0.
        assertEquals("1_Water_100_1#2_Cola Zero_175_0", Stored("drink_options_list"));
        // The CDO item holds f (no new picture), then the old entry and then the new one,
        // separated by semicolons.
        assertTrue(SettingsTest.LastLog().endsWith("|CDO|Self|f;2_Cola_150_1;2_Cola Zero_175_0"));

        Store("decrease_options_method_photos", "1");
        Drankkaarten main = Start(Drankkaarten.class);
        Click(DrankkaartenTest.Rows(main).get(0).minus);
        // With Cola now inactive, the photo order dialog offers only one tile, for Water.
        assertEquals(1, FindAll(Dialog().getWindow().getDecorView(), DrinkOptionOrderView.class).size());
    }

    @Test
    public void PictureOfAnOption() throws Exception {
        Store("drankkaarten", "#Jan&1000");
        Store("drink_options_list", "1_Water_100_1");
        DrinkOptionsEdit screen = OpenEditor();
        DrinkOptionEditView water = Tiles(screen).get(0);
        Click(Text(water, "Wijzig afbeelding"));
        // The picture request goes out wrapped in a chooser, whose EXTRA_INTENT carries the
        // ACTION_GET_CONTENT intent.
        Intent asked = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A real 16×16 JPEG is written with ImageIO so the app has an image to decode, and it is
        // handed back as the request's result by file Uri.
        File picture = new File(App().getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Shadows.shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Click(Text(water, "Sla op"));
        Confirm(PAS);
        // Saving puts the picture in the photos directory under the option's id, here 1.jpg, and
        // the CDO item then starts with t.
        assertTrue(new File(DrinkOption.PhotosDirectory(App()) + "/1.jpg").exists());
        assertTrue(SettingsTest.LastLog().contains("|CDO|Self|t;"));
        // A newly opened editor and the photo order dialog both show the 16-pixel-wide picture.
        assertEquals(16, PictureWidth(Tiles(OpenEditor()).get(0)));

        Store("decrease_options_method_photos", "1");
        Click(DrankkaartenTest.Rows(Start(Drankkaarten.class)).get(0).minus);
        assertEquals(16, PictureWidth(Find(Dialog().getWindow().getDecorView(), DrinkOptionOrderView.class)));
    }

    static int PictureWidth(View tile) {
        // Takes the first ImageView in the tile and expects its drawable to be a BitmapDrawable;
        // anything else makes the cast throw.
        return ((BitmapDrawable) Find(tile, ImageView.class).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void DeleteAnOption() {
        Store("drink_options_list", "1_Water_100_1#2_Cola_150_1");
        DrinkOptionsEdit screen = OpenEditor();
        // Pressing X on the first tile asks for the password, and a wrong one keeps both tiles.
        Click(Text(Tiles(screen).get(0), "X"));
        Confirm("fout");
        assertEquals(2, Tiles(screen).size());
        Click(Text(Tiles(screen).get(0), "X"));
        Confirm(PAS);
        assertEquals("2_Cola_150_1", Stored("drink_options_list"));
        assertEquals(1, Tiles(screen).size());
        // The DDO item holds the option's list index 0, followed by its full entry.
        assertTrue(SettingsTest.LastLog().endsWith("|DDO|Self|0_1_Water_100_1"));
    }

    /** A drag event as the system hands it to a view. */
    static DragEvent Drag(int action, Object local_state) throws Exception {
        // DragEvent.obtain is not public API, so it is looked up by name among the declared
        // methods. The first overload found with at least six parameters is used.
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            if (!obtain.getName().equals("obtain") || obtain.getParameterCount() < 6) continue;
            Class<?>[] types = obtain.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean action_set = false;
            // The first int parameter gets action and any later ints get 0. Floats and booleans
            // get 0 and false, every Object parameter gets local_state, and other reference types
            // stay null.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) { values[i] = action_set ? 0 : action; action_set = true; }
                else if (types[i] == float.class) values[i] = 0f;
                else if (types[i] == boolean.class) values[i] = false;
                else if (types[i] == Object.class) values[i] = local_state;
            }
            obtain.setAccessible(true);
            return (DragEvent) obtain.invoke(null, values);
        }
        // Reached only when the framework classes have no such overload.
        throw new AssertionError("no DragEvent.obtain");
    }

    @Test
    public void DragATileOntoAnotherReorders() throws Exception {
        Store("drink_options_list", "1_A_100_1#2_B_100_1#3_C_100_1");
        DrinkOptionsEdit screen = OpenEditor();
        ((EditText) Tiles(screen).get(2).findViewById(6)).setText("D");
        Click(Text(Tiles(screen).get(2), "Sla op"));
        Confirm(PAS);
        DrinkOptionEditView a = Tiles(screen).get(0), c = Tiles(screen).get(2);
        View top = screen.findViewById(R.id.top_view);
        // The drag starts on the top view with tile A as local state. It enters tile C's
        // drag_helper view, which is read by reflection, and ends on the top view again.
        top.dispatchDragEvent(Drag(DragEvent.ACTION_DRAG_STARTED, a));
        Field helper = DrinkOptionEditView.class.getDeclaredField("drag_helper");
        helper.setAccessible(true);
        ((View) helper.get(c)).dispatchDragEvent(Drag(DragEvent.ACTION_DRAG_ENTERED, a));
        top.dispatchDragEvent(Drag(DragEvent.ACTION_DRAG_ENDED, a));
        // A moves to C's place at the end, giving B, D, A. The CDOP item needs no password, and
        // its 1_0_2 matches A's id 1, old index 0 and new index 2.
        assertEquals("2_B_100_1#3_D_100_1#1_A_100_1", Stored("drink_options_list"));
        assertTrue(SettingsTest.LastLog().endsWith("|CDOP|NO PAS REQUIRED|1_0_2"));
    }

    @Test
    public void HelpTopicsOpenAndClose() {
        Uitleg help = Open(Start(Drankkaarten.class), "Uitleg", Uitleg.class);
        LinearLayout subjects = help.findViewById(R.id.subjects);
        // The subjects layout is expected to hold 14 children: the first is a topic button and the
        // second is its text.
        assertEquals(14, subjects.getChildCount());
        Button first = (Button) subjects.getChildAt(0);
        View text = subjects.getChildAt(1);
        assertEquals("Basis", first.getText().toString());
        // A collapsed text has height 0, and each press of its button switches it between 0 and
        // WRAP_CONTENT.
        assertEquals(0, text.getLayoutParams().height);
        Click(first);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, text.getLayoutParams().height);
        Click(first);
        assertEquals(0, text.getLayoutParams().height);
    }
}
