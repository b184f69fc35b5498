/*
 * Acts as the client side of a Bluetooth link to a host device. The constructor starts a thread
 * that sends an identification message, polls the socket, cuts the arrived text into
 * "::"-separated "key:content" messages and dispatches each to GotMessageFromServer. After the
 * host accepts, it requests persons and config, collects the backup in parts, verifies and stores
 * it, then merges log items and live changes (budget, names, persons, price) into the shared
 * backup, mostly on the UI thread. Drink-option images are synced by checksum into per-device jpg
 * files, and any error or missed heartbeat makes the manager remove this object.
 */
package be.lorvato.kljm_kdrankkaarten.Bluetooth;

import android.bluetooth.BluetoothSocket;

import be.lorvato.kljm_kdrankkaarten.BackupFile;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.Logboek.KostVeranderd;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.NieuwePersoon;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VeranderNaam;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerhoogBedrag;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerlaagBedrag;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerwijderPersoon;
import be.lorvato.kljm_kdrankkaarten.StateBar.BluetoothItem;
import be.lorvato.kljm_kdrankkaarten.StateBar.DownloadItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

//Elk bericht bestaat uit een key voor de informatie op te halen en de inhoud, seperated with :
//Ongeldige berichten zal worden weggedaan door de app

public class BluetoothServer //Client & Server: sending/receiving the backup & new transactions
{
    //Hold temporary client/server data

    //backup temporary hold
    public BackupFile backup = null;
    /**
     * Collects backup parts joined by "__" until the end marker arrives; it is only created once
     * acceptance arrives, so the host must accept before sending backup parts.
     */
    private StringBuilder part_backup_already_received = null;
    /**
     * Set only after the backup passed its checksum and was stored; until then GotConfig leaves
     * the saldo representation to GotNextBackupPart, which pushes it itself.
     */
    private boolean backup_finished = false;

    /**
     * Both flags stay true until a config message sets them from its first and second
     * "_"-separated fields, "t" meaning true.
     */
    public boolean saldo_as_number = true;
    public boolean decrease_by_number = true;

    /**
     * Keyed by the numeric image identifier of each part message; the value grows with hex chunks
     * in arrival order and is removed when that image's END message arrives.
     */
    private Map<Long,StringBuilder> gotten_drink_options_image_parts = new HashMap<>();

    /**
     * Turned true by the logitems END message; ReceivingLogItems returns its negation.
     */
    private boolean all_logitems_received = false;

    /**
     * Counts log items inserted since the last store; a store happens on an immediate save, at the
     * fifth item, or at END if any remain.
     */
    private int unsaved_changes = 0;

    /**
     * -1 means the total is not known yet; the first logitems batch sets it to its remaining
     * count, which then serves as the progress denominator.
     */
    private int total_number_of_logitems_to_receive = -1;

    /// WRAPPER ///
    public BluetoothSocket server_socket;

    /**
     * The manager removes this object on rejection, errors, checksum mismatch or heartbeat
     * timeout, and supplies current_activity for all UI work.
     */
    private BluetoothManager manager;
    private String device_name;
    private String device_id;
    /**
     * Set at construction so the heartbeat timeout counts from the moment of connecting.
     */
    public long time_of_last_heartbeat;

