/*
 * Keeps log entries stamped no later than the end of a chosen day. The input is a clickable
 * TextView that opens a dialog holding a SpinnerDatePicker, prefilled from the date the TextView
 * shows. On Ok the bound becomes local midnight at the start of the day after the chosen date, is
 * stored in until_time, and the date is shown. It then runs on_filter_changed. LogItemPassesFilter
 * compares each item's tijd against until_time.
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

public class LogUntilDateFilter extends LogViewFilter {

    /**
     * Until a date is picked, the bound is the time this filter's row was built, so items logged
     * later are excluded.
     */
    private long until_time = System.currentTimeMillis();

    @Override
    public View GetSpecificFilterInputView(Context context) {
        final Context con = context;
        // A new row shows no date, so it starts again from the time it was built.
        until_time = System.currentTimeMillis();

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
                // The TextView text is the only record of the chosen date; the split relies on the
                // " / " format written on Ok.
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
                                // so the picker month is lowered by one; the time is midnight in
                                // the default time zone.
                                Calendar cal = new GregorianCalendar(sdp.GetYear(), sdp.GetMonth() - 1, sdp.GetDay());

                                // This format must stay in step with the split in the click
                                // handler above.
                                button.setText(sdp.GetDay() + " / " + sdp.GetMonth() + " / " + sdp.GetYear());

                                // Include the whole chosen day, also one of 23 or 25 hours
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                // Example: picking day 31 of month 1 becomes midnight of day 1 of
                                // month 2, because Calendar.add rolls over the month end; every
                                // item logged on day 31 then passes.
                                until_time = cal.getTimeInMillis();
                                if(on_filter_changed != null) on_filter_changed.run();
                            }
                        }).show();
            }
        });

        return button;
    }


    @Override
    public boolean LogItemPassesFilter(LogboekItem item) {
        // Inclusive, so an item stamped exactly at the next day's midnight also passes.
        return item.tijd <= until_time;
    }

    @Override
    public String Name() {
        return "Tot datum";
    }

    @Override
    public String SmallDescription() {
        return "Tot";
    }
}
