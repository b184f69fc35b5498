/*
 * Records a switch of the Bluetooth role, keeping only the new mode number in the fourth
 * serialized field and deriving the earlier role as the opposite of it.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;

public class BluetoothModeChange extends LogboekItem
{
    public int bluetooth_mode_new;

    public BluetoothModeChange(String[] item_delen)
    {
        super(item_delen);
        bluetooth_mode_new = Integer.parseInt(item_delen[3]);
    }

    public BluetoothModeChange(int bluetooth_mode_new,String naam)
    {
        super(naam);
        this.bluetooth_mode_new = bluetooth_mode_new;
    }

    @Override
    public String KindLong()
    {
        return "Bluetooth Mode veranderd";
    }

    @Override
    public String Soort() {
        return "BMC";
    }

    @Override
    public String LogboekTextToShow(Context context) {
        // Only MODE_SERVER is tested, so any other mode counts as "gebruiker", and the "van" side
        // is always the opposite of the new mode.
        return "van " + (bluetooth_mode_new == BluetoothManager.MODE_SERVER ? "hoofstoestel" : "gebruiker") + " naar " + (bluetooth_mode_new == BluetoothManager.MODE_SERVER ? "gebruiker" : "hoofstoestel");
    }

    @Override
    public String ItemData() {
        return Integer.toString(bluetooth_mode_new);
    }

    @Override
    public boolean GaTerug(Logboek logboek,Context context) {
        return true;
    }

}