    //Initialising for client
    public BluetoothServer(BluetoothSocket socket, String name, String device_id, BluetoothManager manager)
    {
        //Init variables
        this.server_socket = socket;
        this.manager = manager;
        // Colons would break the "key:content" split and underscores would break the "name_id"
        // pair of the identification message, so both become spaces.
        this.device_name = name.replace("_"," ").replace(":"," ");
        // The id only loses colons; it is appended after the "_" in the identification message.
        this.device_id = device_id.replace(":"," ");
        this.time_of_last_heartbeat = System.currentTimeMillis();

        // A final reference lets the thread lambda reach this instance's fields.
        final BluetoothServer server = this;

        //Create the listening thread
        new Thread(()->{
            // Any IOException or RuntimeException, including parse or cast errors inside a message
            // handler, ends the thread and removes this connection.
            try
            {
                InputStream bluetooth_inputstream = server.server_socket.getInputStream();
                OutputStream bluetooth_outputstream = server.server_socket.getOutputStream();

                //Send the name of tablet as first message, to identify
                bluetooth_outputstream.write(("::" + BluetoothClient.COMMAND_IDENTIFICATION + ":" + server.device_name + "_" + server.device_id).getBytes());

                byte[] buffer = new byte[2048];
                // Bytes from successive reads pile up here; TakeArrivedMessages takes from it the
                // text that is then split into messages.
                ByteArrayOutputStream received = new ByteArrayOutputStream();

                // available() does not block, so this loop polls continuously; it only ends when
                // isConnected turns false or an exception is thrown.
                while(server.server_socket.isConnected())
                {
                    int amount_available_bytes = bluetooth_inputstream.available();
                    if(amount_available_bytes != 0)
                    {
                        received.write(buffer, 0, bluetooth_inputstream.read(buffer));
                        String message_string = BluetoothClient.TakeArrivedMessages(received);

                        // Text such as "::K:v::L:w" splits into "", "K:v" and "L:w"; the empty
                        // leading element has one part and is skipped by the check below.
                        for(String message : message_string.split("::"))
                        {
                            // Content holding a colon yields more than two parts and the message
                            // is dropped, and an empty content yields one part, which is why empty
                            // requests are sent as "/" or "0".
                            String[] parts = message.split(":");

                            if (parts.length == 2) //If not valid message, ignore instead of Exception
                            {
                                server.GotMessageFromServer(parts[0], parts[1]);
                            }
                        }
                    }
                    //If no heartbeat arrived in time, remove this client
                    if(System.currentTimeMillis() - server.time_of_last_heartbeat >
                            BluetoothClient.MAX_TIME_BETWEEN_HEARTBEATS)
                    {
                        // Removal here does not leave the loop; this thread keeps running until
                        // the socket disconnects or an exception occurs.
                        server.manager.RemoveServer(server);
                    }
                }
                server.manager.RemoveServer(server); //Connection lost, remove this server
            }
            catch (IOException | RuntimeException e)
            {
                server.manager.RemoveServer(server); //Remove this server if there is an error, also in a message
            }
        }).start();
    }

