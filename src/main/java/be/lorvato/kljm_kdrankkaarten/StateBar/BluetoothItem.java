/*
 * Shows Bluetooth state in one horizontal row: an icon, then a client count, a signal-bars icon
 * and an RSSI debug text. ChangeIcon decides which of these take width: the count only in server
 * mode, the bars and debug text otherwise. SignalStrengthChanged folds each RSSI sample into a
 * time-weighted average, and that average picks the bars image.
 */
package be.lorvato.kljm_kdrankkaarten.StateBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.R;

public class BluetoothItem extends StateBarItem
{
	private ImageView imageview;
	private TextView textview;
	private ImageView signalview;
	private TextView rssi_value;

	/**
	 * ChangeIcon compares its argument only against BLUTOOTH_SERVER_OK, so any other value shows
	 * the signal bars instead of the count.
	 */
	public static int BLUTOOTH_SERVER_OK = R.drawable.bluetooth;
	public static int BLUTOOTH_CLIENT_CONNECTED = R.drawable.bluetooth_green;
	public static int BLUTOOTH_CLIENT_CONNECTING = R.drawable.bluetooth_orange;
	public static int BLUTOOTH_NOTHING = R.drawable.bluetooth_red;

	public static boolean RSSI_DEBUG = false;

	private int number = 0;
	/**
	 * Running RSSI average, starting at 0; prev_time_rssi also starts at 0, so the first sample's
	 * gap is huge and that sample replaces the 0.
	 */
	private double prev_rssi = 0;
	private long prev_time_rssi = 0;

	private Context context;

	public BluetoothItem(Context c)
	{
		super(c);
		context = c;

		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		imageview = new ImageView(c);
		imageview.setImageResource(R.drawable.bluetooth);
		layout.addView(imageview, new RelativeLayout.LayoutParams(StateBar.GetHeight(c), ViewGroup.LayoutParams.MATCH_PARENT));

		textview = new TextView(c);
		UpdateNumber(number);
		textview.setTextColor(0xFFFFFFFF);
		// Starts at zero width; ChangeIcon widens it in server mode.
		layout.addView(textview, new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

		signalview = new ImageView(c);
		signalview.setImageResource(R.drawable.nul);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			layout.addView(signalview, new RelativeLayout.LayoutParams(StateBar.GetHeight(c), ViewGroup.LayoutParams.MATCH_PARENT));

		rssi_value = new TextView(c);
		rssi_value.setTextColor(0xFFFFFFFF);
		// Zero width keeps the debug text hidden unless RSSI_DEBUG lets ChangeIcon widen it.
		layout.addView(rssi_value, new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

		addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void UpdateNumber(int number)
	{
		this.number = number;
		textview.setText(Integer.toString(this.number));
	}

	public void ChangeIcon(int icon)
	{
		imageview.setImageResource(icon);
		textview.setVisibility(icon == BLUTOOTH_SERVER_OK ? View.VISIBLE : View.INVISIBLE);
		android.view.ViewGroup.LayoutParams p = textview.getLayoutParams();
		// Zero width as well as INVISIBLE, so a hidden count takes no room in the row.
		p.width = icon == BLUTOOTH_SERVER_OK ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		textview.setLayoutParams(p);

		p = signalview.getLayoutParams();
		p.width = icon != BLUTOOTH_SERVER_OK ? StateBar.GetHeight(context) : 0;
		signalview.setLayoutParams(p);

		if(RSSI_DEBUG)
		{
			p = rssi_value.getLayoutParams();
			p.width = icon != BLUTOOTH_SERVER_OK ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			rssi_value.setLayoutParams(p);
		}
	}

	public void SignalStrengthChanged(int rssi)
	{
		// Exponential moving average, weighted by the time since the previous sample
		double delta_time = System.currentTimeMillis() - prev_time_rssi;
		// Weight of the new sample: the longer the gap, the older the average. A 0 ms gap gives 0;
		// a 100 ms gap gives 1 - exp(-3), about 0.95, and the first sample gives 1.
		double sample_factor = 1.0 - Math.exp(-delta_time * 0.03);

		// Example: an average of -20 and a new sample of -10 after 100 ms give 0.95 * -10 + 0.05 *
		// -20 = -10.5.
		prev_rssi = sample_factor * rssi + (1.0 - sample_factor) * prev_rssi;

		// Rounds to two decimals: -10.4567 becomes -1045.67, which rounds to -1046 and then reads
		// -10.46.
		rssi_value.setText("  " + rssi + " dBm (averaged: " + (Math.round(prev_rssi * 100) / 100.0) + " dBm)  ");

		// Bars drop one step for each 7 dB below -7; the averaged -10.5 from above shows vier, and
		// -35 or lower shows nul.
		if(prev_rssi > -7)
			signalview.setImageResource(R.drawable.vijf);
		else if(prev_rssi > -14)
			signalview.setImageResource(R.drawable.vier);
		else if(prev_rssi > -21)
			signalview.setImageResource(R.drawable.drie);
		else if(prev_rssi > -28)
			signalview.setImageResource(R.drawable.twee);
		else if(prev_rssi > -35)
			signalview.setImageResource(R.drawable.een);
		else
			signalview.setImageResource(R.drawable.nul);

		// Stamped after the update, so the next call measures its gap from this sample.
		prev_time_rssi = System.currentTimeMillis();
	}
}
