/*
 * Shows a drink card as a row with a plus button that opens two dialogs in turn: IncreaseOptions
 * for the amount, then a pas field to confirm payment. When the pas matches a leiding, the
 * instance that saves data logs a VerhoogBedrag, raises the budget, adds it to the stored running
 * total, saves the person list of the Opladen activity, refreshes the amount and broadcasts the
 * log item. Any other instance sends the change, including the typed pas, through the Bluetooth
 * manager instead. The context must be an Opladen, because saving casts it to one.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkCards.Increase;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.IncreaseOptions;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Leiding;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerhoogBedrag;
import be.lorvato.kljm_kdrankkaarten.Opladen;

public class IncreaseView extends DrinkCardViewItem {

    public final Button plus;

    public IncreaseView(Context context) {
        super(context);

        plus = new Button(context);
        plus.setText("+");
        plus.setTextSize(40);
        plus.setBackgroundColor(0);
        plus.setTextColor(Color.BLUE);

        IncreaseView view = this;

        plus.setOnClickListener((view1) -> {
            if(view.drinkcard == null) return;

            // A fresh options view for each click, so no earlier choice carries over.
            IncreaseOptions options = new IncreaseOptions(context);
            AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle("Laad kaart op")
            .setMessage("Met hoeveel drankjes/bedrag mag de drankkaart verhoogd worden?")
            .setView(options)
            .setPositiveButton("Ga verder", (dialog, which) -> {
                if(view.drinkcard == null) return;

                long must_increase_by_amount = options.MustIncreaseByAmount();

                // Zero means no amount was chosen, so the pas dialog is not shown.
                if(must_increase_by_amount == 0) return;

                // ask for a pas to confirm the payment
                final EditText pass = new EditText(context);
                pass.setHint("Pas ...");
                pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog alertDialog2 = new AlertDialog.Builder(context)
                        .setTitle("Laad kaart op")
                        .setMessage("Verhoog de drankkaart van " + view.drinkcard.name + " met " + DrinkCard.BudgetToString(options.MustIncreaseByAmount()) + ".\n\nIs betaald?")
                        .setView(pass)
                        .setNegativeButton("Annuleer", (dialog2, which2) -> {})
                        .setPositiveButton("Ga verder", (dialog2, which2) -> {
                            String pas_text = pass.getText().toString();
                            // CheckPas returns the matching leiding or null; with null nothing
                            // happens and the dialog just closes.
                            String corresponding_leiding = Leiding.CheckPas(pas_text, context);
                            if (corresponding_leiding != null) {

                                // if not client
                                BluetoothManager bluetooth_manager = Drankkaarten.bluetooth_manager;
                                if (bluetooth_manager.AppShouldSafeData()) {

                                    // Records which leiding confirmed the payment with the pas.
                                    VerhoogBedrag noodig = new VerhoogBedrag(must_increase_by_amount, view.drinkcard.name, corresponding_leiding);
                                    Logboek.VoegNiewItemToe(noodig, context);
                                    view.drinkcard.budget += must_increase_by_amount;

                                    // change total bedrag
                                    long totaal_bedrag_binnen_sinds = Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds", context));
                                    totaal_bedrag_binnen_sinds += must_increase_by_amount;
                                    GegevensBeheren.GegevensOpslaan(Long.toString(totaal_bedrag_binnen_sinds), "totaal_bedrag_binnen_sinds", context);

                                    // Needs the context to be an Opladen to reach its person list.
                                    DrinkCard.SafePersonList(((Opladen) context).list_of_persons, context);
                                    view.UpdateAmountText();

                                    bluetooth_manager.SendUpdateToAllClients(noodig);
                                } else {
                                    // Sends the positive amount, no drinks, the expected new
                                    // budget and the typed pas; the local budget is not changed
                                    // here.
                                    bluetooth_manager.ChangeDrinkCardBudgetByClient(view.drinkcard.name, must_increase_by_amount, null, view.drinkcard.budget + must_increase_by_amount, pas_text);
                                }
                            }
                        })
                        .show();
            })
            .show();
        });

        // Appended after the inherited views, with weight 1.
        LayoutParams layout_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layout_params.weight = 1f;
        addView(plus, layout_params);
    }
}