    /**
     * Keys that match no command are ignored; handlers that parse content throw on malformed
     * input, which the listening thread turns into removal.
     */
    private void GotMessageFromServer(String key, String content)
    {
        if(key.equals(BluetoothClient.COMMAND_HEARTBEAT)) //If we got a heartbeat, update time and send host our heartbeat message
        {
            time_of_last_heartbeat = System.currentTimeMillis();
            // Each heartbeat received is answered with one, and "0" keeps the content non-empty so
            // the host's split keeps it.
            SendMessage(BluetoothClient.COMMAND_HEARTBEAT, "0");
        }
        else if(key.equals(BluetoothClient.COMMAND_ACCEPTED)) //If we got an accepted message, see wether we got accepted or not
        {
            // Only the exact content "t" counts as accepted; anything else drops the connection.
            GotAccepted(content.equals("t"));
        }
        else if(key.equals(BluetoothClient.COMMAND_BACKUP))
        {
            GotNextBackupPart(content);
        }
        else if(key.equals(BluetoothClient.COMMAND_CONFIG))
        {
            GotConfig(content);
        }
        else if(key.equals(BluetoothClient.COMMAND_UPDATE_BUDGET)) //add balance if got from this from server
        {
            // Content is "logitem*checksum"; the checksum travels along to the store that follows
            // the change.
            String[] splitted = content.split("\\*");
            UpdateBudget(Logboek.StringNaarLogboekItem(splitted[0]), Long.parseLong(splitted[1]));
        }
        else if(key.equals(BluetoothClient.COMMAND_PERSON_NAME_CHANGED))
        {
            String[] splitted = content.split("\\*");
            // A log item of another type makes the cast throw ClassCastException, which ends the
            // connection like any other failure.
            PersonNameChanged((VeranderNaam)Logboek.StringNaarLogboekItem(splitted[0]), Long.parseLong(splitted[1]));
        }
        else if(key.equals(BluetoothClient.COMMAND_NEW_PERSON_ADDED)) //If server says that a new person was added
        {
            final String[] splitted = content.split("\\*");
            final NieuwePersoon person = (NieuwePersoon)Logboek.StringNaarLogboekItem(splitted[0]);
            NewPersonAdded(person, Long.parseLong(splitted[1]));
        }
        else if(key.equals(BluetoothClient.COMMAND_PERSON_REMOVED)) //If a person removal was reported
        {
            String[] splitted = content.split("\\*");
            final VerwijderPersoon removed_person = (VerwijderPersoon)Logboek.StringNaarLogboekItem(splitted[0]);

            PersonRemoved(removed_person, Long.parseLong(splitted[1]));
        }
        else if(key.equals(BluetoothClient.COMMAND_PRICE_PER_DRINK)) //When the price per drink changed
        {
            String[] splitted = content.split("\\*");
            final KostVeranderd new_price = (KostVeranderd)Logboek.StringNaarLogboekItem(splitted[0]);

            GotPricePerDrink(new_price, Long.parseLong(splitted[1]));
        }
        else if(key.equals(BluetoothClient.COMMAND_LIST_BACKUP_DEVICE_IDS)) //If host wants to know what past backups we have (for backup update method selection)
        {

            // The host uses this list to choose how to update backups.
            String backup_ids = BackupFile.ListOfBluetoothBackupDeviceIDs(manager.current_activity);
            SendMessage(BluetoothClient.COMMAND_LIST_BACKUP_DEVICE_IDS, backup_ids);
        }
        else if(key.equals(BluetoothClient.COMMAND_ASK_BACKUP)) //Host wants to know specific backup file - used for update backup system
        {
            String backup_ids = BackupFile.GetStoredBackupForDevice(content, manager.current_activity).toString();
            SendMessage(BluetoothClient.COMMAND_ASK_BACKUP, backup_ids);
        }
        else if(key.equals(BluetoothClient.COMMAND_LOGITEMS))
        {
            // The END message carries the final checksum right after the three letters, e.g.
            // "END12345" stores with 12345; content shorter than three characters throws.
            if(content.substring(0,3).equals("END")) //Last message to inform all sending is done
            {
                all_logitems_received = true;
                total_number_of_logitems_to_receive = -1;

                if(unsaved_changes != 0) //If there were still changes, save now
                {
                    // Flushes the items still counted below the batch threshold of five.
                    backup.CheckWithChecksumAndStore(Long.parseLong(content.substring(3)));
                    unsaved_changes = 0;
                }
                final BluetoothServer server = this;
                manager.current_activity.runOnUiThread(()->{server.manager.current_activity.BluetoothLogDownloading(false);});

            }
            else
            {
                // A batch has the form "item#item##checksum##remaining", giving three "##" fields.
                String[] logitem_string = content.split("##");

                long checksum = Long.parseLong(logitem_string[1]);
                int total_remaining_logitems = Integer.parseInt(logitem_string[2]);

                if(total_number_of_logitems_to_receive == -1) //We now know how much will need to be downloaded
                {
                    total_number_of_logitems_to_receive = total_remaining_logitems;
                }

                String[] splitted_logitems = logitem_string[0].split("#");

                for(String logitem : splitted_logitems)
                {
                    // save_immediately is false, so batches are stored every fifth item instead of
                    // each one.
                    GotNextLogItem(Logboek.StringNaarLogboekItem(logitem), false, checksum);
                }

                final BluetoothServer server = this;
                manager.current_activity.runOnUiThread(()-> //Update progressbar
                {
                    DownloadItem download_item = server.manager.current_activity.state_bar.download_item;
                    // With 200 items expected and 50 remaining the bar shows 100*150/200 = 75; a
                    // total of 0 shows 100 instead of dividing by zero.
                    download_item.SetProgress(
                            server.total_number_of_logitems_to_receive != 0 ?
                            100*(server.total_number_of_logitems_to_receive-total_remaining_logitems)/server.total_number_of_logitems_to_receive : 100);
                });
            }
        }

        else if(key.equals(BluetoothClient.COMMAND_DRINK_OPTION_IMAGE_CHECKSUMS))
        {
            // Content alternates identifier and checksum, e.g. "12_345_67_890"; an odd count
            // cannot form pairs and is ignored.
            String[] splitted = content.split("_");
            if(splitted.length % 2 == 0) //Is amount of data valid? With the _, each pair should be even
            {
                GotDrinkOptionImageChecksums(splitted);
            }
        }
        else if(key.equals(BluetoothClient.COMMAND_DRINK_OPTION_IMAGE)) //image parts for a certain image
        {
            GotDrinkOptionImagePart(content);
        }
    }

