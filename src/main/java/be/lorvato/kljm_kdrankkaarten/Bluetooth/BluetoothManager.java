/*
 * Runs the app's Bluetooth link in one of two roles. As server, it listens on an RFCOMM socket and
 * accepts clients on a background thread into a concurrent set. As client, it opens an RFCOMM
 * socket to a bonded device whose name was stored earlier, and on newer platforms it also opens a
 * GATT connection that only polls signal strength. Start picks the role and, if needed, enables
 * the adapter and waits for it; Stop closes the listening socket or the server link and turns the
 * adapter off. The server sends every change to each client with a checksum of this device's
 * backup data, and all UI work goes through the activity's runOnUiThread.
 */
package be.lorvato.kljm_kdrankkaarten.Bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import be.lorvato.kljm_kdrankkaarten.BackupFile;
import be.lorvato.kljm_kdrankkaarten.CustomActivity.DrinkCardAndBluetoothActivity;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Logboek.KostVeranderd;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.NieuwePersoon;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VeranderNaam;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerwijderPersoon;
import be.lorvato.kljm_kdrankkaarten.StateBar.BluetoothItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothManager {
    /**
     * The same service UUID is used to listen and to connect, so both devices must use this exact
     * value to find each other.
     */
    private static UUID uuid = UUID.fromString("00000000-0000-1000-8000-0000477D1996");
    /**
     * Service name written into the record created by listenUsingRfcommWithServiceRecord.
     */
    private static String name = "Drankkaarten";
    public static String KNOWN_CLIENTS = "known_bluetooth_clients";
    /**
     * Storage key for the name of the server device picked in the selection dialog;
     * ServerDeviceBluetoothName reads it back.
     */
    public static String KNOWN_SERVER = "known_bluetooth_server";

    /**
     * Receives state and connection-count callbacks and serves as the context for every dialog.
     */
    public DrinkCardAndBluetoothActivity current_activity;
    /**
     * Null when the device has no Bluetooth adapter; ReadyToUse checks for this before any use.
     */
    private BluetoothAdapter bluetooth;
    public static int MODE_CLIENT = 0;
    public static int MODE_SERVER = 1;
    /**
     * Stays at server until Start sets it; Stop uses it to decide whether to close the listening
     * socket or the server link.
     */
    private int mode = MODE_SERVER;

    /**
     * In milliseconds; how long Start polls for the adapter to report enabled.
     */
    private static long MAX_TIME_TO_WAIT_FOR_BLUETOOTH_ENABLING = 3000;
    private long time_from_enabling_bluetooth;

    public Set<BluetoothClient> connected_clients = ConcurrentHashMap.newKeySet(); // the thread that accepts users adds to it while others go through it

    /**
     * Non-null while listening. The accept loop ends once this is null or closed.
     */
    public BluetoothServerSocket serversocket = null;
    /**
     * Non-null only while this device, as client, has a connected socket to a server;
     * TryToConnectToServer does nothing while it is set.
     */
    public BluetoothServer connected_server = null;
    private BluetoothGatt rssi_gatt = null; // only reads the signal strength of the connected server

    /**
     * Replaced by a new empty list each time AskListOfBackupsDeviceIDs sends its request.
     */
    public ArrayList<String[]> ids_of_backup_from_clients = null;


    /**
     * Partial wake lock that keeps the CPU running so the server keeps accepting; it is acquired
     * only if the battery is charging.
     */
    public PowerManager.WakeLock wake_lock;

    public BluetoothManager(DrinkCardAndBluetoothActivity _current_activity){
        current_activity = _current_activity;
        bluetooth = BluetoothAdapter.getDefaultAdapter();

        PowerManager pm = (PowerManager) current_activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Tag");
    }

    /**
     * If the adapter is already enabled, the chosen role starts at once; otherwise this reports a
     * missing adapter, a refused enable, or waits for the adapter.
     */
    public void Start(int _mode){
        mode = _mode;

        if(ReadyToUse()){
            if(mode==MODE_SERVER){
                StartServerMode();
            }
            else{
                TryToConnectToServer();
            }
        }
        else{
            if(bluetooth==null){
                AlertDialog.Builder messbox = new AlertDialog.Builder(current_activity).setTitle("Bluetooth").setMessage("Geen bluetooth gevonden.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                messbox.show();
            }
            else if(!bluetooth.enable()) {
                AlertDialog.Builder messbox = new AlertDialog.Builder(current_activity).setTitle("Bluetooth").setMessage("Kan de bluetooth niet aanzetten.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                messbox.show();
            }
            else {

                // enable() only starts the switch-on, so a thread polls ReadyToUse until 3000 ms
                // have passed. If the adapter reports enabled after 1200 ms, the role starts on
                // the UI thread; if it is still off at 3000 ms, an error dialog is shown.
                time_from_enabling_bluetooth = System.currentTimeMillis();

                new Thread(() ->{
                    while (System.currentTimeMillis()-time_from_enabling_bluetooth<MAX_TIME_TO_WAIT_FOR_BLUETOOTH_ENABLING){
                        if(ReadyToUse()){
                            current_activity.runOnUiThread(()->{
                                if(mode==MODE_SERVER){
                                    StartServerMode();
                                }
                                else{
                                    TryToConnectToServer();
                                }
                            });
                            // Returning here skips the failure dialog below.
                            return;
                        }
                    }
                    AlertDialog.Builder messbox = new AlertDialog.Builder(current_activity).setTitle("Bluetooth").setMessage("Probleem met het aanzetten van de bluetooth.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    current_activity.runOnUiThread(() -> messbox.show());

                }).start();
            }
        }
    }

    public void Stop(){

        if(mode==MODE_SERVER){
            if(serversocket!=null){
                try {
                    serversocket.close();
                } catch (IOException e) {}
                serversocket=null;
            }
        }
        else{
            if(connected_server!=null){
                RemoveServer(connected_server);
            }
        }
        // Turns the adapter off in both modes.
        if(bluetooth!=null && bluetooth.isEnabled()){
            bluetooth.disable();
        };


    }

    /**
     * Returns true when no server is connected or the connected server holds no backup; it returns
     * false only while a server link with a backup exists.
     */
    public boolean AppShouldSafeData(){
        if(connected_server==null){
            return true;
        }
        else{
            return connected_server.backup==null;
        }
    }

    /**
     * True only when an adapter exists and is enabled.
     */
    public boolean ReadyToUse(){
        if(bluetooth==null){
            return false;
        }
        else{
            if(!bluetooth.isEnabled()){
                return false;
            }
            else{
                return true;
            }
        }
    }

    /**
     * These guards make repeated calls harmless: a second call while a listening socket exists
     * returns at once.
     */
    private void StartServerMode(){
        if(mode!=MODE_SERVER)return;
        if(!ReadyToUse())return;
        if(serversocket!=null){
            return;
        }

        try {
            // Can throw IOException, which leads to the NOTHING state at the end of this method.
            serversocket = bluetooth.listenUsingRfcommWithServiceRecord(name,uuid);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Charging is checked once, when the thread starts; unplugging later does not
                    // change that decision here.
                    if(BatteryIsCharging(current_activity)){
                        wake_lock.acquire();
                    }
                    else{
                        AlertDialog.Builder messbox = new AlertDialog.Builder(current_activity)
                                .setTitle("Sluit de oplader aan")
                                .setMessage("Om wille van de batterij zal de app geen bluetoothgerbuikers meer aanvaarden want het toestel in standby treed. Tenzij de oplader wordt aangesloten, zoals het de bedoeling is als je dit toestel als hoofdtoestel wil gebruiken. Wanneer de oplader wordt weg gedaan, zal dit weer stoppen, en als ze weer wordt verbonden, zal het vanzelf weer starten. Zolang de app niet volledig wordt gesloten natuurlijk.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                        });

                        current_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messbox.show();
                            }
                        });
                    }

                    // accept() blocks, so the loop conditions are rechecked only after a client
                    // connects or accept throws.
                    while(true){
                        if(serversocket==null)break;
                        if(!ReadyToUse())break;

                        try {
                            BluetoothSocket new_connection = serversocket.accept();
                            // Each accepted socket is wrapped in a BluetoothClient that gets this
                            // manager, and the new set size is reported on the UI thread.
                            connected_clients.add(new BluetoothClient(new_connection,BluetoothManager.this));

                            current_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    current_activity.NumberOfConnectionsChanged(connected_clients.size());
                                }
                            });

                        } catch (IOException e) {

                        }

                    }
                    // Released only if held, because it was acquired only when charging.
                    if(wake_lock.isHeld()){
                        wake_lock.release();
                    }
                }
            }).start();

            // Reported as soon as the socket exists, before any client has connected.
            current_activity.BluetoothStateChanged(BluetoothItem.BLUTOOTH_SERVER_OK);

        } catch (IOException e) {
            // Without a listening socket no user can connect, which the state bar shows.
            current_activity.BluetoothStateChanged(BluetoothItem.BLUTOOTH_NOTHING);
        }

    }

    /**
     * Closes the client's socket if it is connected, removes the client from the set, and reports
     * the new count; with three clients, the activity is then told 2.
     */
    public void RemoveClient(BluetoothClient client){
        if(client.client_socket.isConnected()){
            try {
                client.client_socket.close();
            } catch (IOException ignored) {

            }
        }
        if(connected_clients.contains(client)){
            connected_clients.remove(client);
            current_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current_activity.NumberOfConnectionsChanged(connected_clients.size());
                }
            });
        }
    }

    /**
     * The checksum of this device's current backup data is computed once and appended after "*" to
     * every client's message. For an item whose text is X and a checksum of 12345, each client
     * gets "X*12345".
     */
    public void SendUpdateToAllClients(LogboekItem item){
        String message_suffix = "*"+Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(current_activity).ChecksumForBluetoothBackup());

        for(BluetoothClient client:connected_clients){
            client.SendMessage(BluetoothClient.COMMAND_UPDATE_BUDGET,item.toString()+message_suffix);
        }

    }

    /**
     * Same pattern as SendUpdateToAllClients, with the new-person command.
     */
    public void SendNewPersonToAllClients(NieuwePersoon newPersoon){
        String message_suffix = "*"+Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(current_activity).ChecksumForBluetoothBackup());

        for(BluetoothClient client:connected_clients){
            client.SendMessage(BluetoothClient.COMMAND_NEW_PERSON_ADDED,newPersoon.toString()+message_suffix);
        }
    }

    /**
     * Same pattern, with the removed-person command.
     */
    public void SendRemovedPersonToAllClients(VerwijderPersoon removePerson){
        String message_suffix = "*"+Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(current_activity).ChecksumForBluetoothBackup());

        for(BluetoothClient client:connected_clients){
            client.SendMessage(BluetoothClient.COMMAND_PERSON_REMOVED,removePerson.toString()+message_suffix);
        }
    }

    /**
     * Same pattern, with the name-changed command.
     */
    public void PersonNameChanged(VeranderNaam veranderNaam){
        String message_suffix = "*"+Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(current_activity).ChecksumForBluetoothBackup());

        for(BluetoothClient client:connected_clients){
            client.SendMessage(BluetoothClient.COMMAND_PERSON_NAME_CHANGED,veranderNaam.toString()+message_suffix);
        }
    }

    /**
     * Same pattern, with the price-per-drink command.
     */
    public void PricePerdrinkChanged(KostVeranderd biertjesPrijsVeranderd){
        String message_suffix = "*"+Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(current_activity).ChecksumForBluetoothBackup());

        for(BluetoothClient client:connected_clients) {
            client.SendMessage(BluetoothClient.COMMAND_PRICE_PER_DRINK, biertjesPrijsVeranderd.toString()+message_suffix);
        }
    }

    /**
     * The list is reset before the request goes out; each request carries the payload "0".
     */
    public void AskListOfBackupsDeviceIDs(){
        ids_of_backup_from_clients = new ArrayList<>();

        for(BluetoothClient client:connected_clients){
            client.SendMessage(BluetoothClient.COMMAND_LIST_BACKUP_DEVICE_IDS,"0");
        }
    }


    /**
     * Runs only in client mode, only without an existing server link, and only with the adapter
     * enabled; the state bar shows connecting first.
     */
    private void TryToConnectToServer(){
        if(mode!=MODE_CLIENT)return;
        if(connected_server!=null)return;
        if(!ReadyToUse())return;

        current_activity.BluetoothStateChanged(BluetoothItem.BLUTOOTH_CLIENT_CONNECTING);

        String deviceName = ServerDeviceBluetoothName();

        // No server name is stored yet, so a spinner lists the names of bonded devices. Selecteer
        // stores the chosen name and calls this method again, which then finds a name and
        // continues.
        if(deviceName.isEmpty()){
            ArrayList<String> display = new ArrayList<String>();
            for(BluetoothDevice d: bluetooth.getBondedDevices())display.add(d.getName());
            Spinner spinner = new Spinner(current_activity);


            spinner.setAdapter(new ArrayAdapter<String>(current_activity,android.R.layout.simple_spinner_dropdown_item,display));
            AlertDialog  mess_box = new AlertDialog.Builder(current_activity)
                    .setTitle("Bluetooth toestellen")
                    .setMessage("Duid het toestel aan waar de drankkaarten op staan.\nAls ze niet in de lijst staat, verbind er dan eerst mee via bluetooth in de instellingen van je toestel.")
                    .setView(spinner)
                    .setNegativeButton("Annuleer",(dialogInterface, i) -> {})
                    .setPositiveButton("Selecteer",(dialogInterface, i) -> {
                        GegevensBeheren.GegevensOpslaan( (String)spinner.getSelectedItem(), KNOWN_SERVER, current_activity);
                        TryToConnectToServer();
                    }
            ).create();
            mess_box.show();
            return;
        }
        // The bonded-device set is read on the calling thread, before the blocking connect moves
        // to a background thread.
        Set<BluetoothDevice> devices = bluetooth.getBondedDevices();



        new Thread(()->{
            for(BluetoothDevice d:devices){
                // Only the first device whose name matches is tried. The loop ends after that
                // attempt with return on success or break on failure, and if no name matches it
                // also falls through to the NOTHING state.
                if(!d.getName().equals(deviceName))continue;

                BluetoothDevice to_use = d;
                // connectGatt with a callback like this needs API 18, so older devices connect
                // over RFCOMM only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothGattCallback btcallback = new BluetoothGattCallback() {
                        int state = -1;
                        BluetoothGatt bgatt;
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            bgatt=gatt;
                            state=newState;
                            // Closes the GATT client once it reports disconnected.
                            if(newState==BluetoothGatt.STATE_DISCONNECTED)gatt.close();
                            if(newState==BluetoothGatt.STATE_CONNECTED){
                                // Any earlier timer is cancelled before a new polling chain starts
                                // on connect.
                                if(rssi_request!=null)rssi_request.cancel();
                                AskRSSI();
                            }
                        }

                        Timer rssi_request = null;

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            // Only successful reads reach the state bar.
                            if(status==BluetoothGatt.GATT_SUCCESS){
                                // Signal strength is now available
                                current_activity.runOnUiThread(() -> current_activity.state_bar.bluetooth_item.SignalStrengthChanged(rssi));
                            }
                        }

                        // Reads the RSSI and schedules itself again 100 ms later on a new Timer,
                        // so the polling repeats about ten times per second. The chain stops once
                        // state is no longer connected; rssi_request holds only the latest Timer.
                        final void AskRSSI(){
                            if(bgatt==null)return;
                            if(state==BluetoothGatt.STATE_CONNECTED){
                                bgatt.readRemoteRssi();

                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        AskRSSI();
                                    }
                                };
                                rssi_request = new Timer();
                                rssi_request.schedule(task,100);

                            }

                        }
                    };
                    if(rssi_gatt!=null)rssi_gatt.disconnect(); // the one of an earlier attempt
                    rssi_gatt = d.connectGatt(current_activity, false,btcallback);
                    // The device is taken from the GATT object and then used for the RFCOMM
                    // socket.
                    to_use = rssi_gatt.getDevice();

                }

                // Stays null if createRfcommSocketToServiceRecord throws; if connect throws, the
                // socket is closed.
                BluetoothSocket socket= null;
                try {
                    socket = to_use.createRfcommSocketToServiceRecord(uuid);
                    socket.connect();


                } catch (IOException e) {
                    try { if(socket!=null)socket.close(); } catch (IOException ignored) {}
                }
                // Success requires a connected socket. The new BluetoothServer gets this adapter's
                // own name and address, and return skips the NOTHING update below.
                if(socket!=null){
                    if(socket.isConnected()){
                        connected_server = new BluetoothServer(socket,bluetooth.getName(),bluetooth.getAddress(),BluetoothManager.this);
                        return;
                    }
                }
                break;
            }
            // Checked on the UI thread so the state resets only when no server link was made.
            current_activity.runOnUiThread(()-> {
                if (connected_server == null) {
                    current_activity.BluetoothStateChanged(BluetoothItem.BLUTOOTH_NOTHING);
                }
            });
        }).start();

    }

    /**
     * Stops the RSSI GATT, closes the socket, and tells the activity the link is broken. Clearing
     * connected_server lets TryToConnectToServer run again.
     */
    public void RemoveServer(BluetoothServer server){
        if(rssi_gatt!=null)rssi_gatt.disconnect();
        if(server.server_socket.isConnected()){
            try{
                server.server_socket.close();
            }
            catch (IOException ignored){

            }
        }
        current_activity.runOnUiThread(()-> {
            current_activity.ConnectionToServerBroken();
            current_activity.BluetoothStateChanged(BluetoothItem.BLUTOOTH_NOTHING);

        });
        connected_server =null;
    }

    /**
     * Returns the stored server name; TryToConnectToServer treats an empty result as no server
     * chosen yet.
     */
    private String ServerDeviceBluetoothName(){

        return GegevensBeheren.GegevensHalen(KNOWN_SERVER, current_activity);
    }

    /**
     * registerReceiver with a null receiver returns the current battery status intent without
     * registering. Only AC or USB power counts as charging; any other EXTRA_PLUGGED value, or the
     * default -1, returns false.
     */
    public static boolean BatteryIsCharging(Context activity){


        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = activity.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
        return isCharging;
    }

    /**
     * Builds an underscore-separated message and sends it to the connected server;
     * connected_server must be non-null. For id "A", budget 5, who 2, a null comment and the map
     * {7:1}, the message is "A_5_2_/_7_1".
     */
    public void ChangeDrinkCardBudgetByClient(String drink_card_id,long budget_add, Map<Long,Long> personal_drinks_add,long who,String comment){
        String the_item = "";
        // A null comment is sent as "/" so the field is never empty.
        the_item+=drink_card_id+"_"+Long.toString(budget_add)+"_"+Long.toString(who)+"_"+((comment==null)?"/":comment);

        // Each map entry adds a key_value pair in the map's iteration order; a null map adds
        // nothing.
        if(personal_drinks_add!=null)for (long x: personal_drinks_add.keySet()){
            the_item+="_"+x+"_"+personal_drinks_add.get(x);
        }
        connected_server.SendMessage(BluetoothClient.COMMAND_UPDATE_BUDGET,the_item);
    }
}
