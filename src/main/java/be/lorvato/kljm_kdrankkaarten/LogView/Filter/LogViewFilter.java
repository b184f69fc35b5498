/*
 * Base for all log filters: GetFilterView builds one horizontal row with the SmallDescription
 * label, the subclass's input view and an "X" remove button. The defaults pass every item and show
 * placeholder text. The owner sets on_filter_changed, which subclasses run when their input
 * changes, and on_remove_filter, which runs when X is clicked. It then asks each filter's
 * LogItemPassesFilter whether an entry stays visible.
 */
package be.lorvato.kljm_kdrankkaarten.LogView.Filter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

public abstract class LogViewFilter {
    /**
     * Both hooks are set by the owner; while either is null, the matching event notifies no one.
     */
    public Runnable on_remove_filter = null;
    public Runnable on_filter_changed = null;

    private LinearLayout view;
    /**
     * While true, GetFilterView returns the same row, so the input widget and its state are kept.
     * Clicking X clears it, so the next call builds a new row and calls GetSpecificFilterInputView
     * again; in the date filters this resets the bound.
     */
    private boolean is_in_view  = false;

    public LinearLayout GetFilterView(Context context) {
        if(this.is_in_view) return this.view;

        this.view = new LinearLayout(context);

        this.view.setPadding(25, 0, 0, 0);
        this.view.setOrientation(LinearLayout.HORIZONTAL);
        this.view.setBackgroundColor(0xffaaffff); //Aqua
        TextView small_desc = new TextView(context);
        small_desc.setText(this.SmallDescription());
        small_desc.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weights splits the row 3:5:2, so the label, input and X take 30, 50 and 20
        // percent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 3f;
        this.view.addView(small_desc, params);
        View custom_part = this.GetSpecificFilterInputView(context);
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 5f;
        this.view.addView(custom_part, params);

        TextView remove_item = new TextView(context);
        remove_item.setText("X");
        remove_item.setGravity(Gravity.CENTER);
        remove_item.setTextColor(0xff0000ff); //Blauw
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 2f;
        this.view.addView(remove_item, params);

        final LogViewFilter filt = this;
        remove_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before the callback runs, so a GetFilterView call made from
                // on_remove_filter already builds a new row.
                filt.is_in_view = false;
                // Verwijder filter in layout
                if(on_remove_filter != null) on_remove_filter.run();
            }
        });

        this.is_in_view = true;
        return this.view;
    }

    public View GetSpecificFilterInputView(Context context) {
        TextView view = new TextView(context);
        view.setText("Geen filter ...");
        return view;
    }

    /**
     * Default passes everything; subclasses override it to narrow the list.
     */
    public boolean LogItemPassesFilter(LogboekItem item) {
        return true;
    }

    public String Name() {
        return "Onbepaalde filter";
    }

    public String SmallDescription() {
        return "Uitleg";
    }
}
