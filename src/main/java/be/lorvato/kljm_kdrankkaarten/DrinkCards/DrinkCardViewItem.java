package be.lorvato.kljm_kdrankkaarten.DrinkCards;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

/*
* A DrinkCardViewItem is a representation of a drinkcard
* */
public class DrinkCardViewItem extends LinearLayout {
    public DrinkCard drinkcard;//The drinkcard that is represented by this view
    /**
     * In dp; DpToPx converts it to pixels for the layout.
     */
    static final int ROW_HEIGHT  = 80;// The drinkcard view list should all have the same height for each row

    public int color;

    public final TextView name_text;    //Text that shows the person name
    public final TextView  amount;      // Text that shows the saldo

    public static int DpToPx(int dp,Context context){
        // Example: 80 dp at density 2.0 gives 160 px. The cast truncates any fraction.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static int PxToDp(int px,Context context){
        return (int)  (px / context.getResources().getDisplayMetrics().density);
    }

    public DrinkCardViewItem(Context context) {
        super(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DpToPx(ROW_HEIGHT,getContext()));
        params.setMargins(0,0, 0,0);
        this.setLayoutParams(params);

        //Make name window
        name_text = new TextView(context);
        name_text.setTextSize(27f);
        name_text.setGravity(Gravity.CENTER_VERTICAL);

        // Width 0 plus weight splits the row: name 8 parts, amount 4 or 3, so the name gets 8/12
        // or 8/11 of the width.
        LayoutParams params2 = new LayoutParams(0,LayoutParams.MATCH_PARENT);
        params2.weight = 8;// width of name window
        // setMargins takes pixels, so this 20 is not scaled by density.
        params2.setMargins(20,0,0,0);
        this.addView(name_text,params2);

        // Make amount window
        amount= new TextView(context);
        amount.setGravity(Gravity.CENTER);
        this.addView(amount);
    }

    public void UpdateForItem(DrinkCard d,int number_of_row){
       /*
       * This method is used to represent a drinkcard in memory in the visual form of this class
       * */
        this.drinkcard = d;

        // Update the text in the name window
        this.name_text.setText(d.name);

        // Now we have to update the amount window
        //In the amount window we can show the money amount for the drankkaart or how much drinks the drankkaart is still worth.

        boolean number_is_budget = true;

        BluetoothManager bt = Drankkaarten.bluetooth_manager;
        // A stored "t" means show euros. When connected without local saving, the server's
        // saldo_as_number decides instead.
        if(bt == null || bt.AppShouldSafeData()){
            number_is_budget = GegevensBeheren.GegevensHalen("number_or_budget_is_budget",this.getContext()).equals("t");
        }
        else if(bt.connected_server.saldo_as_number){ // If we are connected to a server and the server shows the saldo as a number
            number_is_budget = false;
        }

        // Drink counts are shorter than euro strings, so they get larger text and a narrower
        // column.
        amount.setTextSize(number_is_budget ? 30f : 45f);
        LayoutParams params2 = new LayoutParams(0,LayoutParams.MATCH_PARENT);
        params2.weight = (number_is_budget ? 4f : 3f); // width of amount window
        amount.setLayoutParams(params2);

        UpdateAmountText();

        /// Update color /////
        color = (number_of_row%2 != 0) ? Color.rgb(235,247,255) : Color.WHITE;

        // Set the color
        this.setBackgroundColor(color);
    }

    public void UpdateAmountText(){
        // Does nothing until UpdateForItem has set a card.
        if(this.drinkcard == null)
            return;

        boolean number_is_budget = true;

        BluetoothManager bt = Drankkaarten.bluetooth_manager;
        // Same choice as in UpdateForItem; keep both in step, or the text and the column size will
        // disagree.
        if(bt == null || bt.AppShouldSafeData()){
            number_is_budget = GegevensBeheren.GegevensHalen("number_or_budget_is_budget",this.getContext()).equals("t");
        }
        else if(bt.connected_server.saldo_as_number){ // If we are connected to a server and the server shows the saldo as a number
            number_is_budget = false;
        }

        this.amount.setText(number_is_budget? DrinkCard.BudgetToString(this.drinkcard.budget) : Long.toString(this.drinkcard.AmountOfDrinksLeft()));
    }



}
