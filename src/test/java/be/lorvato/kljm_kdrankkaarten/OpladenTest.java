/*
 * Tests of topping up a card on the Opladen screen. A main Drankkaarten screen is built, paused
 * and stopped, and then Opladen is started over it. Each top-up goes through the plus button, the
 * amount dialog and a password dialog. At the end the main screen is resumed to check that it
 * shows the new balance. Row lays out the list to reach an IncreaseView row by index.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.Decrease.DecreaseView;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.Increase.IncreaseView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.CurrencyInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Topping up a card on the Opladen screen. */
public class OpladenTest extends AppTestBase {

    /**
     * The list is measured and laid out at 1080×1920 so the RecyclerView creates its rows before
     * one is picked by index.
     */
    static IncreaseView Row(Opladen screen, int index) {
        RecyclerView list = screen.findViewById(R.id.dk_personen);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return FindAll(list, IncreaseView.class).get(index);
    }

    @Test
    public void TopUpByDrinksOrAmountRaisesCardAndTotal() {
        Store("number_or_budget_is_budget", "t");
        Store("drankkaarten", "#Jan&500");
        ActivityController<Drankkaarten> main = Robolectric.buildActivity(Drankkaarten.class).setup();
        // The received total is set to 0 after the main screen is set up, so the totals checked
        // below start from zero.
        Store("totaal_bedrag_binnen_sinds", "0");
        main.pause().stop();
        Opladen screen = Start(Opladen.class);
        IncreaseView jan = Row(screen, 0);

        Click(jan.plus);
        Confirm(null);            // 10 drinks, the picker's start value, at €1.00
        Confirm(PAS);
        // Ten drinks at 100 cents add 1000 cents to Jan's 500, giving €15.00, and the received
        // total becomes 1000.
        assertEquals("€15.00", jan.amount.getText().toString());
        assertEquals("1000", Stored("totaal_bedrag_binnen_sinds"));

        Click(jan.plus);
        // Switching to amount mode lets 7.50 be typed, but the wrong password leaves the card at
        // 1500.
        Find(Dialog().getWindow().getDecorView(), android.widget.Switch.class).setChecked(true);
        Find(Dialog().getWindow().getDecorView(), CurrencyInput.class).setText("7.50");
        Confirm(null);
        Confirm("fout");
        assertEquals("#Jan&1500", Stored("drankkaarten"));

        Click(jan.plus);
        Find(Dialog().getWindow().getDecorView(), android.widget.Switch.class).setChecked(true);
        Find(Dialog().getWindow().getDecorView(), CurrencyInput.class).setText("7.50");
        Confirm(null);
        Confirm(PAS);
        // With the password, the 750 cents are added: 2250 on the card, 1750 received in total,
        // logged as 750_Jan.
        assertEquals("#Jan&2250", Stored("drankkaarten"));
        assertEquals("1750", Stored("totaal_bedrag_binnen_sinds"));
        assertTrue(Stored("logboek").endsWith("|VHB|Self|750_Jan"));

        screen.finish();
        // After Opladen finishes, the main screen is restarted and resumed, and it must show the
        // new €22.50.
        main.restart().start().resume();
        Idle();
        assertEquals("€22.50", FindAll(main.get().findViewById(R.id.personen), DecreaseView.class).get(0).amount.getText().toString());
    }
}
