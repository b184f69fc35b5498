package be.lorvato.kljm_kdrankkaarten.Bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.text.InputType;
import android.widget.EditText;

import be.lorvato.kljm_kdrankkaarten.BackupFile;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Leiding;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothClient {
    public boolean is_accepted ;

    //PERMISSION COMMANDS
//______________________________________________________________________________________________________________________________________________________________________
    static final String COMMAND_IDENTIFICATION = "name" ;
    // Gets sent by client: the name and the id of the device.
        // Like: Name_709184932069

    static final String COMMAND_ACCEPTED = "accepted" ;
    // Gets sent by the server: tells if the client is allowed to connect ("t" or "f")

    static final String COMMAND_CONFIG = "config" ;
    // Gets sent by the client: asks for the config of this device, which is sent back with the same command

    //OTHER COMMANDS
//______________________________________________________________________________________________________________________________________________________________________
    static final String COMMAND_HEARTBEAT = "heartbeat";
    // Gets sent from both sides occasionally

    static final String COMMAND_NEW_PERSON_ADDED = "new_person";
    // Gets sent by the client: a new person is added to the database

    static final String COMMAND_PERSON_NAME_CHANGED = "person_name_changed";
    // Gets sent by the server: the name of a person is changed

    static final String COMMAND_PRICE_PER_DRINK = "price_per_drink";
    // Gets sent by the server: the price per drink changed

    static final String COMMAND_PERSON_REMOVED = "person_removed";
    // Gets sent by the server: a person is removed from the group

    static final String COMMAND_BACKUP = "backup";
    // Gets sent by the server: one part of the backup data of this device

    static final String COMMAND_LOGITEMS = "logitems";
    // Gets sent by the server: log items of this device

    static final String COMMAND_UPDATE_BUDGET = "update_budget";
    // Gets sent by the client: the spending bar of a page is used

    public static final String COMMAND_ASK_BACKUP = "ask_backup";
    // Gets sent by the client: contains a backup to recover from.

    static final String COMMAND_GET_PERSONS = "get_persons";
    // Gets sent by the client: asks for the backup data of this device

    static final String COMMAND_LIST_BACKUP_DEVICE_IDS = "backup_device_ids";
    // Gets sent by the client: the ids of the backups on the client

    static final String COMMAND_DRINK_OPTION_IMAGE = "drink_option_image";
    // Gets sent by the client: asks for the image of a drink option, which is sent back in parts

    static final String COMMAND_DRINK_OPTION_IMAGE_CHECKSUMS = "drink_option_image_checksums";
    // Gets sent by the server: only contains a list of all drink options its id and a checksum of the options its image.


    public String client_device_name = null;
    public String client_device_id = null;

    public BluetoothSocket client_socket ;

    public long time_of_last_heartbeat ;

    public long last_time_heartbeat_asked ;

    private static long HEARTBEAT_INTERVAL_TO_ASK = 100 ;
    public static long MAX_TIME_BETWEEN_HEARTBEATS = 1000 ;

    private BluetoothManager manager ;

    //DATA TRANSMISSION PART
//_________________________________________________________________________________________________________________
    private ArrayList<String> backup_packets_to_send = new ArrayList<>() ;
    private ArrayList<LogboekItem> log_items_to_send = new ArrayList<>() ;
    private List<String> image_data_to_send = Collections.synchronizedList(new ArrayList<>()) ; // also filled by the thread that reads an image

    public long last_time_data_transmitted ;
    private static long LARGE_DATA_INTERVAL = 10 ;
    //_________________________________________________________________________________________________________________


    public BluetoothClient(BluetoothSocket bs, BluetoothManager m) {
        client_socket = bs ;
        manager = m ;
        time_of_last_heartbeat = System.currentTimeMillis() ;
        last_time_heartbeat_asked = System.currentTimeMillis() ;
        new Thread(() -> {
            try {
                InputStream input_stream = client_socket.getInputStream() ;
                byte[] buffer = new byte[1024] ;
                ByteArrayOutputStream received = new ByteArrayOutputStream() ;
                while(client_socket.isConnected()) {
                    int input_stream_available_bytes = input_stream.available() ;
                    if (input_stream_available_bytes !=0) {
                        received.write(buffer, 0, input_stream.read(buffer));
                        String[] messages = TakeArrivedMessages(received).split("::"); // the first argument is an empty string
                        for (String message : messages) {
                            String[] message_split = message.split(":");
                            if(message_split.length == 2) {
                                GotMessageFromClient(message_split[0], message_split[1]);
                            }
                        }
                    }

                    //Check for timeout
                    if(System.currentTimeMillis() - time_of_last_heartbeat > MAX_TIME_BETWEEN_HEARTBEATS) {
                        //The client has to go
                        manager.RemoveClient(this);
                    } else {
                        if(System.currentTimeMillis() - last_time_heartbeat_asked > HEARTBEAT_INTERVAL_TO_ASK) {
                            last_time_heartbeat_asked = System.currentTimeMillis();
                            SendMessage(COMMAND_HEARTBEAT, "0");
                        }
                    }

                    //Transmit the data
                    if(System.currentTimeMillis() - last_time_data_transmitted > LARGE_DATA_INTERVAL) {
                        last_time_data_transmitted = System.currentTimeMillis();
                        TransmitNextDataPart();
                    }
                }
                manager.RemoveClient(this);
            } catch (IOException | RuntimeException e) {
                //The socket could not get the inputstream, or a message could not be read. The client has to be removed.
                manager.RemoveClient(this);
            }
        }).start();
    }

    private void GotMessageFromClient(String command, String argument) {
        if(command.equals(COMMAND_HEARTBEAT)) {
            time_of_last_heartbeat = System.currentTimeMillis();
        } else if(!is_accepted) {
            if(command.equals(COMMAND_IDENTIFICATION)) {
                String[] name_and_id = argument.split("_") ;
                client_device_name = name_and_id[0] ;
                client_device_id = name_and_id[1] ;
                GotClientNameAndID();
            }
        } else {
            if(command.equals(COMMAND_UPDATE_BUDGET)) {
                String[] args = argument.split("_");

                if(args.length < 4 || args.length % 2 != 0) { //leiding & dateTime & total amount & extra message (dat zijn al 4 argumenten) && 2x het aantal personen == aantal argumenten
                    return;
                }

                HashMap<Long, Long> old_and_new_values = new HashMap<>() ;
                for(int i = 4 ; i < args.length ; i+=2) {
                    old_and_new_values.put(Long.parseLong(args[i]), Long.parseLong(args[i+1])) ;
                }

                UpdateBudget(args[0], Long.parseLong(args[1]), old_and_new_values, Long.parseLong(args[2]), args[3]);
            } else if(command.equals(COMMAND_GET_PERSONS)) {
                SendBackup();
            } else if(command.equals(COMMAND_CONFIG)) {
                SendMessage(COMMAND_CONFIG
                        , (GegevensBeheren.GegevensHalen("number_or_budget_is_budget", manager.current_activity).equals("t") ? "f" : "t")
                                +"_"+(GegevensBeheren.GegevensHalen("decrease_options_method_photos", manager.current_activity).equals("1") ? "f" : "t"));
            } else if(command.equals(COMMAND_LIST_BACKUP_DEVICE_IDS)) {
                String[] ids = argument.split("__") ;
                for(String id : ids) {
                    String[] id_of_client = (id + "_" + client_device_name + client_device_id).split("_") ;
                    boolean id_exists = false ;
                    for(String[] current_id_in_list : manager.ids_of_backup_from_clients) {
                        if(id_of_client[0].equals(current_id_in_list[0])) {
                            //This is the same phone, check date: the most recent version wins.
                            id_exists = true ;
                            if(Long.parseLong(id_of_client[1]) > Long.parseLong(current_id_in_list[1])) {
                                current_id_in_list[1] = id_of_client[1] ;
                                current_id_in_list[2] = id_of_client[2] ;
                            }
                            break ;
                        }
                    }
                    if(!id_exists) {
                        //Completely new id
                        manager.ids_of_backup_from_clients.add(id_of_client) ;
                    }
                }
            } else if(command.equals(COMMAND_ASK_BACKUP)) {
                BackupFile.RecoverFromBackup(new BackupFile(argument.split("\r\n"), manager.current_activity), null, client_device_name, manager.current_activity);
            } else if(command.equals(COMMAND_DRINK_OPTION_IMAGE)) {
                new Thread(() -> {
                    String hexstring = FileToHexString(new File(DrinkOption.PhotosDirectory(manager.current_activity) + "/" + argument + ".jpg")) ;

                    if(hexstring != null) {
                        //Add the image to the list of elements that need to be send.
                        //The string will be sent 100 chars by 100 chars to prevent the buffer from being full.

                        for(int start = 0 ; start < hexstring.length() ; start += 100) {
                            String substring = hexstring.substring(start, Math.min(start + 100, hexstring.length()));
                            image_data_to_send.add(argument + "_" + substring);
                        }
                        File image_file = new File(DrinkOption.PhotosDirectory(manager.current_activity) + "/" + argument + ".jpg");
                        image_data_to_send.add(argument + "_" + "END_" + DrinkOptionImageChecksum(image_file));
                    }
                }).start();
            }
        }
    }
    private void GotClientNameAndID() {
        //Asks if the client is allowed to view and edit persons etc.
        //Create an EditText for the dialog box
        if(GegevensBeheren.GegevensHalen(BluetoothManager.KNOWN_CLIENTS, manager.current_activity).contains(client_device_name+"_"+client_device_id)) {
            is_accepted = true ;
            SendMessage(COMMAND_ACCEPTED, "t");
        } else {
            EditText edit_text = new EditText(manager.current_activity) ;
            edit_text.setHint("Pas ...");
            edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ;
            BluetoothClient bc = this ;
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(manager.current_activity)
                    .setTitle("Nieuwe gebruiker")
                    .setMessage("Mag '" + client_device_name + "' toestemming krijgen tot het aanpassen van de drankkaarten op dit toestel?")
                    .setView(edit_text)
                    .setOnCancelListener(dialogInterface -> manager.RemoveClient(bc))
                    .setNegativeButton("Nee", (dialog, which) -> manager.RemoveClient(bc))
                    .setPositiveButton("Ja", (dialog, which) -> {
                        if(Leiding.CheckPas(edit_text.getText().toString(), bc.manager.current_activity) != null) {
                            //Correct pass
                            String known_clients = GegevensBeheren.GegevensHalen(BluetoothManager.KNOWN_CLIENTS, bc.manager.current_activity) ;
                            GegevensBeheren.GegevensOpslaan(
                                    ( known_clients.isEmpty() ? "" : known_clients + "__" )
                                            + client_device_name + "_" + client_device_id,
                                    BluetoothManager.KNOWN_CLIENTS,
                                    bc.manager.current_activity
                            );
                            is_accepted = true ;
                            SendMessage(COMMAND_ACCEPTED, "t");
                        } else {
                            //Wrong pass
                            SendMessage(COMMAND_ACCEPTED, "f");
                            manager.RemoveClient(bc);
                        }
                    });
            manager.current_activity.runOnUiThread(() -> dialog_builder.show());
        }
    }

    private void UpdateBudget(String leiding, long date_time_in_utc_millis, Map<Long, Long> log_values, long new_total, String extra_message) {
        if(!is_accepted) {
            return;
        }
        BluetoothClient bc = this ;
        manager.current_activity.runOnUiThread(() -> {
            LogboekItem resulting_item = manager.current_activity.UpdateBudgetCommandReceived(leiding, date_time_in_utc_millis, log_values, new_total, bc.client_device_name, extra_message) ;
            if(resulting_item != null) {
                manager.SendUpdateToAllClients(resulting_item);
            }
        });
    }
    private void SendBackup() {
        if(!is_accepted) {
            return;
        }
        backup_packets_to_send = (ArrayList<String>) BackupFile.BluetoothBackupDataOfThisDeviceSplittedInSmallParts(manager.current_activity) ;
        backup_packets_to_send.add("BACKUP_END_" + "_" + Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(manager.current_activity).ChecksumForBluetoothBackup())) ;
        //NOTE:
        // The above command is send to make the Bluetooth client know that it has to start writing a backup file
    }

    public void SendMessage(String message, String argument) {
        if(!is_accepted && !message.equals(COMMAND_HEARTBEAT)) {
            //Only send messages to approved clients or send heartbeat messages
            return;
        }
        //Send byte array to client
        try {
            client_socket.getOutputStream().write(("::" + message + ":" + argument).getBytes()) ; //Extra ":" is adding between the message and the argument to split as . with a string seperator
        } catch (IOException e) {}
    }

    private void TransmitNextDataPart() {
        if(!is_accepted) {
            return;
        }
        if (backup_packets_to_send.size() != 0) {
            SendMessage(COMMAND_BACKUP, backup_packets_to_send.remove(0));
            if (backup_packets_to_send.size() == 0) {
                log_items_to_send = Logboek.Items(manager.current_activity);
                if(log_items_to_send.size() == 0) {
                    SendMessage(COMMAND_LOGITEMS, "END");
                }
            }
        } else if (log_items_to_send.size() != 0) {
            StringBuilder log_item_data = new StringBuilder();
            for(int i = 0 ; i < 3 ; i++) {
                if(log_item_data.length() != 0) {
                    log_item_data.append("#");
                }
                log_item_data.append(log_items_to_send.remove(log_items_to_send.size() - 1));
                if(log_items_to_send.size() == 0) {
                    break;
                }
            }

            SendMessage(COMMAND_LOGITEMS
                    , log_item_data.toString() + "##" + Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(manager.current_activity).ChecksumForBluetoothBackup()) + "##" + log_items_to_send.size());

            if(log_items_to_send.size() == 0) {
                SendMessage(COMMAND_LOGITEMS, "END" + Long.toString(BackupFile.BluetoothBackupDataOfThisDevice(manager.current_activity).ChecksumForBluetoothBackup())) ;
                boolean is_empty = true ;
                StringBuilder images_and_checksums = new StringBuilder();
                for(DrinkOption option : DrinkOption.AllDrinkOptions(manager.current_activity)) {
                    File image = new File(DrinkOption.PhotosDirectory(manager.current_activity) + "/" + Long.toString(option.id) + ".jpg") ;
                    if(image.exists()) {
                        if(is_empty) {
                            is_empty = false ;
                        } else {
                            images_and_checksums.append("_") ;
                        }
                        images_and_checksums.append(option.id + "_" + DrinkOptionImageChecksum(image));
                    }
                }
                if(!is_empty) {
                    SendMessage(COMMAND_DRINK_OPTION_IMAGE_CHECKSUMS, images_and_checksums.toString());
                }
            }
        } else if(image_data_to_send.size() != 0) {
            SendMessage(COMMAND_DRINK_OPTION_IMAGE, image_data_to_send.remove(0)) ;
        }
    }

    //Takes the messages out of the bytes received so far. The last message stays, as it may not have fully arrived yet: it is complete once the next one starts.
    static String TakeArrivedMessages(ByteArrayOutputStream received) {
        byte[] received_bytes = received.toByteArray() ;
        String arrived = new String(received_bytes) ;
        arrived = arrived.substring(0, Math.max(arrived.lastIndexOf("::"), 0)) ;
        int handled_bytes = arrived.getBytes().length ;
        received.reset();
        received.write(received_bytes, handled_bytes, received_bytes.length - handled_bytes);
        return arrived ;
    }

    //Return -1 in case of an error
    public static int DrinkOptionImageChecksum(File image_file) {
        try (InputStream image_input_stream = new FileInputStream(image_file)) {
            int checksum = 0 ;
            int byte_value ;
            while((byte_value = image_input_stream.read()) != -1) {
                //The end of the image has not yet been reached
                checksum += byte_value ;
            }
            return checksum % 99991 ; //Large prime number
        } catch(Exception ex) {
            return -1 ;
        }
    }

    public static String FileToHexString(File image_file) {
        String output = null ;
        try (InputStream fis = new FileInputStream(image_file)) {
            StringBuilder hex_string = new StringBuilder();

            while (fis.available() != 0) {
                int b = fis.read();
                hex_string.append((b < 16 ? "0" : "") + Integer.toHexString(b)) ;
            }

            output = hex_string.toString() ;
        }catch (Exception e){

        }
        return output ;
    }

    public static InputStream HexStringToInpuStream(String hexstring) {
        InputStream is = new InputStream() {
            private int i = 0 ;

            @Override
            public int read(){
                if(i >= hexstring.length()) {
                    return -1 ;
                }
                i+=2 ;
                return Integer.parseInt(hexstring.substring(i -2, i), 16) ;
            }

            @Override
            public int available() throws IOException {
                return (hexstring.length() - i) / 2 ;
            }
        } ;
        return is ;
    }
}
