/*
 * Keeps log entries stamped at or after the start of a chosen day. The input is a clickable
 * TextView that opens a dialog holding a SpinnerDatePicker, prefilled from the date the TextView
 * shows. On Ok the picked date becomes local midnight in milliseconds, is stored in from_time, and
 * is written back into the TextView. It then runs on_filter_changed. LogItemPassesFilter compares
 * each item's tijd against from_time.
 */
package be.lorvato.kljm_kdrankkaarten.LogView.Filter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LogFromDateFilter extends LogViewFilter {

    /**
     * Lower bound in epoch milliseconds; 0 means no bound, so every item with a non-negative tijd
     * passes.
     */
    private long from_time = 0L;

    @Override
    public View GetSpecificFilterInputView(Context context) {
        final Context con = context;
        // A new row shows no date, so it passes every item again.
        from_time = 0L;

        final TextView button = new TextView(context);
        button.setText("../../....");
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0xffccffff);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SpinnerDatePicker sdp = new SpinnerDatePicker(con);

                // Prefill the picker with the previously chosen date
                String old_value = button.getText().toString();
                // The TextView text is the only record of the chosen date, so it is parsed back;
                // the split relies on the exact " / " format written on Ok.
                if(!old_value.equals("../../....")) {
                    String[] el = old_value.split(" / ");
                    sdp.SetDay(Integer.parseInt(el[0]));
                    sdp.SetMonth(Integer.parseInt(el[1]));
                    sdp.SetYear(Integer.parseInt(el[2]));
                }

                new AlertDialog.Builder(con).setTitle("Vanaf welke dag?")
                        .setMessage("Duid de dag aan vanaf dewelke de logitems moeten getoond worden.")
                        .setView(sdp)
                        .setNegativeButton("Annuleer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Mag leeg
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Calendar months are zero-based while the picker shows 1 to 12,
                                // so picker month 3 becomes calendar month 2, which is March. The
                                // time of day is midnight in the default time zone, so the chosen
                                // day itself is included.
                                Calendar cal = new GregorianCalendar(sdp.GetYear(), sdp.GetMonth() - 1, sdp.GetDay());

                                // This format must stay in step with the split in the click
                                // handler above.
                                button.setText(sdp.GetDay() + " / " + sdp.GetMonth() + " / " + sdp.GetYear());

                                // Set before the callback runs, so a refilter triggered by it
                                // already uses the new bound.
                                from_time = cal.getTimeInMillis();
                                if(on_filter_changed != null) on_filter_changed.run();
                            }
                        }).show();
            }
        });

        return button;
    }


    @Override
    public boolean LogItemPassesFilter(LogboekItem item) {
        // Inclusive: an item stamped exactly at the chosen midnight passes.
        return item.tijd >= from_time;
    }

    @Override
    public String Name() {
        return "Vanaf datum";
    }

    @Override
    public String SmallDescription() {
        return "Vanaf";
    }
}
