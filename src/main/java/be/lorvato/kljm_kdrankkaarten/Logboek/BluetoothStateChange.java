/*
 * Records Bluetooth being switched on or off, stored as "t" or "f" in the fourth field; the
 * earlier state shown is the negation of the new one.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

public class BluetoothStateChange extends LogboekItem
{
    public boolean bluetooth_state_new;

    public BluetoothStateChange(String[] item_delen)
    {
        super(item_delen);
        // Any value other than "t" reads as off.
        bluetooth_state_new = item_delen[3].equals("t");
    }

    public BluetoothStateChange(boolean bluetooth_state_new,String naam)
    {
        super(naam);
        this.bluetooth_state_new = bluetooth_state_new;
    }

    @Override
    public String KindLong()
    {
        return "Bluetooth state veranderd";
    }

    @Override
    public String Soort() {
        return "BSC";
    }

    @Override
    public String LogboekTextToShow(Context context) {
        return "van : " + (bluetooth_state_new ? "niet" : "wel") + " naar " + (bluetooth_state_new ? "wel" : "niet");
    }

    @Override
    public String ItemData() {
        return (bluetooth_state_new ? "t" : "f");
    }

    @Override
    public boolean GaTerug(Logboek logboek,Context context) {
        return true;
    }

}
