/*
 * Tests of the main card list screen: first-time password, adding, searching, renaming, spending,
 * deleting and opening the other screens. Rows forces a measure and layout pass so the
 * RecyclerView creates its row views, and Shown turns those rows into "name amount" strings.
 * AddPerson types a name, presses + and answers the password dialog, and FindButton finds a view
 * by its exact text. Each test seeds stored keys, starts the screen and checks both the views and
 * the stored strings. Cards are kept as "#name&cents", and each accepted change appends a log
 * item.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.Decrease.DecreaseView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

/** The main screen's jobs: password, list, search, add, rename, spend, delete. */
public class DrankkaartenTest extends AppTestBase {

    /**
     * RecyclerView only creates and binds children during layout, so the list is measured and laid
     * out at a fixed 1080×1920 before its DecreaseView rows are collected.
     */
    static List<DecreaseView> Rows(Drankkaarten screen) {
        RecyclerView list = screen.findViewById(R.id.personen);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return FindAll(list, DecreaseView.class);
    }

    /**
     * Each entry joins the row's name and amount with one space, e.g. "anna €0.00" in budget mode
     * or "Jan Peeters 0" without it.
     */
    static List<String> Shown(Drankkaarten screen) {
        List<String> shown = new ArrayList<>();
        for (DecreaseView row : Rows(screen))
            shown.add(row.name_text.getText() + " " + row.amount.getText());
        return shown;
    }

