/*
 * Tests Bluetooth sharing in both roles. As main device, the app's server socket takes a
 * connection that OtherDevice plays through the shadow socket's streams; the test covers accepting
 * a user with the password, sending the backup, option images and config, applying budget changes,
 * and refusing a wrong password. As user device, StartAsUser connects to the paired main device,
 * and the played main device then sends a backup in parts that the app shows and checks against
 * its checksum. Further tests cover the settings screen and the wake lock that follows the
 * charger. StopDevices runs after every test so that no played device and no manager keeps running
 * into the next.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothClient;
import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.StateBar.BluetoothItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sharing the cards over Bluetooth; the other device is played on the socket's streams. */
public class BluetoothTest extends AppTestBase {

    /** The other device: writes what it says, keeps its heartbeat going and reads what it is sent. */
    static class OtherDevice {
        /**
         * Everything the app wrote to the socket; a StringBuffer because the reader thread appends
         * while the test thread reads it.
         */
        final StringBuffer received = new StringBuffer();
        /**
         * One thread sends a heartbeat every 150 ms, the other copies what the app writes into
         * received.
         */
        final List<Thread> threads = new ArrayList<>();
        /**
         * volatile so that Stop, called on the test thread, is seen by both loops, which check it
         * once per round.
         */
        volatile boolean running = true;
        /**
         * Bytes written here arrive on the stream the app reads from its socket.
         */
        final OutputStream to_app;

