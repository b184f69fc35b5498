/*
 * Narrows log entries to those whose person name contains the typed text. An EditText runs
 * on_filter_changed on every text change, and LogItemPassesFilter compares the normalised input
 * with the item's person name.
 */
package be.lorvato.kljm_kdrankkaarten.LogView.Filter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.PersonLogItem;

public class LogDCPersonNameFilter extends LogViewFilter {
    private EditText name;

    @Override
    public View GetSpecificFilterInputView(Context context) {
        name = new EditText(context);
        name.setBackgroundColor(0xffccffff);
        name.setPadding(0, 0, 0, 0);
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Runs on every keystroke, so the list is refiltered while typing.
                if(on_filter_changed != null) on_filter_changed.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return name;
    }

    @Override
    public boolean LogItemPassesFilter(LogboekItem item) {
        if(name == null) return true;

        // Case- and space-insensitive substring match
        String name_value = name.getText().toString().replace(" ", "").toLowerCase();

        // Empty input, or input of only spaces, lets every item pass, including items that are not
        // about a person.
        if(name_value.isEmpty()) return true;

        if(!item.IsAboutAPerson()) return false;

        // The cast expects every item whose IsAboutAPerson() is true to be a PersonLogItem; any
        // other class would throw ClassCastException here.
        PersonLogItem person_item = (PersonLogItem) item;

        // Both sides lose spaces and are lower-cased, so typing "Ab C" becomes "abc" and matches a
        // name "Xab Cd", which becomes "xabcd".
        return person_item.AboutPersonName().replace(" ", "").toLowerCase().contains(name_value);
    }

    @Override
    public String Name() {
        return "Naam";
    }

    @Override
    public String SmallDescription() {
        return "Naam";
    }
}
