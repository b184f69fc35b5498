/*
 * Shows one drink card as a selectable row with a rename button, a hidden rename field and a minus
 * button added around the inherited row. Tapping the name asks the Drankkaarten activity to select
 * or deselect the card, and only the selected row gives the rename button space. The rename button
 * switches between StartChangingName and FinishChangingName; finishing asks for a pas, and a pas
 * that matches a leiding makes the instance that saves data log, apply and save the new name. The
 * minus button opens a DecreaseOptions dialog whose Ok either subtracts, logs, saves and
 * broadcasts the spent budget, or forwards it over Bluetooth to the instance that saves data. When
 * UpdateForItem points the row at a card, half-typed rename text is stored on the previous card
 * and restored later.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkCards.Decrease;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DecreaseOptions;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Leiding;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VeranderNaam;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerlaagBedrag;

import java.util.Map;

public class DecreaseView extends DrinkCardViewItem {

    /**
     * Rename field; its layout weight is 0, so it takes no width until StartChangingName gives it
     * weight 8.
     */
    public final EditText new_name;
    public final Button change_name, minus;

    /**
     * Recreated on each OpenDecreaseBox call; the Ok handler reads the chosen drinks and budget
     * from it.
     */
    DecreaseOptions decrease_options = null;
    /**
     * Text read by FinishChangingName, kept in a field so the confirm dialog's Ja handler can
     * still use it.
     */
    String new_name_sugestion;
    /**
     * True from StartChangingName until NameChangeFinished; it blocks StopSelection and makes
     * UpdateForItem store the typed text.
     */
    private boolean is_changing_name = false;

    public DecreaseView(Drankkaarten drankkaarten) {
        super(drankkaarten);

        // name change button
        change_name = new Button(drankkaarten);
        change_name.setText("✍");
        change_name.setTextSize(40);
        change_name.setGravity(Gravity.CENTER);
        change_name.setBackgroundColor(0xffAAAAFF);

        // Width 0 with weight 0 hides the button; MakeSelected sets weight 2 to show it.
        LayoutParams layout_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layout_params.weight = 0.0f;
        layout_params.setMargins(0,0,0,0);
        // Index 0 puts the rename button before the views the superclass added.
        addView(change_name,0,layout_params);

        // name new
        new_name = new EditText(drankkaarten);
        new_name.setText("");
        new_name.setTextSize(40);
        new_name.setGravity(Gravity.CENTER_VERTICAL);

        layout_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layout_params.weight = 0.0f;
        layout_params.setMargins(20,0,0,0);
        addView(new_name,2,layout_params);

        // min button
        minus = new Button(drankkaarten);
        minus.setText("-");
        minus.setTextSize(40);
        minus.setBackgroundColor(0);
        minus.setTextColor(Color.BLUE);

        layout_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layout_params.weight = 1f;
        layout_params.setMargins(0,0,20,0);
        // Appended last, so the minus button is the rightmost child and takes weight 1.
        addView(minus,layout_params);

        // onclick methods
        DecreaseView view = this;

        minus.setOnClickListener((view1) -> view.OpenDecreaseBox());
        name_text.setOnClickListener((view1) -> {
            if(view.drinkcard == null) return;

            // Tapping the selected card deselects it; otherwise the activity decides, and
            // SelectPerson returning false leaves the row unselected.
            if(view.drinkcard == drankkaarten.GeselecteerdePersoon()) {
                view.StopSelection();
            } else if(drankkaarten.SelectPerson(view.drinkcard)) {
                view.MakeSelected();

                // make change name button work when opened
                view.change_name.setOnClickListener((view2) -> view.StartChangingName());
            }
        });
    }

    @Override
    public void UpdateForItem(DrinkCard drinkcard, int index) {

        // to make sure no current name change under construction is lost
        if(this.drinkcard != null && is_changing_name) {
            // Runs before super.UpdateForItem replaces this.drinkcard, so the text is stored on
            // the card being left, not on the new one.
            this.drinkcard.new_name_under_construction = new_name.getText().toString();
        }

        super.UpdateForItem(drinkcard, index);
        new_name.setHint(drinkcard.name);

        // ensure no changing of name
        LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) name_text.getLayoutParams();
        // Resets to the non-editing layout: name gets weight 8, rename field 0.
        layout_params.weight = 8f;
        name_text.setLayoutParams(layout_params);

        layout_params = (LinearLayout.LayoutParams) new_name.getLayoutParams();
        layout_params.weight = 0f;
        new_name.setLayoutParams(layout_params);

        change_name.setText("✍");
        is_changing_name = false;
        new_name.setText("");

        change_name.setOnClickListener((view) -> this.StartChangingName());

        // Clears any highlight first, so a row reused for another card only stays highlighted if
        // that card is the selected one.
        NotSelected();

        if(drinkcard == ((Drankkaarten) getContext()).GeselecteerdePersoon()) {
            MakeSelected();

            // check if some changing of name was going on, and if so, put it back into the edittext
            if(drinkcard.new_name_under_construction != null) {
                // StartChangingName runs first because it sets the layout, hint and flag; the
                // stored text is then put back into the field.
                StartChangingName();
                new_name.setText(drinkcard.new_name_under_construction);
            }
        }
    }

    public void MakeSelected() {
        setBackgroundColor(Color.rgb(255,220,200));

        // make sure change name is visible
        LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) change_name.getLayoutParams();
        // Weight 2 gives the rename button width beside the name's weight 8.
        layout_params.weight = 2f;
        change_name.setLayoutParams(layout_params);
    }

    public void NotSelected() {
        // Uses the row colour held by the superclass.
        setBackgroundColor(color);

        // make sure change name is not visible
        LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) change_name.getLayoutParams();
        layout_params.weight = 0f;
        change_name.setLayoutParams(layout_params);
    }

    private void OpenDecreaseBox() {
        if(drinkcard == null) return;

        // The budget check runs only when the card has no whole drinks left: with budget 150 and
        // cheapest active price 200 no dialog opens, and with budget 250 it does.
        if((int) drinkcard.AmountOfDrinksLeft() == 0) {
            DrinkOption cheapest_option = DrinkOption.CheapestActiveOption(getContext());

            // no drink option available
            if(cheapest_option == null) return;

            // drink card has insufficient credit to buy the cheapest option
            if(drinkcard.budget < cheapest_option.price) return;
        }

        decrease_options = new DecreaseOptions(getContext(), drinkcard);
        DecreaseView view = this;

        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Verlaag drankkaart")
                .setMessage("Verlaag de drankaart van " + drinkcard.name + " met" )
                .setView(decrease_options)
                .setNegativeButton("Annuleer", (dialogInterface, id) -> {})
                .setPositiveButton("Ok", (dialogInterface, id) -> {
                    if(view.drinkcard == null) return;

                    // Zero means nothing was chosen in the options, so nothing is changed.
                    long amount_to_decrease = view.decrease_options.SpendedBudget();
                    if(amount_to_decrease == 0) return;
                    Map<Long, Long> new_consumed_drinks = view.decrease_options.DrinksChosen();

                    // check if not overbuy
                    if(amount_to_decrease > view.drinkcard.budget) return;

                    BluetoothManager bluetooth_manager = Drankkaarten.bluetooth_manager;

                    // if this instance of the app should save the data
                    if(bluetooth_manager.AppShouldSafeData()) {

                        // decrease budget of drinkcard
                        view.drinkcard.budget -= amount_to_decrease;

                        // Add entry in log
                        VerlaagBedrag new_verlaging = new VerlaagBedrag(amount_to_decrease, view.drinkcard.name, new_consumed_drinks, "self");
                        // The log item is built with the current name and the chosen drinks,
                        // marked "self".
                        Logboek.VoegNiewItemToe(new_verlaging, view.drinkcard.context);

                        // save everything
                        DrinkCard.SafePersonList(((Drankkaarten) view.getContext()).list_of_persons, view.getContext());
                        DrinkOption.StoreNewConsumptionsMade(new_consumed_drinks, view.getContext());

                        view.UpdateAmountText();

                        // Broadcasts the same log item so connected clients apply the change.
                        bluetooth_manager.SendUpdateToAllClients(new_verlaging);
                    } else {
                        // Passes the negative amount and the expected new budget; the local budget
                        // is not changed on this path.
                        bluetooth_manager.ChangeDrinkCardBudgetByClient(view.drinkcard.name, - amount_to_decrease, new_consumed_drinks, view.drinkcard.budget - amount_to_decrease, null);
                    }

                }
        ).show();

        // Widens the dialog window to full screen width after it is shown.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns false while a rename is open so the row stays selected, and true otherwise, even
     * when no card is bound.
     */
    public boolean StopSelection() {

        // not allowed to close when name is being changed
        if(is_changing_name) return false;

        if(drinkcard == null) return true;

        NotSelected();
        ((Drankkaarten) getContext()).StopSelection(drinkcard);
        return true;
    }

    /**
     * Gives the rename field the name's width, turns the button into a check mark and routes its
     * next click to FinishChangingName.
     */
    public void StartChangingName() {
        if(drinkcard == null) return;

        // make change that there is more space for name editing
        LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) name_text.getLayoutParams();
        layout_params.weight = 0f;
        name_text.setLayoutParams(layout_params);

        layout_params = (LinearLayout.LayoutParams) new_name.getLayoutParams();
        layout_params.weight = 8f;
        new_name.setLayoutParams(layout_params);

        new_name.setHint(drinkcard.name);

        change_name.setText("✓");

        is_changing_name = true;

        DecreaseView view = this;
        change_name.setOnClickListener((view1) -> view.FinishChangingName());
    }

    public void FinishChangingName() {
        if(drinkcard == null) return;

        // Removes the click handler so repeated taps cannot open more dialogs; NameChangeFinished
        // sets it again.
        change_name.setOnClickListener(null);

        new_name_sugestion = new_name.getText().toString();

        // An empty or unchanged name skips the dialog and only restores the layout.
        if(!new_name_sugestion.isEmpty() && !new_name_sugestion.equals(drinkcard.name)) {
            // A name rejected by IsValidNameForADrinkCard is dropped without a dialog.
            if(DrinkCard.IsValidNameForADrinkCard(new_name_sugestion, getContext())) {

                final EditText pass = new EditText(getContext());
                pass.setHint("Pas ...");
                pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                DecreaseView view = this;
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle("Verander naam")
                        .setMessage("Verander de naam van " + drinkcard.name + " in '" + new_name_sugestion + "'.")
                        .setView(pass)
                        .setOnCancelListener((dialog) -> view.NameChangeFinished())
                        .setNegativeButton("Nee", (dialog, id) -> view.NameChangeFinished())
                        .setPositiveButton("Ja", (dialog, id) -> {

                                    if(view.drinkcard == null) return;

                                    // Check if pas is leiding
                                    String corresponding_leiding = Leiding.CheckPas(pass.getText().toString(), view.getContext());

                                    // CheckPas returns the leiding for the pas or null; with null
                                    // the name is left unchanged.
                                    if(corresponding_leiding != null) {
                                        // if data is not hosted by another instance of the app
                                        BluetoothManager bluetooth_manager = Drankkaarten.bluetooth_manager;
                                        if(bluetooth_manager.AppShouldSafeData()) {

                                            // Created before the name is overwritten, so it
                                            // records the old name next to the new one.
                                            VeranderNaam new_named_changing = new VeranderNaam(view.drinkcard.name, view.new_name_sugestion, corresponding_leiding);
                                            Logboek.VoegNiewItemToe(new_named_changing, view.getContext());
                                            view.drinkcard.name = view.new_name_sugestion;
                                            DrinkCard.SafePersonList(((Drankkaarten) view.getContext()).list_of_persons, view.getContext());

                                            bluetooth_manager.PersonNameChanged(new_named_changing);
                                        }
                                    }

                                    // Runs whether or not the pas matched, leaving edit mode in
                                    // both cases.
                                    view.NameChangeFinished();
                                }
                        ).show();
            } else {
                NameChangeFinished();
            }
        } else {
            NameChangeFinished();
        }
    }

    /**
     * Shows the card's current name, which is the new one only when the rename was applied, and
     * clears the stored text so UpdateForItem will not reopen the editor.
     */
    private void NameChangeFinished() {
        if(drinkcard == null) return;

        name_text.setText(drinkcard.name);

        // make change back to how it was before changing name
        LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) name_text.getLayoutParams();
        layout_params.weight = 8f;
        name_text.setLayoutParams(layout_params);

        layout_params = (LinearLayout.LayoutParams) new_name.getLayoutParams();
        layout_params.weight = 0f;
        new_name.setLayoutParams(layout_params);

        change_name.setText("✍");

        is_changing_name = false;
        new_name.setText("");

        drinkcard.new_name_under_construction = null;

        change_name.setOnClickListener((view) -> this.StartChangingName());
    }



}
