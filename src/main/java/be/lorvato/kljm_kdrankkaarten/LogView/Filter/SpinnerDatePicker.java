/*
 * A date input made of three NumberPickers, day 1 to 31, month 1 to 12 and year from last year to
 * this year. They are laid out as a label row above a picker row, and each starts at today's date.
 * The setters ignore values outside a picker's range. The getters return the shown values, with
 * the month 1-based. The date filters read them to build a GregorianCalendar.
 */
package be.lorvato.kljm_kdrankkaarten.LogView.Filter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

public class SpinnerDatePicker extends LinearLayout {
    /**
     * Days run 1 to 31 for every month; GregorianCalendar is lenient by default, so in the filters
     * day 31 of month 4 becomes day 1 of month 5.
     */
    private NumberPicker days;
    private NumberPicker months;
    private NumberPicker years;


    public SpinnerDatePicker(Context context) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);

        LinearLayout upper_part = new LinearLayout(context);
        upper_part.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout lower_part = new LinearLayout(context);
        lower_part.setOrientation(LinearLayout.HORIZONTAL);

        TextView label = new TextView(context);
        label.setText("Dag");
        label.setGravity(Gravity.CENTER);
        days = new NumberPicker(context);
        days.setMinValue(1);
        days.setMaxValue(31);
        // Calendar.getInstance() uses the default time zone, so "today" is the device's local
        // date.
        days.setValue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        parms.weight = 1f;

        upper_part.addView(label, parms);
        lower_part.addView(days, parms);

        label = new TextView(context);
        label.setText("Maand");
        label.setGravity(Gravity.CENTER);
        months = new NumberPicker(context);
        months.setMinValue(1);
        months.setMaxValue(12);
        // Calendar.MONTH is zero-based, so one is added to match the 1 to 12 range.
        months.setValue(Calendar.getInstance().get(Calendar.MONTH) + 1);

        parms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        parms.weight = 1f;

        upper_part.addView(label, parms);
        lower_part.addView(months, parms);

        label = new TextView(context);
        label.setText("Jaar");
        label.setGravity(Gravity.CENTER);
        years = new NumberPicker(context);
        // Only two years can be chosen: with current year Y the range is Y-1 to Y.
        years.setMinValue(Calendar.getInstance().get(Calendar.YEAR) - 1);
        years.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        years.setValue(Calendar.getInstance().get(Calendar.YEAR));

        parms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // The year column gets weight 2, so the columns split 1:1:2 across the width.
        parms.weight = 2f;

        upper_part.addView(label, parms);
        lower_part.addView(years, parms);

        // Both rows span the full width; their height follows their content.
        parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        this.addView(upper_part, parms);
        this.addView(lower_part, parms);
    }

    public int GetDay() {
        return this.days.getValue();
    }

    public void SetDay(int day) {
        // An out-of-range value is dropped silently and the previous value stays, so prefilling a
        // year older than last year keeps the current year.
        if(day >= this.days.getMinValue() && day <= this.days.getMaxValue()) {
            this.days.setValue(day);
        }
    }

    public int GetMonth() {
        return this.months.getValue();
    }

    public void SetMonth(int month) {
        // Same rule: only 1 to 12 is accepted.
        if(month >= this.months.getMinValue() && month <= this.months.getMaxValue()) {
            this.months.setValue(month);
        }
    }

    public int GetYear() {
        return this.years.getValue();
    }

    public void SetYear(int year) {
        // A year outside last year to this year is ignored, leaving the picker at its current
        // value.
        if(year >= this.years.getMinValue() && year <= this.years.getMaxValue()) {
            this.years.setValue(year);
        }
    }
}
