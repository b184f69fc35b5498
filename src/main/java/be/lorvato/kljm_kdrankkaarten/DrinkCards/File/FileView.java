/*
 * Shows a drink card as a half-height row with smaller text, whose amount shows the budget
 * followed by how many whole drinks of price_per_drink it covers.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkCards.File;

import android.content.Context;
import android.widget.LinearLayout;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;

public class FileView extends DrinkCardViewItem {

    public long price_per_drink;

    public FileView(Context context, long price_per_drink) {
        super(context);

        this.price_per_drink = price_per_drink;

        // make the layout smaller
        LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) getLayoutParams();
        // Halves the height already set on this view's layout params by the superclass.
        layout_params.height /= 2;
        setLayoutParams(layout_params);

        name_text.setTextSize(14f);

        layout_params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layout_params.weight = 5f;
        amount.setLayoutParams(layout_params);
    }

    @Override
    public void UpdateForItem(DrinkCard drinkcard, int index) {

        super.UpdateForItem(drinkcard, index);

        amount.setTextSize(18);
    }

    @Override
    public void UpdateAmountText() {
        if(drinkcard == null) return;
        // The remainder is removed before dividing: budget 550 and price 200 give (550 − 150) /
        // 200 = 2.
        amount.setText(DrinkCard.BudgetToString(drinkcard.budget) + " = " + (drinkcard.budget - (drinkcard.budget % price_per_drink)) / price_per_drink);
    }

}