    /**
     * Acceptance creates the backup buffer before requesting persons and config, so later backup
     * parts have somewhere to go.
     */
    private void GotAccepted(boolean accepted)
    {
        if(accepted)
        {
            part_backup_already_received = new StringBuilder();
            SendMessage(BluetoothClient.COMMAND_GET_PERSONS, "/");
            SendMessage(BluetoothClient.COMMAND_CONFIG, "/");
        }
        else
        {
            manager.RemoveServer(this);
        }
    }

    private void GotNextBackupPart(String incomming)
    {
        // The last message holds the marker plus the checksum; earlier parts "a" and "b" were
        // stored as "a__b" and split back into the lines the BackupFile constructor receives.
        if(incomming.contains("BACKUP_END__"))
        {
            backup = new BackupFile(part_backup_already_received.toString().split("__"), manager.current_activity);

            // Stripping the marker leaves only the checksum digits.
            long backup_checksum = Long.parseLong(incomming.replace("BACKUP_END__", ""));

            if(backup.ChecksumForBluetoothBackup() != backup_checksum)
            {
                // On mismatch nothing is stored and the connection is dropped.
                manager.RemoveServer(this);
                return;
            }

            // Storing comes first, then the persons list refresh and the UI notices, which
            // runOnUiThread runs in posting order.
            backup.CheckWithChecksumAndStore(backup_checksum);

            GotListOfPersons();

            final BluetoothServer obj = this;

            manager.current_activity.runOnUiThread(()->{obj.manager.current_activity.BluetoothLogDownloading(true);});
            manager.current_activity.runOnUiThread(()->{obj.manager.current_activity.GotSaldoRepresentation(obj.saldo_as_number);});

            // Set before the connected state is posted; from here on GotConfig pushes saldo
            // changes itself.
            backup_finished = true;

            manager.current_activity.runOnUiThread(()->{obj.manager.current_activity.BluetoothStateChanged(BluetoothItem.BLUTOOTH_CLIENT_CONNECTED);});
        }
        else
        {
            if(part_backup_already_received.length() != 0)
            {
                part_backup_already_received.append("__");
            }
            part_backup_already_received.append(incomming);
        }
    }

    private void GotConfig(String incomming)
    {
        // Expects at least two "_"-separated fields; fewer throws and ends the connection.
        String[] parts = incomming.split("_");

        saldo_as_number = parts[0].equals("t");
        decrease_by_number = parts[1].equals("t");

        if(backup_finished)
        {
            final BluetoothServer obj = this;
            manager.current_activity.runOnUiThread(()->{obj.manager.current_activity.GotSaldoRepresentation(obj.saldo_as_number);});
        }
    }

    /**
     * Only asks the activity, on its UI thread, to reload the drink card list.
     */
    private void GotListOfPersons()
    {
        final BluetoothServer obj = this;

        manager.current_activity.runOnUiThread(()->
        {
            obj.manager.current_activity.GotListOfDrinkcardsFromServer();
        });
    }

    /**
     * Only VHB and VLB items change a budget, VLB negated: a VLB of 3 subtracts 3 from the card
     * and leaves total_budget_gotten unchanged.
     */
    private void UpdateBudget(final LogboekItem item, final long checksum)
    {
        if(item == null) //If the logboekitem isnt valid, do nothing
        {
            return;
        }

        if(!item.Soort().equals("VHB") && !item.Soort().equals("VLB"))
        {
            return;
        }

        final String for_person;
        final long amount;

        if(item.Soort().equals("VHB"))
        {
            VerhoogBedrag added_bedrag = (VerhoogBedrag)item;
            for_person = added_bedrag.bij_persoon;
            amount = added_bedrag.bedrag;
        }
        else
        {
            VerlaagBedrag removed_bedrag = (VerlaagBedrag)item;
            for_person = removed_bedrag.bij_persoon;
            amount = -removed_bedrag.bedrag;
        }

        final BluetoothServer obj = this;

        manager.current_activity.runOnUiThread(()->
        {
            // Runs on the UI thread with the other card edits; if no card has the name, the item
            // is not logged or stored.
            for(DrinkCard card : obj.backup.drinkcards) //Look for the drinkcard from this person
            {
                if(card.name.equals(for_person))
                {
                    card.budget += amount;

                    if(amount > 0)
                    {
                        obj.backup.total_budget_gotten += amount;
                    }

                    obj.GotNextLogItem(item, true, checksum);
                    obj.manager.current_activity.ServerSendedABudgetUpdate(for_person, card.budget);
                    break;
                }
            }
        });
    }