    static void AddPerson(Drankkaarten screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.drankkaart_nieuwe_naam)).setText(name);
        Click(FindButton(screen, "+"));
        Confirm(password);
    }

    /**
     * Returns the first TextView, buttons included, whose text equals text exactly. The
     * delete-person view is skipped even when its text matches, and no match fails the test with
     * an AssertionError.
     */
    static View FindButton(android.app.Activity screen, String text) {
        for (TextView view : FindAll(Screen(screen), TextView.class))
            if (view.getText().toString().equals(text) && view.getId() != R.id.verwijder_persoon_knop) return view;
        throw new AssertionError("no button " + text);
    }

    @Test
    public void FirstStartAsksForThePasswordTwice() {
        // An empty stored password is what makes the screen show the first-time password panel.
        Store("default_pas", "");
        Drankkaarten screen = Start(Drankkaarten.class);
        View panel = screen.findViewById(R.id.first_time_opened_set_pas);
        TextView result = screen.findViewById(R.id.result);
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((EditText) screen.findViewById(R.id.pas1)).setText("abc");
        ((EditText) screen.findViewById(R.id.pas2)).setText("abd");
        // Two different entries are refused with the mismatch message.
        Click(FindButton(screen, "Stel in"));
        assertEquals("Het wachtwoord moet twee maal hetzelfde zijn", result.getText().toString());
        // A repeat press with nothing newly typed gets the no-password message, and nothing is
        // stored.
        Click(FindButton(screen, "Stel in"));
        assertEquals("Er is nog geen wachtwoord ingegeven.", result.getText().toString());
        assertEquals("", Stored("default_pas"));

        ((EditText) screen.findViewById(R.id.pas1)).setText(PAS);
        ((EditText) screen.findViewById(R.id.pas2)).setText(PAS);
        Click(FindButton(screen, "Stel in"));
        // Matching entries hide the panel and store the password, and a new start of the screen
        // keeps the panel hidden.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(PAS, Stored("default_pas"));
        assertEquals(View.INVISIBLE, Start(Drankkaarten.class).findViewById(R.id.first_time_opened_set_pas).getVisibility());
    }

    @Test
    public void AddListsSortedAndRefusesInvalidNames() {
        // The "t" value puts the screen in budget mode, which formats amounts in euros.
        Store("number_or_budget_is_budget", "t");
        Drankkaarten screen = Start(Drankkaarten.class);
        AddPerson(screen, "Jan Peeters", PAS);
        AddPerson(screen, "anna", PAS);
        // Piet is refused by the wrong password, and a_b, a#b and a&b contain the separator
        // characters used in the stored strings. ANNA differs from anna only in case. The
        // assertions expect none of these five to be added.
        AddPerson(screen, "Piet", "fout");
        AddPerson(screen, "a_b", PAS);
        AddPerson(screen, "a#b", PAS);
        AddPerson(screen, "a&b", PAS);
        AddPerson(screen, "ANNA", PAS);
        // The list is shown sorted without regard to case (anna before Jan Peeters), while the
        // stored string keeps the order in which the cards were added.
        assertEquals(List.of("anna €0.00", "Jan Peeters €0.00"), Shown(screen));
        assertEquals("#Jan Peeters&0#anna&0", Stored("drankkaarten"));
        String log = Stored("logboek");
        // Only the two accepted names produce NP log items, in the order they were added.
        assertTrue(log, log.matches("\\d+\\|NP\\|Self\\|Jan Peeters#\\d+\\|NP\\|Self\\|anna"));
    }

    @Test
    public void SearchFiltersWhileTyping() {
        Store("drankkaarten", "#Jan Peeters&0#anna&0");
        Drankkaarten screen = Start(Drankkaarten.class);
        EditText search = screen.findViewById(R.id.search);
        // The text "janp" is expected to match "Jan Peeters" despite the missing space and the
        // different case. Without budget mode, the amount shows as the bare number 0.
        search.setText("janp");
        assertEquals(List.of("Jan Peeters 0"), Shown(screen));
        search.setText("");
        assertEquals(2, Shown(screen).size());
    }

    @Test
    public void RenameTheSelectedPerson() {
        Store("drankkaarten", "#Jan Peeters&0#anna&0");
        Drankkaarten screen = Start(Drankkaarten.class);
        // Row 1 is Jan Peeters, because the sorted list puts anna first.
        DecreaseView jan = Rows(screen).get(1);
        Click(jan.name_text);
        assertEquals("Jan Peeters", screen.GeselecteerdePersoon().name);
        // The first press of change_name opens the name field, and the second submits the typed
        // name, which then needs the password.
        Click(jan.change_name);
        jan.new_name.setText("Jan P");
        Click(jan.change_name);
        Confirm(PAS);
        assertTrue(Shown(screen).contains("Jan P 0"));
        // The renamed card is stored after anna, and the VN log item holds the old and new names
        // joined by an underscore.
        assertEquals("#anna&0#Jan P&0", Stored("drankkaarten"));
        assertTrue(Stored("logboek").endsWith("|VN|Self|Jan Peeters_Jan P"));
    }

    @Test
    public void SpendDrinksByNumberAndByOption() {
        Store("number_or_budget_is_budget", "t");
        Store("drankkaarten", "#Jan&500");
        Store("drink_options_list", "1_Cola_150_1");
        Drankkaarten screen = Start(Drankkaarten.class);
        DecreaseView jan = Rows(screen).get(0);

        // With the picker at 2, the card drops from 500 to 300 cents: two drinks at 100 cents
        // each. They are counted under option 0 and logged as 200_Jan_0n2.
        Click(jan.minus);
        Find(Dialog().getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(2);
        Confirm(null);
        assertEquals("€3.00", jan.amount.getText().toString());
        assertEquals("#Jan&300", Stored("drankkaarten"));
        assertEquals("0_2", Stored("drink_options_consumed"));
        assertTrue(Stored("logboek").endsWith("|VLB|self|200_Jan_0n2"));

        // With photo ordering on, the dialog shows option tiles, and tapping the single Cola tile
        // takes its 150 cents, leaving 150.
        Store("decrease_options_method_photos", "1");
        Click(jan.minus);
        Click(Find(Dialog().getWindow().getDecorView(), be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionOrderView.class));
        Confirm(null);
        assertEquals("€1.50", jan.amount.getText().toString());
        // The consumed string holds one id_count pair per option. The index picks the Cola pair
        // whichever order the two pairs are stored in.
        assertEquals("1_1", Stored("drink_options_consumed").split("#")[Stored("drink_options_consumed").startsWith("0") ? 1 : 0]);

        // The drink price is raised from 100 to 200 between opening the dialog and confirming it,
        // and the card is expected to stay at 150.
        Store("decrease_options_method_photos", "");
        Store("kost_drankje", "100");
        Click(jan.minus);
        Find(Dialog().getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(1);
        Store("kost_drankje", "200");
        Confirm(null);
        assertEquals("#Jan&150", Stored("drankkaarten"));
    }

    @Test
    public void DeleteOnlyACardAtZero() {
        Store("drankkaarten", "#Jan&500#anna&0");
        Drankkaarten screen = Start(Drankkaarten.class);
        // The delete button is sized by its layout weight: 1 while a person is selected, and 0
        // once none is.
        View delete = screen.findViewById(R.id.verwijder_persoon_knop);
        Click(Rows(screen).get(1).name_text);
        assertEquals(1f, ((android.widget.LinearLayout.LayoutParams) delete.getLayoutParams()).weight, 0);
        // Jan holds 500 cents, so deleting him is refused even with the right password, and the
        // stored cards stay unchanged.
        Click(delete);
        Confirm(PAS);
        assertEquals("#Jan&500#anna&0", Stored("drankkaarten"));

        // Row 1 is pressed once more, then anna at row 0 is selected. Her zero-balance card is
        // deleted and logged as a VP item.
        Click(Rows(screen).get(1).name_text);
        Click(Rows(screen).get(0).name_text);
        Click(delete);
        Confirm(PAS);
        assertEquals("#Jan&500", Stored("drankkaarten"));
        assertTrue(Stored("logboek").endsWith("|VP|Self|anna"));
        assertEquals(0f, ((android.widget.LinearLayout.LayoutParams) delete.getLayoutParams()).weight, 0);
    }

    @Test
    public void TheButtonsOpenTheOtherScreens() {
        Drankkaarten screen = Start(Drankkaarten.class);
        // Each pair holds a button's text and the activity it must start. The short class name
        // comes back with a leading dot, which is stripped before comparing.
        String[][] buttons = {{"+#", "Opladen"}, {"DATA", "Data"}, {"Instellingen", "Settings"}, {"Uitleg", "Uitleg"}};
        for (String[] button : buttons) {
            Click(FindButton(screen, button[0]));
            assertEquals(button[1], org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName().replace(".", ""));
        }
    }
}
