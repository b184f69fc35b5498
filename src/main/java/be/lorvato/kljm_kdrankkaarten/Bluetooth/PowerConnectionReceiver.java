package be.lorvato.kljm_kdrankkaarten.Bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import be.lorvato.kljm_kdrankkaarten.Drankkaarten;

//This class will be ran every time the connection state to the charging device changes
//Required for server to know when it can be worken up or put back to sleep
//When connected, the wakelock can be acquired all the time
public class PowerConnectionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Drankkaarten.bluetooth_manager != null)
        {
            if (Drankkaarten.bluetooth_manager.serversocket != null) //Only change when a server was getting used
            {
                if (BluetoothManager.BatteryIsCharging(context))
                {
                    Drankkaarten.bluetooth_manager.wake_lock.acquire();
                } else //Not charging? Place Drankkaarten back in standby
                {
                    Drankkaarten.bluetooth_manager.wake_lock.release();
                }

                Toast.makeText(context, BluetoothManager.BatteryIsCharging(context) ?
                        "Drankkaarten standby voor bluetooth gebruikers" :
                        "Verbind met oplader voor bluetooth gebruikers van Drankkaarten", Toast.LENGTH_LONG).show();
            }
        }
    }
}