    /**
     * Renames the first card with the old name and stores the log item only when such a card
     * exists.
     */
    private void PersonNameChanged(final VeranderNaam name_change, final long checksum)
    {
        final BluetoothServer server = this;

        manager.current_activity.runOnUiThread(()->{ //run on the ui thread, as the activity has to be accesed

            for(DrinkCard card : server.backup.drinkcards)
            {
                if(card.name.equals(name_change.vorige_naam))
                {
                    card.name = name_change.nieuwe_naam;

                    server.GotNextLogItem(name_change, true, checksum);
                    server.manager.current_activity.NameOfPersonChanged(name_change.vorige_naam, name_change.nieuwe_naam);
                    break;
                }
            }
        });
    }

    /**
     * The card is built from the fields of "name_0" split on "_", so a name holding "_" yields
     * more than two fields.
     */
    private void NewPersonAdded(final NieuwePersoon added, final long checksum)
    {
        manager.current_activity.runOnUiThread(()->{ //run on the ui thread, where the other changes to the cards and log items run

            //Add the new person, and add info and confirm logitem
            backup.drinkcards.add(new DrinkCard((added.nieuwe_naam + "_" + 0).split("_"), manager.current_activity));

            GotNextLogItem(added, true, checksum);

            GotListOfPersons();
        });
    }

    /**
     * Removes the first card with the matching name, and the list is refreshed even when none
     * matched.
     */
    private void PersonRemoved(final VerwijderPersoon removed_person, final long checksum)
    {
        manager.current_activity.runOnUiThread(()->{ //run on the ui thread, where the other changes to the cards and log items run

            for (DrinkCard card : backup.drinkcards)
            {
                if (card.name.equals(removed_person.verwijder_naam)) //If person that is to be removed is this one, remove and save
                {
                    // The break straight after the removal keeps the for-each loop from stepping
                    // on after a structural change, which standard Java lists reject.
                    backup.drinkcards.remove(card);

                    GotNextLogItem(removed_person, true, checksum);
                    break;
                }
            }

            GotListOfPersons(); //Update listview
        });
    }

    /**
     * Unlike the other change handlers this updates the backup on the listening thread; only the
     * list refresh goes to the UI thread.
     */
    private void GotPricePerDrink(final KostVeranderd cost_changed_item, final long checksum)
    {
        backup.price_drink = cost_changed_item.nieuw_bedrag;
        GotNextLogItem(cost_changed_item, true, checksum);

        final BluetoothServer server = this;

        manager.current_activity.runOnUiThread(()->{
            server.manager.current_activity.GotListOfDrinkcardsFromServer();
        });
    }

