/*
 * Narrows log entries to those about one consumption type, chosen from a spinner. The constructor
 * builds the spinner labels, two fixed entries followed by each drink option's name, and a map
 * from each name to its id. GetSpecificFilterInputView shows those labels and runs
 * on_filter_changed on every selection. LogItemPassesFilter reads the current label and asks the
 * item whether it holds the matching id. Items that are not a DrinkOptionItem never pass, whatever
 * is selected.
 */
package be.lorvato.kljm_kdrankkaarten.LogView.Filter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.FilePreview;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.DrinkOptionItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrinkOptionFilter extends LogViewFilter {
    /**
     * Order here is the spinner order: position 0 is "Alles", 1 is "Niet gespecifieerd", then
     * drink option names in the order the option list gives them.
     */
    private List<String> keys = new ArrayList<>();
    /**
     * Holds only drink option names; the two fixed labels are handled directly in
     * LogItemPassesFilter. If two options share a name, the later id replaces the earlier one here
     * while both names stay in keys.
     */
    private Map<String, Long> filter_options_list;

    private Spinner spinner;

    public DrinkOptionFilter(Context context) {
        this.keys.add("Alles");
        this.keys.add("Niet gespecifieerd");
        this.filter_options_list = new HashMap<>();

        List<DrinkOption> drink_options;

        // In a file preview, use the drink options of the previewed file
        if(context instanceof FilePreview) {
            drink_options = ((FilePreview) context).file.drink_options;
        } else {
            drink_options = DrinkOption.AllDrinkOptions(context);
        }

        for(DrinkOption option : drink_options) {
            this.filter_options_list.put(option.name, option.id);
            this.keys.add(option.name);
        }
    }

    @Override
    public View GetSpecificFilterInputView(Context context) {
        spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, this.keys);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(on_filter_changed != null) on_filter_changed.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Leeg
            }
        });

        return spinner;
    }

    @Override
    public boolean LogItemPassesFilter(LogboekItem item) {
        if(!(item instanceof DrinkOptionItem)) return false;
        // Before the input row is built, every DrinkOptionItem passes.
        if(spinner == null) return true;

        if(spinner.getSelectedItem() == null) return true;

        String selected_item = (String) spinner.getSelectedItem();

        if(selected_item.equals("Alles")) return true;

        DrinkOptionItem drink_option_item = (DrinkOptionItem) item;

        // "Niet gespecifieerd" is tested as drink option id 0.
        if(selected_item.equals("Niet gespecifieerd")) return drink_option_item.HasDrinkOption(0L);

        // Example: with an option named "Cola" whose id is 4, selecting "Cola" looks up 4 and
        // passes only items for which HasDrinkOption(4L) is true.
        return drink_option_item.HasDrinkOption(this.filter_options_list.get(selected_item));
    }

    @Override
    public String Name() {
        return "Consumptie";
    }

    @Override
    public String SmallDescription() {
        return "Consumptie:";
    }
}
