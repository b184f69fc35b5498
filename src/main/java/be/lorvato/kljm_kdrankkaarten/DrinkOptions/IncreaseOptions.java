/*
 * Lets the user choose how much to add, either as a number of drinks from a picker (1 to 100,
 * starting at 10) or as a currency amount. A switch flips between the two inside a top container.
 * The starting mode comes from a stored setting or from the connected server, and
 * MustIncreaseByAmount turns whichever mode is shown into one amount.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions;

import android.content.Context;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

public class IncreaseOptions extends RelativeLayout {
	/**
	 * Holds one of number_picker or plus_amount at a time, swapped by the Switch methods.
	 */
	private RelativeLayout main_view;
	private Switch shown_option;
	private NumberPicker number_picker;
	private CurrencyInput plus_amount;

	public IncreaseOptions(Context context) {
		super(context);

		main_view = new RelativeLayout(context);
		main_view.setId(1);
		addView(main_view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		shown_option = new Switch(context);
		shown_option.setId(3);
		shown_option.setOnCheckedChangeListener((buttonView, isChecked) -> Switched());

		TextView label = new TextView(context);
		// These controls sit in a row below main_view: aantal, the switch, then bedrag, so
		// unchecked means quantity and checked means amount.
		label.setId(2);
		label.setText("  aantal");

		RelativeLayout.LayoutParams label_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		label_params.addRule(RelativeLayout.BELOW, 1);
		addView(label, label_params);

		RelativeLayout.LayoutParams switch_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		switch_params.addRule(RelativeLayout.BELOW, 1);
		switch_params.addRule(RelativeLayout.RIGHT_OF, 2);
		addView(shown_option, switch_params);

		TextView label2 = new TextView(context);
		label2.setText("bedrag");

		RelativeLayout.LayoutParams label2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		label2_params.addRule(RelativeLayout.BELOW, 1);
		label2_params.addRule(RelativeLayout.RIGHT_OF, 3);
		addView(label2, label2_params);

		number_picker = new NumberPicker(context);
		number_picker.setMinValue(1);
		number_picker.setMaxValue(100);
		number_picker.setValue(10);
		number_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		plus_amount = new CurrencyInput(context);

		//Load shown option
		BluetoothManager bluetooth_manager = Drankkaarten.bluetooth_manager;
		// This local String hides the switch field for the rest of the constructor; the Switch
		// methods still use the field.
		String shown_option = GegevensBeheren.GegevensHalen("decrease_options_method_photos", context);
		Boolean must_show_amount;
		// When the app keeps its own data, the stored setting decides, with 1 meaning amount;
		// otherwise the server's saldo_as_number flag chooses quantity.
		if(bluetooth_manager.AppShouldSafeData())
		{
			must_show_amount = shown_option.equals("1");
		}
		else
		{
			must_show_amount = !bluetooth_manager.connected_server.saldo_as_number;
		}

		// The switch starts unchecked, so the setChecked(true) in SwitchToAmount fires the
		// listener, which clears main_view and adds plus_amount again. The second setChecked
		// changes nothing, which leaves one child.
		if(must_show_amount)
		{
			SwitchToAmount();
		}
		else {
			SwitchToQuantity();
		}

	}

	private void Switched()
	{
		// Clearing is required because both Switch methods add a view; without it, toggling would
		// stack both inputs.
		main_view.removeAllViewsInLayout();

		if(shown_option.isChecked())
		{
			SwitchToAmount();
		}
		else {
			SwitchToQuantity();
		}

	}

	private void SwitchToQuantity()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		main_view.addView(number_picker, params);
		shown_option.setChecked(false);
	}

	private void SwitchToAmount()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		main_view.addView(plus_amount, params);
		shown_option.setChecked(true);
	}

	public long MustIncreaseByAmount()
	{
		if(!shown_option.isChecked())
		{
			// Quantity mode multiplies the picked count by the price per drink; for example, 10
			// drinks at 150 give 1500.
			return number_picker.getValue()*DrinkCard.PricePerDrink(getContext());
		}
		else {
			return plus_amount.CurrencyValue();
		}
	}

}
