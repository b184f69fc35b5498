/*
 * Horizontal translucent bar holding camera, Bluetooth and download items in that order. The
 * constructor only builds them. UpdateItems must be called to set their visibility from stored
 * settings and to push the Bluetooth manager's server or client state into the items. GetHeight
 * gives the pixel size the items use for their square icons.
 */
package be.lorvato.kljm_kdrankkaarten.StateBar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.R;

public class StateBar extends LinearLayout
{
	private static int HEIGHT = 18; // DP

	private Context context;

	public ImageItem camera_item;
    public BluetoothItem bluetooth_item;
	public DownloadItem download_item;

	/**
	 * 18 dp converted to pixels for the current screen density.
	 */
	public static int GetHeight(Context context)
	{
		return DrinkCardViewItem.DpToPx(HEIGHT, context);
	}

	public StateBar(Context c)
	{
		super(c);
		this.context = c;

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0x33000000);

		camera_item = new ImageItem(R.drawable.camera, c);
		AddItem(camera_item);
		bluetooth_item = new BluetoothItem(c);
		AddItem(bluetooth_item);
		download_item = new DownloadItem(c);
		AddItem(download_item);
	}

	private void AddItem(StateBarItem item)
	{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// 10 px spacing on each side of every item.
		p.setMargins(10,0,10,0);
		addView(item, p);
	}

	public void UpdateItems()
	{
		camera_item.setVisibility(GegevensBeheren.GegevensHalen("make_photos", context).equals("t") ? View.VISIBLE : View.INVISIBLE);
		bluetooth_item.setVisibility(GegevensBeheren.GegevensHalen("use_bluetooth", context).equals("t") ? View.VISIBLE : View.INVISIBLE);
		// Hidden again on each call; only the connected-client branch can show it.
		download_item.setVisibility(View.INVISIBLE);
		// A running server socket wins over a client connection; with neither, the red icon is
		// shown.
		if(Drankkaarten.bluetooth_manager.serversocket != null)
		{
			bluetooth_item.UpdateNumber(Drankkaarten.bluetooth_manager.connected_clients.size());
			bluetooth_item.ChangeIcon(BluetoothItem.BLUTOOTH_SERVER_OK);
		}
		else if(Drankkaarten.bluetooth_manager.connected_server != null)
		{
			bluetooth_item.ChangeIcon(BluetoothItem.BLUTOOTH_CLIENT_CONNECTED);
			download_item.setVisibility(Drankkaarten.bluetooth_manager.connected_server.ReceivingLogItems() ? View.VISIBLE : View.INVISIBLE);
		}
		else
		{
			bluetooth_item.ChangeIcon(BluetoothItem.BLUTOOTH_NOTHING);
		}
	}
}
