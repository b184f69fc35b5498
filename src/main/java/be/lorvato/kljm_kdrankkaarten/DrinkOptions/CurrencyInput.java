/*
 * An EditText for euro amounts that rewrites whatever is typed into a "€ " prefixed text with at
 * most two digits after the first point, and reads that text back as a whole number of cents. A
 * TextWatcher does the rewriting, and because its own setText fires the watcher again, the
 * was_user flag makes that nested call return at once. SetHint shows a price in cents as a euro
 * hint, and CurrencyValue turns the current text into cents.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class CurrencyInput extends EditText {

    /**
     * False only between a setText made by the watcher and the watcher call that setText triggers;
     * that call sets it back to true and skips reformatting, so the watcher never loops on its own
     * edits.
     */
    private boolean was_user = true;

    public CurrencyInput(Context context) {
        super(context); Init();
    }

    public CurrencyInput(Context context, AttributeSet attributeSet) {
        super(context, attributeSet); Init();
    }

    public CurrencyInput(Context context, AttributeSet attributeSet, int i){
        super(context,attributeSet, i); Init();
    }

    private void Init(){
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        SetHint(0);
        setText("");
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(!was_user){
                    was_user = true;
                    return;
                }
                // The prefix and spaces are stripped so the text can be rebuilt from the bare
                // number, e.g. "€ 3.5" becomes "3.5".
                String new_text = getText().toString().replace("€","").replace(" ","");

                // Empty input clears the field completely, leaving only the hint, instead of
                // showing a bare "€ ".
                if(new_text.isEmpty()){
                    was_user = false;
                    setText("");
                    setSelection(0);
                    return;
                }

                String new_new_text = "€ ";
                byte[] bytes = new_text.getBytes();
                // -1 means no point has been seen yet; from the first point on, it counts the
                // characters kept after it and drops any beyond two, so "12.345" becomes "€
                // 12.34". A second point counts as one of those two characters.
                int digits_after_point = -1;
                for (byte aByte : bytes) {
                    char c = (char) aByte;
                    if (digits_after_point == -1) {
                        new_new_text += c;
                        if(c == '.'){
                            digits_after_point = 0;
                        }
                    } else {
                        if(digits_after_point < 2){
                            new_new_text += c;
                            digits_after_point++;
                        }
                    }
                }

                was_user = false;
                int e = getSelectionStart();
                // The caret is kept at index 3 or later, past the two-character "€ " prefix, and
                // is then clamped to the new length because dropped digits can make the text
                // shorter.
                e = e < 3 ? 3 : e;
                setText(new_new_text);
                setSelection(Math.min(e, getText().toString().length()));
            }
        });
    }

    /**
     * Counts the characters after the first point (byte 46), removes the points and pads to two
     * decimals: "€ 2.5" gives "25" plus "0", which is 250, and "€ 7" gives "700".
     */
    public long CurrencyValue(){
        String e = getText().toString().replace("€","").replace(" ","");
        byte[] bytes = e.getBytes();
        boolean point = false;
        int digits_after_point = 0;
        for (byte aByte : bytes) {
            if(!point){
                if(aByte == 46){
                    point = true;
                }
            } else {
                digits_after_point++;
            }
        }
        String amount = e.replace(".", "");
        amount += digits_after_point == 0 ? "00" : digits_after_point == 1 ? "0" : "";
        return Long.parseLong(amount);
    }

    /**
     * The price is in cents, and zero or below shows just "€". For 1205, left is 5 and right is
     * 12, giving "€ 12.05".
     */
    public void SetHint(long price){
        if(price <= 0){
            super.setHint("€");
            return;
        }
        long left = price % 100;
        long right = (price - left) / 100;
        String left_string = Long.toString(right) + "." + (left < 10 ? "0" : "") + Long.toString(left);
        super.setHint("€ " + left_string);
    }
}
