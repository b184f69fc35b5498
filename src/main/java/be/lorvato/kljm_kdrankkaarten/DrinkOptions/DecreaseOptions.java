/*
 * Builds the panel for taking drinks off a DrinkCard in one of two modes: a NumberPicker for a
 * plain count, or a scrollable table of DrinkOptionOrderView tiles, one per active drink option. A
 * Switch swaps the contents of main_view between the two modes. The starting mode comes from key
 * "decrease_options_method_photos" when AppShouldSafeData() is true, and from the connected
 * server's decrease_by_number otherwise. Tiles call back into CanReduceByExtraAmount and
 * NumberIsChangedForOption, so the new balance and the price colours follow the total planned
 * spend. DrinksChosen and SpendedBudget report the result for whichever mode the switch currently
 * shows.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecreaseOptions extends RelativeLayout {
    /**
     * The card being charged; its budget is the ceiling that tile mode never lets the planned
     * spend exceed.
     */
    private final DrinkCard person;
    private RelativeLayout main_view;
    private TextView new_saldo;
    private ScrollView drink_options_scroll;
    private NumberPicker number_picker;
    private Switch shown_option;
    private List<DrinkOptionOrderView> drink_option_views;

    public DecreaseOptions(Context context, DrinkCard person){
        super(context);

        this.person = person;

        main_view = new RelativeLayout(context);
        // View ids 1 to 4 are the anchors for the BELOW and RIGHT_OF rules below and in
        // SwitchToTable, which places the scroll view below id 4 (new_saldo), so renumbering any
        // of them breaks the layout.
        main_view.setId(1);

        addView(main_view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        shown_option = new Switch(context);
        shown_option.setId(3);
        // setChecked fires this listener only when the state actually changes. When the
        // constructor picks table mode, SwitchToTable's setChecked(true) re-enters Switched, which
        // clears main_view and adds the views once more; the second setChecked(true) changes
        // nothing, so it stops there.
        shown_option.setOnCheckedChangeListener((compoundButton, b) -> Switched());

        TextView l = new TextView(context);
        l.setId(2);
        l.setText("  aantal");

        RelativeLayout.LayoutParams modi = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        modi.addRule(RelativeLayout.BELOW, 1);

        addView(l, modi);
        modi = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        modi.addRule(RelativeLayout.BELOW, 1);
        modi.addRule(RelativeLayout.RIGHT_OF, 2);
        addView(shown_option, modi);
        TextView ll = new TextView(context);
        ll.setText("afbeelding");
        modi = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        modi.addRule(RelativeLayout.BELOW, 1);
        modi.addRule(RelativeLayout.RIGHT_OF, 3);
        addView(ll, modi);

        number_picker = new NumberPicker(context);
        number_picker.setMinValue(1);
        // The picker runs from 1 up to the drinks left on the card.
        number_picker.setMaxValue((int)person.AmountOfDrinksLeft());
        // Keeps focus away from the picker's inner text field, so the value changes only by
        // scrolling.
        number_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        new_saldo = new TextView(context);
        new_saldo.setId(4);
        new_saldo.setPadding(20,0,0,3);

        drink_option_views = new ArrayList<>();
        TableLayout choices = new TableLayout(context);
        List<DrinkOption> drink_options = new ArrayList<>();
        for(DrinkOption option: DrinkOption.AllDrinkOptions(context))
            if(option.is_active)
                drink_options.add(option);
        // Three per row unless key "options_per_row" holds a number.
        int options_per_row = 3;
        String d = GegevensBeheren.GegevensHalen("options_per_row", context);
        if(!d.isEmpty())
            options_per_row = Integer.parseInt(d);
        // i is advanced inside the row loop, once per placed option
        for(int i = 0; i < drink_options.size(); ) {
            // Every row gets options_per_row cells separated by 4-pixel spacers, and a spacer row
            // goes before every row except the first. Cells past the last option are filled with
            // empty weighted TextViews so tiles keep the same width: 4 options at 3 per row give a
            // full row, then one tile and two blanks.
            TableRow row = new TableRow(context);
            if(i != 0){
                TableRow tr = new TableRow(context);
                tr.setBackgroundColor(0xffdde1e1);
                View t = new View(context);
                tr.addView(t, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 4));
                choices.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            for(int n = 0; n < options_per_row; n++){
                if(n != 0) {
                    View b = new View(context);
                    b.setBackgroundColor(0xffdde1e1);
                    row.addView(b, new TableRow.LayoutParams(4, LayoutParams.MATCH_PARENT));
                }
                if(i < drink_options.size()){
                    DrinkOptionOrderView b = new DrinkOptionOrderView(context, drink_options.get(i), this);
                    // Colours each price against the full budget before anything is ordered.
                    b.AmountLeftForPerson(person.budget);
                    drink_option_views.add(b);
                    // Width 0 with weight 1 splits the row evenly; the tile's own onMeasure then
                    // makes its height equal to that width.
                    TableRow.LayoutParams lay = new TableRow.LayoutParams(0, 0);
                    lay.weight = 1;
                    row.addView(b, lay);
                    i++;
                } else {
                    TextView empty = new TextView(context);
                    TableRow.LayoutParams lay = new TableRow.LayoutParams(0, 0);
                    lay.weight = 1;
                    row.addView(empty, lay);
                }
            }
            choices.addView(row);
        }

        drink_options_scroll = new ScrollView(context);
        if(drink_options.size() == 0){
            TextView empty = new TextView(context);
            empty.setText("Nog geen consumpties ingesteld, je kan dit aanvullen bij de instellingen.");
            empty.setGravity(Gravity.CENTER);
            drink_options_scroll.addView(empty, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else
            drink_options_scroll.addView(choices, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        boolean pictures_mode;
        BluetoothManager b = Drankkaarten.bluetooth_manager;
        String d2 = GegevensBeheren.GegevensHalen("decrease_options_method_photos", context);
        // The stored choice is used only when AppShouldSafeData() is true; otherwise the connected
        // server decides through decrease_by_number.
        if(b.AppShouldSafeData()) {
            pictures_mode = d2.equals("1");
        } else {
            pictures_mode = !b.connected_server.decrease_by_number;
        }

        if(pictures_mode){
            SwitchToTable();
        } else {
            SwitchToQuantity();
        }
    }

    private void Switched(){
        // Both switch methods add their views to main_view, so it is emptied first to avoid adding
        // a child that already has a parent.
        main_view.removeAllViewsInLayout();
        if(shown_option.isChecked()){
            SwitchToTable();
        } else {
            SwitchToQuantity();
        }
    }

    /**
     * Writes an empty value to the mode key only when AppShouldSafeData() is true, whereas
     * SwitchToTable always writes "1".
     */
    private void SwitchToQuantity(){
        if(Drankkaarten.bluetooth_manager.AppShouldSafeData())
            GegevensBeheren.GegevensOpslaan("", "decrease_options_method_photos", getContext());
        RelativeLayout.LayoutParams t = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        main_view.addView(number_picker, t);
        shown_option.setChecked(false);
    }

    private void SwitchToTable(){
        GegevensBeheren.GegevensOpslaan("1", "decrease_options_method_photos", getContext());

        // Shows the full card budget; NumberIsChangedForOption replaces it with the remaining
        // amount once a tile count changes.
        new_saldo.setText("Nieuw saldo: " + DrinkCard.BudgetToString(person.budget));
        RelativeLayout.LayoutParams t = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        main_view.addView(new_saldo, t);
        t = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DrinkOptionsScrollHeight());
        t.addRule(RelativeLayout.BELOW,4);
        main_view.addView(drink_options_scroll, t);
        shown_option.setChecked(true);
    }

    /**
     * Rows are the tile count divided by 3 and rounded up (at least 1), and each row is a third of
     * the screen width tall, capped at half the screen height. With 7 tiles on a 1080x1920 screen:
     * (7+2)/3 = 3 rows, 3 × 360 = 1080, so the height is capped at 960. The divisor is always 3,
     * whatever options_per_row is set to.
     */
    private int DrinkOptionsScrollHeight(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)drink_options_scroll.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int height     = displayMetrics.heightPixels / 2;
        int width      = displayMetrics.widthPixels;

        int number_of_rows = drink_option_views.size()+2;
        number_of_rows = (number_of_rows - number_of_rows%3) / 3;
        number_of_rows = Math.max(number_of_rows,1);
        int row_height = width / 3;
        return Math.min(row_height*number_of_rows, height);
    }

    /**
     * In quantity mode the result is a single entry under key 0 holding the picker value; in tile
     * mode it maps each option id to its count, leaving out options with a count of 0.
     */
    public Map<Long,Long> DrinksChosen(){
        Map<Long,Long> n = new HashMap<>();
        if(!shown_option.isChecked())
            n.put((long)0, (long)number_picker.getValue());
        else
            for(DrinkOptionOrderView bb: drink_option_views){
                long d = bb.GetNumber();
                if(d!=0)
                    n.put(bb.drink_option.id, d);
            }
        return n;
    }

    /**
     * Quantity mode prices the picked count through BudgetForNumberOfDrinks, while tile mode adds
     * up count × price over all tiles.
     */
    public long SpendedBudget(){
        long r = 0;
        if(!shown_option.isChecked()){
            r = DrinkCard.BudgetForNumberOfDrinks(number_picker.getValue(), getContext());
        } else {
            for(DrinkOptionOrderView bb: drink_option_views){
                r += bb.CurrentPlannedBudgetToSpend();
            }
        }
        return r;
    }

    /**
     * Always false in quantity mode. In tile mode, with a budget of 500, a planned 300 and an
     * extra 250, the total is 550, so the answer is false.
     */
    public boolean CanReduceByExtraAmount(long extra_to_spend){
        if(!shown_option.isChecked()) return false;
        long v = extra_to_spend;
        for(DrinkOptionOrderView bb: drink_option_views)
            v += bb.CurrentPlannedBudgetToSpend();
        return v <= person.budget;
    }

    /**
     * Works out the remaining balance as budget minus all planned spending, shows it, and then
     * lets each tile turn its price red if it no longer fits.
     */
    public void NumberIsChangedForOption(DrinkOptionOrderView option){
        long v = person.budget;
        for(DrinkOptionOrderView bb: drink_option_views)
            v -= bb.CurrentPlannedBudgetToSpend();
        new_saldo.setText("Nieuw saldo: " + DrinkCard.BudgetToString(v));
        for(DrinkOptionOrderView bb: drink_option_views)
            bb.AmountLeftForPerson(v);
    }
}