    /**
     * First deletes stored images whose identifier is absent from the list, then requests every
     * listed image that is missing or whose checksum differs.
     */
    private void GotDrinkOptionImageChecksums(String[] image_checksums_string)
    {
        //Remove all stored images whose checksum is not in the received list
        final File folder = new File(BackupFile.BACKUP_FOLDER_PATH + "/" + backup.device_id);

        if (!folder.exists())
        {
            // mkdir creates only the last folder level; a missing parent leaves listFiles
            // returning null, which makes the loop throw.
            folder.mkdir();
        }

        File[] stored_images = folder.listFiles();

        for(File image : stored_images)
        {
            // The file name without ".jpg" is compared against the even-indexed entries, which
            // hold identifiers.
            String checksum_string = image.getName().replace(".jpg", "");

            boolean found = false;

            for (int j = 0; j < image_checksums_string.length; j += 2)
            {
                if(checksum_string.equals(image_checksums_string[j]))
                {
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                image.delete();
            }
            //Else execute next test, if correct image or another we need to get
        }

        ///WANT DATA///
        for (int i = 0; i < image_checksums_string.length; i += 2)
        {
            //Obtain the parts
            String image_checksum_string = image_checksums_string[i];
            // Odd-indexed entries are the expected checksums, parsed as int for comparison with
            // the stored file's checksum.
            int image_checksum = Integer.parseInt(image_checksums_string[i + 1]);

            File image = new File(folder.getPath() + "/" + image_checksum_string + ".jpg");

            if (image.exists())
            {
                //Check checksum
                int checksum = BluetoothClient.DrinkOptionImageChecksum(image);

                if (image_checksum != checksum) //Not the same as stored one
                {
                    SendMessage(BluetoothClient.COMMAND_DRINK_OPTION_IMAGE, image_checksum_string);
                }
            }
            else //Not there, retrieve full from bluetooth
            {
                SendMessage(BluetoothClient.COMMAND_DRINK_OPTION_IMAGE, image_checksum_string);
            }
        }
    }

    /**
     * Part messages are "id_hexchunk" and the final one is "id_END_checksum"; the identifier must
     * parse as a long.
     */
    private void GotDrinkOptionImagePart(String image_part_data)
    {
        String[] data = image_part_data.split("_");

        if(data[1].equals("END"))
        {
            long image_checksum = Long.parseLong(data[0]);

            // An END for an identifier with no collected parts is ignored.
            if(!gotten_drink_options_image_parts.containsKey(image_checksum))
            {
                return;
            }

            StringBuilder whole_drinkoption_image_hex = gotten_drink_options_image_parts.remove(image_checksum);
            InputStream image_bytes = BluetoothClient.HexStringToInpuStream(whole_drinkoption_image_hex.toString());

            File image_file = new File(BackupFile.BACKUP_FOLDER_PATH + "/" + backup.device_id + "/" + image_checksum + ".jpg");

            if(image_file.exists())
            {
                image_file.delete();
            }

            try
            {
                // Writes the decoded bytes one at a time until the stream reports nothing left.
                FileOutputStream writer = new FileOutputStream(image_file);

                while (image_bytes.available() != 0)
                {
                    writer.write((byte) image_bytes.read());
                }

                writer.close();

                long new_calculated_checksum = BluetoothClient.DrinkOptionImageChecksum(image_file);

                // A file whose checksum differs from the one in the END message is deleted, so a
                // later checksum list requests it again.
                if(Long.parseLong(data[2]) != new_calculated_checksum)
                {
                    image_file.delete();
                }
            }
            catch (Exception e) { }
        }
        else
        {
            long image_checksum = Long.parseLong(data[0]);

            if(!gotten_drink_options_image_parts.containsKey(image_checksum))
            {
                gotten_drink_options_image_parts.put(image_checksum, new StringBuilder());
            }

            gotten_drink_options_image_parts.get(image_checksum).append(data[1]);
        }
    }

    public void SendMessage(String key, String content)
    {
        try
        {
            // Every message is framed "::key:content"; a failed write is dropped silently.
            server_socket.getOutputStream().write(("::" + key + ":" + content).getBytes());
        } catch (IOException error)
        {
        }
    }

    /**
     * Keeps logitems sorted by tijd: with times 10, 20 and 30 a new item of time 20 lands before
     * the existing 20, at index 1, and a null item is ignored.
     */
    private void GotNextLogItem(LogboekItem new_item, boolean save_immediately, final long new_backup_checsum)
    {
        if(new_item == null)
        {
            return;
        }

        if(backup.logitems.size() == 0)
        {
            backup.logitems.add(new_item);
        }
        else if(new_item.tijd < backup.logitems.get(0).tijd)
        {
            backup.logitems.add(0, new_item); //Add at begin
        }
        else if(new_item.tijd > backup.logitems.get(backup.logitems.size()-1).tijd)
        {
            // Only a strictly later time appends; an item equal to the last one goes through the
            // loop and lands before it.
            backup.logitems.add(new_item); //Add at end
        }
        else
        {
            for(int i = 0; i < backup.logitems.size(); i++)
            {
                if(backup.logitems.get(i).tijd >= new_item.tijd)
                {
                    backup.logitems.add(i, new_item); //Add in middle, in order by time
                    break;
                }
            }
        }

        unsaved_changes++;

        // The checksum stored is the one from the message that triggered this save.
        if(save_immediately || unsaved_changes >= 5)
        {
            backup.CheckWithChecksumAndStore(new_backup_checsum);

            unsaved_changes = 0;
        }
    }

    /**
     * True from construction until the logitems END message arrives.
     */
    public boolean ReceivingLogItems()
    {
        return !all_logitems_received;
    }
}
