/*
 * Narrows log entries to one kind chosen from a spinner of Dutch labels. The constructor fills a
 * map from each label to a short kind code, and a separate list that fixes the spinner order.
 * Selecting an entry runs on_filter_changed. LogItemPassesFilter then looks up the selected
 * label's code and compares it with item.Soort().
 */
package be.lorvato.kljm_kdrankkaarten.LogView.Filter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogKindFilter extends LogViewFilter {

    /**
     * "Alles" maps to null and is never looked up, since LogItemPassesFilter returns early for it.
     */
    private Map<String, String> filter_options_list = new HashMap<String, String>();
    /**
     * Kept apart from the map because a HashMap has no fixed iteration order; the spinner shows
     * labels exactly in the order added here.
     */
    private List<String> keys;

    private Spinner spinner;

    public LogKindFilter() {
        // Every label added to keys below must also be a key here, since filtering looks up the
        // selected label in this map.
        this.filter_options_list.put("Alles", null);
        this.filter_options_list.put("Persoon toegevoegd", "NP");
        this.filter_options_list.put("Persoon verwijderd", "VP");
        this.filter_options_list.put("Bedrag Verhoogd", "VHB");
        this.filter_options_list.put("Bedrag Verlaagd", "VLB");
        this.filter_options_list.put("Data gereset", "RD");
        this.filter_options_list.put("Teruggegaan", "GT");
        this.filter_options_list.put("Kost veranderd", "KV");
        this.filter_options_list.put("Toestel ID veranderd", "TIDV");
        this.filter_options_list.put("Backup opgehaald", "HBO");
        this.filter_options_list.put("Naam veranderd", "VN");
        this.filter_options_list.put("Wachtwoord veranderd", "VDP");
        this.filter_options_list.put("Maak foto's", "MP");
        this.filter_options_list.put("Bluetooth status veranderd", "BSC");
        this.filter_options_list.put("Bluetooth mode veranderd", "BMC");
        this.filter_options_list.put("Nieuwe drank", "NDO");
        this.filter_options_list.put("Change drink optie", "CDO");
        this.filter_options_list.put("Change drink optie positie", "CDOP");
        this.filter_options_list.put("Consumpties Reset data", "CRD");
        this.filter_options_list.put("Deleted drink optie", "DDO");

        // Must list the same labels as the map above; only the order comes from this list.
        keys = new ArrayList<String>();
        keys.add("Alles");
        keys.add("Persoon toegevoegd");
        keys.add("Persoon verwijderd");
        keys.add("Bedrag Verhoogd");
        keys.add("Bedrag Verlaagd");
        keys.add("Data gereset");
        keys.add("Teruggegaan");
        keys.add("Kost veranderd");
        keys.add("Toestel ID veranderd");
        keys.add("Backup opgehaald");
        keys.add("Naam veranderd");
        keys.add("Wachtwoord veranderd");
        keys.add("Maak foto's");
        keys.add("Bluetooth status veranderd");
        keys.add("Bluetooth mode veranderd");
        keys.add("Nieuwe drank");
        keys.add("Change drink optie");
        keys.add("Change drink optie positie");
        keys.add("Consumpties Reset data");
        keys.add("Deleted drink optie");
    }


    @Override
    public View GetSpecificFilterInputView(Context context) {
        spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, this.keys);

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
        // Before the input row is built, every item passes.
        if(spinner == null) return true;

        // With no selection, nothing is filtered.
        if(spinner.getSelectedItem() == null) return true;

        String selected_item = (String) spinner.getSelectedItem();

        if(selected_item.equals("Alles")) return true;

        // Example: selecting "Kost veranderd" gives "KV", so only items whose Soort() returns
        // exactly "KV" pass; String.equals is case-sensitive.
        return this.filter_options_list.get(selected_item).equals(item.Soort());
    }

    @Override
    public String Name() {
        return "Soort";
    }

    @Override
    public String SmallDescription() {
        return "Op soort:";
    }
}