        OtherDevice(BluetoothSocket socket) {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            to_app = shadow.getInputStreamFeeder();
            InputStream from_app = shadow.getOutputStreamSink();
            threads.add(new Thread(() -> {
                while (running) {
                    // Each message is "::key:content"; a heartbeat with content 0 keeps going
                    // until the device is stopped.
                    Say("heartbeat", "0");
                    Sleep(150);
                }
            }));
            threads.add(new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (running) {
                    try {
                        // Checking available first keeps read from blocking, so the loop still
                        // notices when running turns false; each read takes at most the 4096-byte
                        // buffer.
                        int available = from_app.available();
                        if (available > 0) received.append(new String(buffer, 0, from_app.read(buffer, 0, Math.min(available, buffer.length))));
                    } catch (IOException e) {
                        // Ends only this reader thread; the heartbeat thread keeps going until
                        // Stop.
                        return;
                    }
                    Sleep(5);
                }
            }));
            for (Thread thread : threads) thread.start();
        }

        /**
         * synchronized together with SayInParts, so heartbeat and test messages never mix their
         * bytes on the stream.
         */
        synchronized void Say(String key, String content) {
            SayInParts(key, content, content.length());
        }

        /** Writes the message in two pieces, cut in the content, so that the app reads it in two. */
        synchronized void SayInParts(String key, String content, int cut) {
            try {
                // Example: ("name", "Tablet_AA BB", 3) writes "::name:Tab", waits 30 ms, then
                // writes "let_AA BB"; with cut equal to the length the message goes in one piece
                // and the method returns after the first wait.
                to_app.write(("::" + key + ":" + content.substring(0, cut)).getBytes());
                to_app.flush();
                Sleep(30);
                if (cut == content.length()) return;
                to_app.write(content.substring(cut).getBytes());
                to_app.flush();
                Sleep(30);
            } catch (IOException ignored) {
            }
        }

        void Stop() {
            running = false;
        }
    }

    /**
     * Updates the sticky battery intent, with EXTRA_PLUGGED set to AC or to 0, so code that reads
     * it sees the device charging or not.
     */
    static void Charging(boolean charging) {
        App().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /**
     * The played devices of the current test, stopped after it.
     */
    final List<OtherDevice> devices = new ArrayList<>();

    @After
    public void StopDevices() {
        for (OtherDevice device : devices) device.Stop();
        // The manager is a static of Drankkaarten, so it has to be stopped here as well.
        if (Drankkaarten.bluetooth_manager != null) Drankkaarten.bluetooth_manager.Stop();
    }

    OtherDevice Connect(BluetoothManager manager, String address) {
        // The shadow server socket lets the test hand the app a connection from a device at this
        // address; the socket it returns is the app's end.
        ShadowBluetoothServerSocket server = Shadow.extract(manager.serversocket);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        OtherDevice device = new OtherDevice(server.deviceConnected(remote));
        devices.add(device);
        return device;
    }

    /**
     * Client names are the part of the announced name before "_": "Other_CC" is found as "Other";
     * returns null when no client has the name.
     */
    static BluetoothClient Client(BluetoothManager manager, String name) {
        for (BluetoothClient client : manager.connected_clients)
            if (name.equals(client.client_device_name)) return client;
        return null;
    }

    @Test
    public void MainDeviceAcceptsAUserAndSharesChanges() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Charging(true);
        Store("use_bluetooth", "t");
        Store("drankkaarten", "#Jan&500");
        Store("drink_options_list", "1_Cola_150_1");
        Store("logboek", System.currentTimeMillis() + "|NP|Self|Jan");
        Drankkaarten main = Start(Drankkaarten.class);
        File picture = new File(DrinkOption.PhotosDirectory(App()), "1.jpg");
        picture.getParentFile().mkdirs();
        // The option photo is the bytes 1, 2 and 250; the test later expects 253, their sum, as
        // its checksum and 0102fa as its hex.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) { out.write(new byte[]{1, 2, (byte) 250}); }
        catch (IOException e) { throw new AssertionError(e); }
        BluetoothManager manager = Drankkaarten.bluetooth_manager;
        assertTrue(manager.serversocket != null);
        assertEquals(R.drawable.bluetooth, Shadows.shadowOf(Find(main.state_bar.bluetooth_item, ImageView.class).getDrawable()).getCreatedFromResId());
        // With the charger plugged, the manager takes a wake lock, possibly after start returns.
        Until(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());

        OtherDevice tablet = Connect(manager, "00:11:22:33:44:55");
        // The name comes in two reads, cut after three characters, so the app has to join them
        // before it can parse the message.
        tablet.SayInParts("name", "Tablet_AA BB", 3);
        Until(() -> Dialog() != null && Dialog().isShowing() && Shadows.shadowOf(Dialog()).getTitle().toString().equals("Nieuwe gebruiker"));
        // A new user needs the password; once given, the full announced name is stored as a known
        // client and the user is told it is accepted.
        Confirm(PAS);
        assertEquals("Tablet_AA BB", Stored(BluetoothManager.KNOWN_CLIENTS));
        Until(() -> tablet.received.toString().contains("::accepted:t"));

        tablet.Say("get_persons", "/");
        // Asked for persons, the app sends its backup, with each card as "name_budget", and ends
        // with the log items.
        Until(() -> tablet.received.toString().contains("::logitems:END"));
        String sent = tablet.received.toString();
        assertTrue(sent, sent.contains("::backup:") && sent.contains("Jan_500") && sent.contains("BACKUP_END__"));
        // The image checksums come first; the image itself is only sent when asked for by option
        // id.
        Until(() -> tablet.received.toString().contains("::drink_option_image_checksums:1_253"));
        tablet.Say("drink_option_image", "1");
        Until(() -> tablet.received.toString().contains("::drink_option_image:1_END_253"));
        assertTrue(tablet.received.toString().contains("::drink_option_image:1_0102fa"));
        tablet.Say("config", "/");
        Until(() -> tablet.received.toString().contains("::config:t_t"));

        // A decrease of 200 to 300 is sent with "/" where the raise below has the password; the
        // trailing 0 and 2 end up in the log item as "0n2", and the app sends that item back
        // followed by "*".
        tablet.Say("update_budget", "Jan_-200_300_/_0_2");
        Until(() -> Stored("drankkaarten").equals("#Jan&300"));
        assertTrue(Stored("logboek").endsWith("|VLB|Tablet|200_Jan_0n2"));
        Until(() -> tablet.received.toString().contains("|VLB|Tablet|200_Jan_0n2*"));
        // A raise of 1000 to 1300 carries the password and is logged as "VHB" instead of "VLB".
        tablet.Say("update_budget", "Jan_1000_1300_" + PAS);
        Until(() -> Stored("drankkaarten").equals("#Jan&1300"));
        assertTrue(Stored("logboek").endsWith("|VHB|Tablet|1000_Jan"));

        // A device with an unknown name is listed as a client while its dialog waits; a wrong
        // password removes it, closes its socket and sends it no acceptance.
        OtherDevice stranger = Connect(manager, "00:11:22:33:44:66");
        stranger.Say("name", "Other_CC");
        Until(() -> Client(manager, "Other") != null && Shadows.shadowOf(Dialog()).getMessage().toString().contains("'Other'"));
        BluetoothClient other = Client(manager, "Other");
        Confirm("fout");
        Until(() -> !manager.connected_clients.contains(other));
        assertFalse(other.client_socket.isConnected());
        assertFalse(stranger.received.toString().contains("accepted"));
    }

    @Test
    public void SettingsFetchesABackupFromAConnectedUserAndForgetsOne() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Charging(true);
        Store("use_bluetooth", "t");
        // Known clients are full names joined by "__", so both devices below are accepted without
        // a dialog.
        Store(BluetoothManager.KNOWN_CLIENTS, "Tablet_AA BB__Gsm_CC");
        Store("drankkaarten", "#Jan&500");
        Drankkaarten main = Start(Drankkaarten.class);
        BluetoothManager manager = Drankkaarten.bluetooth_manager;
        OtherDevice tablet = Connect(manager, "00:11:22:33:44:55");
        tablet.Say("name", "Tablet_AA BB");
        Until(() -> tablet.received.toString().contains("::accepted:t"));
        OtherDevice gsm = Connect(manager, "00:11:22:33:44:66");
        gsm.Say("name", "Gsm_CC");
        Until(() -> gsm.received.toString().contains("::accepted:t"));

        Settings screen = Open(main, "Instellingen", Settings.class);
        Confirm(PAS);
        Click(DrankkaartenTest.FindButton(screen, "Haal backup op"));
        Answer(null, android.content.DialogInterface.BUTTON_NEGATIVE);   // "Verbonden bluetooth gebruikers"
        Until(() -> tablet.received.toString().contains("::backup_device_ids:0"));
        // The user answers with one backup, its device id and a second field joined by "_", which
        // the app offers in a spinner.
        tablet.Say("backup_device_ids", "5555555555555_1700000000000");
        Until(() -> !manager.ids_of_backup_from_clients.isEmpty());
        // Moves the looper 500 ms ahead so delayed work of the app runs and the selection dialog
        // is shown.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("5555555555555", Find(Dialog().getWindow().getDecorView(), Spinner.class).getSelectedItem());
        Confirm(null);
        Until(() -> tablet.received.toString().contains("::ask_backup:5555555555555"));
        // The backup is sent as one message with its fields split by CRLF; restoring it replaces
        // the cards and the total received and logs "HBO" under the user's name.
        tablet.Say("ask_backup", "5555555555555\r\n1700000000000\r\n1700000000000\r\n700\r\n100\r\nPiet_700\r\nDRINKS\r\nCONSUMED\r\n1700000000000");
        Until(() -> "Backup teruggezet".equals(ShadowToast.getTextOfLatestToast()));   // shown once the screen is made anew
        assertTrue(SettingsTest.LastLog().contains("|HBO|Tablet|"));
        assertEquals("#Piet&700", Stored("drankkaarten"));
        assertEquals("700", Stored("totaal_bedrag_binnen_sinds"));

        // The user met first in the set is forgotten, so the loop goes on after removing it.
        boolean tablet_first = manager.connected_clients.iterator().next().client_device_name.equals("Tablet");
        ((Spinner) screen.findViewById(R.id.list_of_accepted_client_spinner)).setSelection(tablet_first ? 0 : 1);
        // Forgetting asks for the password and removes the selected user from the known clients
        // and from the connections.
        Click(DrankkaartenTest.FindButton(screen, "Vergeet"));
        Confirm(PAS);
        // Only the other user's stored name is left.
        assertEquals(tablet_first ? "Gsm_CC" : "Tablet_AA BB", Stored(BluetoothManager.KNOWN_CLIENTS));
        assertEquals(tablet_first ? "Gsm" : "Tablet", manager.connected_clients.iterator().next().client_device_name);
        assertEquals(1, manager.connected_clients.size());
    }

    /** Starts this device as the user of the paired main device and waits until it is connected. */
    static ActivityController<Drankkaarten> StartAsUser() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        // The adapter's name and address make up the name this device announces; the played main
        // device expects it to start with "Gebruiker_00".
        adapter.setName("Gebruiker");
        Shadows.shadowOf(adapter).setAddress("00:00:00:00:00:01");
        BluetoothDevice main_device = adapter.getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(main_device).setName("Hoofdtoestel");
        Shadows.shadowOf(adapter).setBondedDevices(java.util.Set.of(main_device));
        Store("use_bluetooth", "t");
        // Mode "0" makes this device a user; the settings test sees the same value stored when
        // user mode is picked.
        Store("bluetooth_mode", "0");
        Store("number_or_budget_is_budget", "t");
        Store("drankkaarten", "#Jan&500");

        // Built here instead of with Start because the test needs the controller to pause and
        // resume the screen.
        ActivityController<Drankkaarten> screen = Robolectric.buildActivity(Drankkaarten.class).setup();
        Idle();
        assertEquals("Bluetooth toestellen", Shadows.shadowOf(Dialog()).getTitle().toString());
        // With one bonded device, the positive button picks it, and its name is stored as the
        // known main device.
        Confirm(null);                                        // the only paired device
        assertEquals("Hoofdtoestel", Stored(BluetoothManager.KNOWN_SERVER));
        // Connecting happens off the main thread, so the test waits until the manager holds the
        // connection.
        Until(() -> Drankkaarten.bluetooth_manager.connected_server != null);
        return screen;
    }

    @Test
    public void UserDeviceShowsAndChangesTheMainDevicesCards() {
        ActivityController<Drankkaarten> screen = StartAsUser();
        Drankkaarten main = screen.get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice main_device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothManager manager = Drankkaarten.bluetooth_manager;
        // The played main device works on the app's own client socket, so it reads what the app
        // sends and writes what the app reads.
        OtherDevice server = new OtherDevice(manager.connected_server.server_socket);
        devices.add(server);
        Until(() -> server.received.toString().startsWith("::name:Gebruiker_00"));

        server.Say("accepted", "t");
        Until(() -> server.received.toString().contains("::get_persons:/"));
        String backup = "5555555555555__1700000000000__1700000000000__700__100__Piet_700__DRINKS__CONSUMED__1700000000000";
        // The checksum is computed by the app's BackupFile on the same fields split at "__", so
        // the last message carries the value the app will compare against.
        long checksum = new BackupFile(backup.split("__"), App()).ChecksumForBluetoothBackup();
        server.Say("config", "f_t");
        // The backup arrives in three messages, the second cut after six characters, and ends with
        // "BACKUP_END__" and the checksum.
        server.Say("backup", "5555555555555__1700000000000__1700000000000__700__100");
        server.SayInParts("backup", "Piet_700__DRINKS__CONSUMED__1700000000000", 6);
        server.Say("backup", "BACKUP_END__" + checksum);
        // Once checked, the backup's cards are shown in place of this device's own, and the backup
        // is stored under the main device's id.
        Until(() -> DrankkaartenTest.Shown(main).equals(List.of("Piet €7.00")));
        assertTrue(BackupTest.BackupOf("5555555555555").exists());

        // A dialog of the system covers the screen a while: the connection stays
        screen.pause();
        // Lets 100 ms of looper time pass while the screen is paused.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        screen.resume();
        assertTrue(adapter.isEnabled() && manager.connected_server != null);

        // The signal strength: its first reading shows at once
        BluetoothGatt gatt = Shadows.shadowOf(main_device).getBluetoothGatts().get(0);
        Shadows.shadowOf(gatt).setRssi(-40);
        Shadows.shadowOf(gatt).notifyConnection(main_device.getAddress());
        // The second ImageView of the Bluetooth item shows the signal strength, and it already
        // shows the drawable for the -40 reading.
        assertEquals(R.drawable.nul, Shadows.shadowOf(FindAll(main.state_bar.bluetooth_item, ImageView.class).get(1).getDrawable()).getCreatedFromResId());

        // Asked for its backup ids, the user lists the stored backup of the main device; asked for
        // that id, it sends the backup with its fields split by CRLF.
        server.Say("backup_device_ids", "0");
        Until(() -> server.received.toString().contains("::backup_device_ids:") && server.received.toString().contains("5555555555555_"));
        server.Say("ask_backup", "5555555555555");
        Until(() -> server.received.toString().contains("::ask_backup:5555555555555\r\n"));

        // Removing one drink from the shown card is sent to the main device as 700 - 100 = 600
        // with "/" for the password, while the local cards stay unchanged.
        Click(DrankkaartenTest.Rows(main).get(0).minus);
        Find(Dialog().getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(1);
        Confirm(null);
        Until(() -> server.received.toString().contains("::update_budget:Piet_-100_600_/_0_1"));
        assertEquals("#Jan&500", Stored("drankkaarten"));

        // A backup that does not match its checksum ends the connection
        server.Say("backup", "BACKUP_END__1");
        // After the connection ends, this device shows its own cards again, the icon turns red and
        // the signal strength reader is closed.
        Until(() -> DrankkaartenTest.Shown(main).equals(List.of("Jan €5.00")));
        assertEquals(R.drawable.bluetooth_red, Shadows.shadowOf(Find(main.state_bar.bluetooth_item, ImageView.class).getDrawable()).getCreatedFromResId());
        assertTrue(Shadows.shadowOf(gatt).isClosed());
    }

    @Test
    public void UserDeviceLeavesAMainDeviceWhoseMessageItCannotRead() {
        Drankkaarten main = StartAsUser().get();
        OtherDevice server = new OtherDevice(Drankkaarten.bluetooth_manager.connected_server.server_socket);
        devices.add(server);
        // A budget message the app cannot read ends the connection to the main device.
        server.Say("update_budget", "zonder controlegetal");
        Until(() -> Drankkaarten.bluetooth_manager.connected_server == null);
        assertEquals(R.drawable.bluetooth_red, Shadows.shadowOf(Find(main.state_bar.bluetooth_item, ImageView.class).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void SettingsTurnBluetoothOnAndPickTheMode() {
        Charging(true);
        Store(BluetoothManager.KNOWN_SERVER, "Hoofdtoestel");
        Store(BluetoothManager.KNOWN_CLIENTS, "Tablet_AA BB__Gsm_CC");
        Settings screen = SettingsTest.Open();
        Click(screen.findViewById(R.id.enable_bluetooth));
        Confirm(PAS);
        assertEquals("t", Stored("use_bluetooth"));
        assertTrue(SettingsTest.LastLog().contains("|BSC|Self|"));
        Click(screen.findViewById(R.id.mode_client));
        Confirm(PAS);
        assertEquals("0", Stored("bluetooth_mode"));
        assertTrue(SettingsTest.LastLog().contains("|BMC|Self|0"));
        Click(screen.findViewById(R.id.mode_server));
        Confirm("fout");
        assertTrue(((RadioButton) screen.findViewById(R.id.mode_client)).isChecked());

        Click(DrankkaartenTest.FindButton(screen, "Vergeet hoofdtoestel"));
        Confirm(PAS);
        assertEquals("", Stored(BluetoothManager.KNOWN_SERVER));
        Spinner clients = screen.findViewById(R.id.list_of_accepted_client_spinner);
        // The first entry is the first stored name, so "Gsm_CC" is what remains.
        clients.setSelection(0);
        Click(DrankkaartenTest.FindButton(screen, "Vergeet"));
        Confirm(PAS);
        assertEquals("Gsm_CC", Stored(BluetoothManager.KNOWN_CLIENTS));
        assertEquals(1, clients.getCount());
    }

    @Test
    public void ChargerHoldsTheWakeLockForTheMainDevice() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Charging(false);
        Store("use_bluetooth", "t");
        Start(Drankkaarten.class);
        // Without a charger the app asks for one, and the wake lock is not held.
        Until(() -> Dialog() != null && Shadows.shadowOf(Dialog()).getTitle().toString().equals("Sluit de oplader aan"));
        android.os.PowerManager.WakeLock lock = Drankkaarten.bluetooth_manager.wake_lock;
        assertFalse(lock.isHeld());

        Charging(true);
        // The sticky battery intent is updated first so it agrees with this broadcast; the package
        // is set so the broadcast goes to this app.
        App().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(App().getPackageName()));
        Idle();
        assertTrue(lock.isHeld());
        // The toast tells whether the device now stays on for users or needs the charger.
        assertEquals("Drankkaarten standby voor bluetooth gebruikers", ShadowToast.getTextOfLatestToast());
        Charging(false);
        App().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).setPackage(App().getPackageName()));
        Idle();
        assertFalse(lock.isHeld());
        assertEquals("Verbind met oplader voor bluetooth gebruikers van Drankkaarten", ShadowToast.getTextOfLatestToast());
    }
}
