/*
 * Tests of the logbook screen. Log items are stored in logboek as "#"-joined
 * time|kind|done-by|data strings, and Day turns a day number into the time field so that items
 * fall on known days. Rows lays the list out so its item views exist, and Kinds reduces each row
 * to its kind code. AddFilter adds a filter by name, and Last and PickDay work the filter rows and
 * date dialogs. Each test seeds the log, starts the screen and checks which kinds remain after
 * each change.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.LogView.LogView;
import be.lorvato.kljm_kdrankkaarten.LogView.LogboekItemView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The logbook: items newest first, details, summary, filters and undone items. */
public class LogboekTest extends AppTestBase {

    /**
     * The footer text view is found inside the LogView by a fixed id. Its text counts the items,
     * and pressing it opens the summary.
     */
    static TextView Bottom(LogboekActivity screen) {
        return Find(screen.findViewById(R.id.container), LogView.class).findViewById(48);
    }

    /**
     * The list is laid out 5000 pixels tall so every seeded row is created, not only those that
     * fit a phone-sized height.
     */
    static List<LogboekItemView> Rows(LogboekActivity screen) {
        RecyclerView list = Find(screen.findViewById(R.id.container), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return FindAll(list, LogboekItemView.class);
    }

    /**
     * Keeps the part of each row's type text before the first colon, e.g. "VHB" from "VHB: Jan:
     * €10.00".
     */
    static List<String> Kinds(LogboekActivity screen) {
        List<String> kinds = new ArrayList<>();
        for (LogboekItemView row : Rows(screen)) kinds.add(row.type.getText().toString().trim().split(":")[0]);
        return kinds;
    }

    /**
     * Only the first spinner in the container is searched, and the entry whose text equals name is
     * selected. Idle then runs the work that the selection posts.
     */
    static void AddFilter(LogboekActivity screen, String name) {
        Spinner new_filter = Find(screen.findViewById(R.id.container), Spinner.class);
        for (int i = 0; i < new_filter.getCount(); i++)
            if (new_filter.getItemAtPosition(i).equals(name)) new_filter.setSelection(i);
        Idle();
    }

    /**
     * Uses the default time zone and always sets 12:00:00 on the given day. The milliseconds are
     * left as they were when the Calendar was created.
     */
    static long Day(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void ListsNewestFirstWithDetailsAndSummary() {
        // Three items one day apart: a new person, a 1000-cent top-up, and a 300-cent spend of
        // three option-0 drinks.
        Store("logboek", Day(10) + "|NP|Self|Jan#" + Day(11) + "|VHB|Self|1000_Jan#" + Day(12) + "|VLB|self|300_Jan_0n3");
        LogboekActivity screen = Start(LogboekActivity.class);
        assertEquals(List.of("VLB", "VHB", "NP"), Kinds(screen));
        // The newest item comes first, with its date and time on two lines and the done-by text as
        // stored.
        assertEquals("12/12/2026\n12:00:00", Rows(screen).get(0).date.getText().toString());
        assertEquals("self", Rows(screen).get(0).done_by.getText().toString());
        assertEquals("VHB: Jan: €10.00", Rows(screen).get(1).type.getText().toString().trim());

        Click(Rows(screen).get(0).info);
        // The spend's details list its three drinks under option 0.
        assertTrue(Shadows.shadowOf(Dialog()).getMessage().toString().contains("3  overig"));
        Click(Bottom(screen));
        String summary = Shadows.shadowOf(Dialog()).getMessage().toString();
        // The summary spans the first to the last item's day, and sums the 1000 cents taken in and
        // the 300 cents spent.
        assertTrue(summary, summary.contains("Van 10/12/2026 tot en met 12/12/2026") && summary.contains("Ingekomen bedrag: €10.00") && summary.contains("Verbruikt bedrag: €3.00"));
    }

    @Test
    public void EachFilterNarrowsTheList() {
        Store("drink_options_list", "1_Cola_150_1");
        // Four items of different kinds: only VHB and VLB name Jan, and only VLB holds option 1,
        // Cola.
        Store("logboek", Day(10) + "|NP|Self|anna#" + Day(11) + "|VHB|Self|1000_Jan#" + Day(12) + "|VLB|self|150_Jan_1n1#" + Day(13) + "|KV|Self|100_150");
        LogboekActivity screen = Start(LogboekActivity.class);

        AddFilter(screen, "Soort");
        List<Spinner> spinners = FindAll(screen.findViewById(R.id.container), Spinner.class);
        spinners.get(1).setSelection(3);          // Bedrag Verhoogd
        Idle();
        assertEquals(List.of("VHB"), Kinds(screen));
        // Pressing the last X removes the kind filter, and all four items come back.
        Click(Last(screen, "X"));
        assertEquals(4, Kinds(screen).size());

        AddFilter(screen, "Naam");
        // The name filter "jan" keeps Jan's two items and drops anna's NP item and the KV item.
        Find(screen.findViewById(R.id.container), EditText.class).setText("jan");
        assertEquals(List.of("VLB", "VHB"), Kinds(screen));
        Click(Last(screen, "X"));

        AddFilter(screen, "Consumptie");
        FindAll(screen.findViewById(R.id.container), Spinner.class).get(1).setSelection(2);   // Cola
        Idle();
        assertEquals(List.of("VLB"), Kinds(screen));
        Click(Last(screen, "X"));

        AddFilter(screen, "Tot datum");
        // A date filter without a date shows this placeholder text, and pressing it opens the date
        // dialog.
        Click(Last(screen, "../../...."));
        PickDay(11);
        // An end date of day 11 keeps the items of days 10 and 11. Adding a start date of day 11
        // then leaves only that day's top-up.
        assertEquals(List.of("VHB", "NP"), Kinds(screen));
        AddFilter(screen, "Vanaf datum");
        Click(Last(screen, "../../...."));
        PickDay(11);
        assertEquals(List.of("VHB"), Kinds(screen));

        // Added again, a date filter shows no date and keeps nothing of the date picked before
        Click(Last(screen, "X"));
        Click(Last(screen, "X"));
        AddFilter(screen, "Tot datum");
        AddFilter(screen, "Vanaf datum");
        AddFilter(screen, "Soort");
        Click(Last(screen, "X"));                 // the list is filtered again with the new rows
        assertEquals(4, Kinds(screen).size());
    }

    /**
     * Returns the last matching TextView under the container, which is the newest filter row's, or
     * null when nothing matches.
     */
    static TextView Last(LogboekActivity screen, String text) {
        TextView found = null;
        for (TextView view : FindAll(screen.findViewById(R.id.container), TextView.class))
            if (view.getText().toString().equals(text)) found = view;
        return found;
    }

    static void PickDay(int day) {
        // The dialog's pickers are taken in order as day, month and year. Month 12 and the year
        // match the days built by Day.
        List<NumberPicker> pickers = FindAll(Dialog().getWindow().getDecorView(), NumberPicker.class);
        pickers.get(0).setValue(day);
        pickers.get(1).setValue(12);
        pickers.get(2).setValue(2026);
        Confirm(null);
    }

    @Test
    public void ItemsUndoneByGoingBackAreMarked() {
        // The GT item carries a time one millisecond before the top-up. The expected child counts
        // mark only the top-up as undone, not the earlier NP item.
        Store("logboek", Day(10) + "|NP|Self|Jan#" + Day(11) + "|VHB|Self|1000_Jan#" + Day(12) + "|GT|Self|" + (Day(11) - 1));
        LogboekActivity screen = Start(LogboekActivity.class);
        List<LogboekItemView> rows = Rows(screen);
        assertEquals(4, rows.get(0).getChildCount());    // GT itself: no timeline
        assertEquals(5, rows.get(1).getChildCount());    // the undone top-up: timeline first
        assertEquals(4, rows.get(2).getChildCount());
    }
}
