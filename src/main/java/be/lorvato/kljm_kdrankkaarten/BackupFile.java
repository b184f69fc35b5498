/*
 * Keeps a snapshot of one device's drink-card data: header values, drink cards, drink options,
 * consumed counts per option and log items. It can build that snapshot from the values stored
 * through GegevensBeheren, turn it into text, write it to a per-device file in a shared backup
 * folder, read it back, and restore it into storage. The text format lists the five header fields,
 * then the cards, a DRINKS marker, the options, a CONSUMED marker with its start value and
 * id_count pairs, and optionally a LOG marker with log items. For Bluetooth, the same fields are
 * either split into 15-field messages or checked against a mod-997 checksum before they are
 * stored.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.HaalBackupOp;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupFile {
    public final Context context;
    static String BLUETOOTH_BACKUP_FOLDER_NAME = "Drankkaarten_stored_backups";
    /**
     * Evaluated once, when the class is initialised, from the external storage root.
     */
    public static String BACKUP_FOLDER_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + BLUETOOTH_BACKUP_FOLDER_NAME;

    /**
     * First field of every format; it also forms the backup file name and is parsed as a long by
     * the checksum.
     */
    public final String device_id;
    public long time_of_backup;
    public long data_from;
    public long total_budget_gotten;
    public long price_drink;
    public final ArrayList<DrinkCard> drinkcards;
    public final ArrayList<DrinkOption> drink_options;
    /**
     * Maps a drink option id to its consumed count, written as "id_count" entries.
     */
    public final Map<Long,Long> consumed_drinks;
    public long consumed_data_from;
    public final ArrayList<LogboekItem> logitems;

    /**
     * Expects data[0..4] as id, backup time, data_from, total budget and drink price, so fewer
     * than five fields or a non-numeric header throws. Example:
     * {"12","900","100","50","2","Jan_10","DRINKS",…} gives one card named Jan with budget 10.
     */
    public BackupFile(String[] data,Context context){
        device_id = data[0];
        time_of_backup = Long.parseLong(data[1]);
        data_from = Long.parseLong(data[2]);
        total_budget_gotten = Long.parseLong(data[3]);
        price_drink = Long.parseLong(data[4]);
        drinkcards = new ArrayList<>();
        int current_index = 5;
        // Cards end at the first DRINKS or LOG marker, so a file without options can go straight
        // from cards to its log.
        while(current_index < data.length && !data[current_index].equals("DRINKS") && !data[current_index].equals("LOG")){
            drinkcards.add(new DrinkCard(data[current_index].split("_"),context));
            current_index++;
        }
        // Steps past the marker so that current_index-1 points at it for the test below.
        current_index++;
        drink_options = new ArrayList<>();
        consumed_drinks = new HashMap<>();
        // Options and consumption are only parsed when the marker was DRINKS; if it was LOG, the
        // remaining entries are all log items.
        if(data[current_index-1].equals("DRINKS")) {
            while (current_index < data.length && !data[current_index].equals("CONSUMED")) {
                drink_options.add(new DrinkOption(data[current_index].split("_")));
                current_index++;
            }
            current_index++;

            // The entry right after CONSUMED is consumed_data_from; if it is absent the field
            // stays 0.
            if(current_index<data.length)
                consumed_data_from = Long.parseLong(data[current_index]);
            current_index++;

            while(current_index < data.length && !data[current_index].equals("LOG")){
                consumed_drinks.put(Long.parseLong(data[current_index].split("_")[0]), Long.parseLong(data[current_index].split("_")[1]));
                current_index++;
            }
            // Skips the LOG marker, if one ended the consumption loop.
            current_index++;
        }
        logitems = new ArrayList<>();
        while(current_index < data.length){
            logitems.add(Logboek.StringNaarLogboekItem(data[current_index]));
            current_index++;
        }
        this.context=context;
    }

    @Override
    public String toString(){
        StringBuilder txt = new StringBuilder();
        txt.append(StringForBluetoothBackup());
        //log
        if(!logitems.isEmpty())
            txt.append("\r\nLOG");
        for (LogboekItem item : logitems) {
            txt.append("\r\n" + item.toString());
        }
        return txt.toString();
    }

    /**
     * Returns null for a missing path, a directory, or any exception during reading or parsing.
     */
    public static BackupFile ReadBackupFile(File backup_file,Context context){
        if(!backup_file.exists())
            return null;
        if(!backup_file.isFile())
            return null;
        try {
            FileInputStream inputStream = new FileInputStream(backup_file);
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String data_from_file = "";
            String line;
            // Joins the lines with "$$". A separator is added before each line once content has
            // started, and only non-empty lines add text.
            while ((line = r.readLine()) != null) {
                if(!data_from_file.isEmpty())
                    data_from_file+="$$";
                if(!line.isEmpty())
                    data_from_file+=line;
            }
            r.close();

            // The dollar signs are escaped because split takes a regex, and String.split drops
            // trailing empty strings.
            String[] data = data_from_file.split("\\$\\$");

            return new BackupFile(data,context);

        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Unlike the Bluetooth snapshot, this one also carries the current log items, so toString
     * writes a LOG section.
     */
    public  static BackupFile BackupDataOfThisDevice(Context context){
        BackupFile backupFile=BluetoothBackupDataOfThisDevice(context);
        //Logboek
        ArrayList<LogboekItem> logboek_items = Logboek.Items(context);
        for (LogboekItem item: logboek_items) {
            backupFile.logitems.add(item);
        }
        return backupFile;
    }

    /**
     * Overwrites the stored header values, cards, options and consumed counts with the backup's
     * values. It then rebuilds the log, copies photos and reports back on the UI thread. The
     * context is cast to Activity, so another Context type throws ClassCastException.
     */
    public static void RecoverFromBackup(BackupFile backupFile,File backup_file,String backup_bestand_naam,Context context){
        //Data
        GegevensBeheren.GegevensOpslaan(backupFile.device_id,"toestel_id",context);
        GegevensBeheren.GegevensOpslaan(Long.toString(backupFile.data_from),"data_sinds",context);
        GegevensBeheren.GegevensOpslaan(Long.toString(backupFile.total_budget_gotten),"totaal_bedrag_binnen_sinds",context);
        GegevensBeheren.GegevensOpslaan(Long.toString(backupFile.price_drink),"kost_drankje",context);

        //drankkaarten
        DrinkCard.SafePersonList(backupFile.drinkcards,context);

        //drinkopties
        DrinkOption.SaveDrinkOptionsList(backupFile.drink_options,context);
        GegevensBeheren.GegevensOpslaan(Long.toString(backupFile.consumed_data_from),"consumed_data_from",context);
        DrinkOption.SaveConsumedNumberOfDrinks(backupFile.consumed_drinks,context);

        //Logboek overzetten
        String logboek_data ="";
        for (LogboekItem li : backupFile.logitems) {

            // Keeps only items newer than the retention period; N days is N×86,400,000 ms before
            // now, so with N=2 the cutoff is 172,800,000 ms ago.
            if(li.tijd > System.currentTimeMillis() - Logboek.AANTAL_DAGEN_OM_ITEMS_BIJ_TE_HOUDEN_NA_SCHRIJVEN_BESTAND * 24L * 3600L * 1000L)
            {
                if(!logboek_data.isEmpty())
                    logboek_data+="#";
                logboek_data+=li;
            }
        }
        // Replaces the whole stored log with the "#"-joined items that are still recent.
        GegevensBeheren.GegevensOpslaan(logboek_data,"logboek",context);

        //Foto's overzetten
        if(backup_file != null){
            File directory_photos = new File(DrinkOption.PhotosDirectory(context));
            if(!directory_photos.exists())
                directory_photos.mkdir();
            File directory_this_device_photos = new File(backup_file.getPath() + "/" + backupFile.device_id);
            if(directory_this_device_photos.exists()){
                // Each photo is copied under its own name into the photos folder, replacing any
                // file of that name. A failure on one file is swallowed, so the remaining photos
                // are still copied.
                for(File file : directory_this_device_photos.listFiles()){
                    try(InputStream in = new BufferedInputStream(new FileInputStream(file));
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(directory_photos.getAbsolutePath()+"/" + file.getName())))){

                        byte[] buffer = new byte[1024];
                        int lengthRead;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((lengthRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, lengthRead);
                            out.flush();
                        }
                    }
                    catch (Exception ex){

                    }
                }
            }
        }

        //Herstellen loggen
        HaalBackupOp op=new HaalBackupOp(backup_bestand_naam);
        // Added after the stored log was replaced above, so this restore entry is not overwritten.
        Logboek.VoegNiewItemToe(op,context);

        //Melden
        ((Activity)context).runOnUiThread(()-> {
            if (Drankkaarten.bluetooth_manager != null) {
                Drankkaarten.bluetooth_manager.current_activity.RecoveredFromBackup();
            }
            Toast.makeText(context, "Backup teruggezet", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Lines are joined with CRLF. DRINKS and CONSUMED are always written, even when the lists are
     * empty, so the constructor always takes its options branch.
     */
    public String StringForBluetoothBackup(){
        String tekst=device_id+"\r\n"+
                Long.toString(time_of_backup)+"\r\n"+
                Long.toString(data_from)+"\r\n"+
                Long.toString(total_budget_gotten)+"\r\n"+
                Long.toString(price_drink);
        //drankkaaten
        for (DrinkCard d : drinkcards) {
            tekst+="\r\n"+d.name+ "_" +Long.toString(d.budget);
        }
        //drankopties
        tekst+="\r\nDRINKS";
        for (DrinkOption dop:drink_options) {
            tekst+="\r\n"+dop.toString();
        }
        tekst+="\r\nCONSUMED"+"\r\n"+consumed_data_from;
        //consumptie
        for (Long drinkoption_id:consumed_drinks.keySet()) {
            tekst+="\r\n"+drinkoption_id+ "_" +consumed_drinks.get(drinkoption_id);
        }
        return tekst;
    }
    /**
     * Adds the numeric header fields, name length × budget for each card, id × price for each
     * option, and id × (count+1) for each consumed entry, then takes the total mod 997.
     * time_of_backup is left out, so the timestamp does not affect it. Example: id 12, data_from
     * 100, total 50, price 2, consumed_from 0 gives 164. A card "Jan" with budget 10 adds 30,
     * option 3 at price 5 adds 15, and consumed 3→4 adds 15, so the result is 224. Java's % keeps
     * the sign of a negative total.
     */
    public long ChecksumForBluetoothBackup(){
        long tot=Long.parseLong(device_id)+
                data_from+
                total_budget_gotten+
                price_drink+
                consumed_data_from;
        //personen
        for (DrinkCard d : drinkcards) {
            tot+=d.name.length()*d.budget;
        }
        //drankopties
        for (DrinkOption dop:drink_options) {
            tot+=dop.id*dop.price;
        }
        //consumptie
        for (Long drinkoption_id:consumed_drinks.keySet()) {
            tot+=drinkoption_id*(consumed_drinks.get(drinkoption_id)+1);
        }
        return tot%997;
    }
    public void CheckWithChecksumAndStore(long checksum){
        // Set to the time of receipt before the check, because the checksum ignores it.
        time_of_backup =System.currentTimeMillis();
        // On a mismatch nothing is stored.
        if(ChecksumForBluetoothBackup() != checksum)
            return;
        StoreBackup(this);
    }
    /**
     * Builds a "__"-joined string from storage and splits it again, so the snapshot goes through
     * the same constructor as a read file. time_of_backup is the current time.
     */
    public static BackupFile BluetoothBackupDataOfThisDevice(Context context){
        String tekst_data=GegevensBeheren.GegevensHalen("toestel_id",context)+"__"
                +Long.toString(System.currentTimeMillis())+"__"
                +GegevensBeheren.GegevensHalen("data_sinds",context)+"__"
                +GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds",context)+"__"
                +GegevensBeheren.GegevensHalen("kost_drankje",context);
        //personen
        ArrayList<DrinkCard> personen= DrinkCard.GetListOfDrinkCards(context);
        for (DrinkCard d : personen) {
            tekst_data +="__"+d.name+"_"+Long.toString(d.budget);
        }
        //drankopties
        tekst_data +="__DRINKS";
        List<DrinkOption> drinkopties=DrinkOption.AllDrinkOptions(context);
        for (DrinkOption dop:drinkopties) {
            tekst_data +="__"+dop.toString();
        }
        tekst_data +="__CONSUMED"+"__"+ GegevensBeheren.GegevensHalen("consumed_data_from",context);
        // dop id _ nr

        Map<Long,Long> consumed=DrinkOption.ConsumedNumberOfDrinksSinceReset(context);
        for (Long drinkoption_id:consumed.keySet()) {
            tekst_data +="__"+drinkoption_id+ "_" +consumed.get(drinkoption_id);
        }


        String[] data = tekst_data.split("__");
        return new BackupFile(data,context);
    }

    /**
     * Sends the same fields as BluetoothBackupDataOfThisDevice, without logs. The first message
     * holds the five header fields, and the rest are grouped 15 entries per message, with the
     * markers and consumed_data_from each counting as one entry. Example: 20 cards fill the second
     * message with 15 cards, and the third starts with 5 cards followed by DRINKS.
     */
    public static List<String> BluetoothBackupDataOfThisDeviceSplittedInSmallParts(Context context){
        List<String> messages = new ArrayList<>();
        String teksten_data="";
        // teller counts entries in the current message; "__" is added only between entries, so no
        // message starts with a separator.
        int nieuw_bericht_na = 15;
        int teller = 0;
        messages.add(GegevensBeheren.GegevensHalen("toestel_id",context)+"__"
                +Long.toString(System.currentTimeMillis())+"__"
                +GegevensBeheren.GegevensHalen("data_sinds",context)+"__"
                +GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds",context)+"__"
                +GegevensBeheren.GegevensHalen("kost_drankje",context));
        //personen
        ArrayList<DrinkCard> personen= DrinkCard.GetListOfDrinkCards(context);
        for (DrinkCard d : personen) {
            if(teller != 0)
                teksten_data+="__";
            teksten_data +=d.name+ "_"+Long.toString(d.budget);
            teller++;
            if(teller == nieuw_bericht_na)
            {
                messages.add(teksten_data);
                teksten_data = "";
                teller = 0;
            }
        }
        //drankopties
        if(teller != 0)
            teksten_data +="__";
        teksten_data +="DRINKS";
        teller++;
        if(teller == nieuw_bericht_na)
        {
            messages.add(teksten_data);
            teksten_data = "";
            teller = 0;
        }
        List<DrinkOption> drinkopties=DrinkOption.AllDrinkOptions(context);
        for (DrinkOption dop:drinkopties) {
            if(teller != 0)
                teksten_data+="__";
            teksten_data += dop.toString();
            teller++;
            if(teller == nieuw_bericht_na)
            {
                messages.add(teksten_data);
                teksten_data = "";
                teller = 0;
            }
        }
        if(teller != 0)
            teksten_data +="__";
        teksten_data +="CONSUMED";
        teller++;
        if(teller == nieuw_bericht_na)
        {
            messages.add(teksten_data);
            teksten_data = "";
            teller = 0;
        }
        if(teller != 0)
            teksten_data +="__";
        teksten_data +=  GegevensBeheren.GegevensHalen("consumed_data_from",context);
        teller++;
        if(teller == nieuw_bericht_na)
        {
            messages.add(teksten_data);
            teksten_data = "";
            teller = 0;
        }
        // dop id _ nr

        Map<Long,Long> consumed=DrinkOption.ConsumedNumberOfDrinksSinceReset(context);
        for (Long drinkoption_id:consumed.keySet()) {
            if(teller != 0)
                teksten_data +="__";
            teksten_data += drinkoption_id+ "_" +consumed.get(drinkoption_id);
            teller++;
            if(teller == nieuw_bericht_na)
            {
                messages.add(teksten_data);
                teksten_data = "";
                teller = 0;
            }
        }

        // Sends the last, partly filled message; it is skipped only when the previous entry
        // exactly filled one.
        if(teller != 0)
            messages.add(teksten_data);
        return  messages;
    }
    /**
     * Writes toString() to Drankaarten_data_<device_id>.dk in the backup folder, replacing an
     * existing file for that id, and returns whether the write succeeded.
     */
    public static boolean StoreBackup(BackupFile backupfile){
        //fileoperations
        File directory = new File(BACKUP_FOLDER_PATH);
        if(!directory.exists())
            directory.mkdir();
        String backup_file_naam = "Drankaarten_data_ID.dk";
        backup_file_naam=backup_file_naam.replace("ID",backupfile.device_id);
        File backup_file = new File(directory.getPath() + "/" + backup_file_naam);
        try {
            File parent = backup_file.getCanonicalFile().getParentFile();
            // The file is not written when its canonical parent is not the backup folder, for
            // example for an id holding a path separator or "..".
            if(parent == null || !parent.equals(directory.getCanonicalFile()))
                return false;
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(backup_file));
            writer.write(backupfile.toString());
            writer.close();
            return true;
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * Returns "id_time" pairs joined with "__", such as "12_900__34_950". Only files with the data
     * prefix that also parse are included, and the time is the stored time_of_backup.
     */
    public static String ListOfBluetoothBackupDeviceIDs(Context context){
        String tekst = "";
        File directory = new File(BACKUP_FOLDER_PATH);
        if(!directory.exists())
            return "";
        for(File bf : directory.listFiles(File::isFile)){
            BackupFile backup = bf.getName().startsWith("Drankaarten_data_") ? ReadBackupFile(bf,context) : null;
            if(backup == null)
                continue;
            tekst+=(tekst.isEmpty()?"":"__");
            // Removes ".dk" and takes the text after the prefix, which is the device id.
            tekst+=bf.getName().replace(".dk","").split("Drankaarten_data_")[1];
            tekst+="_";
            tekst+= Long.toString(backup.time_of_backup);
        }
        return tekst;
    }

    /**
     * Looks for the exact file name for this id; returns null if the folder or file is missing, or
     * if reading fails.
     */
    public static BackupFile GetStoredBackupForDevice(String device_id, Context context){
        File directory = new File(BACKUP_FOLDER_PATH);
        if(!directory.exists())
            return null;
        for(File bf : directory.listFiles(File::isFile)){
            if(bf.getName().equals("Drankaarten_data_" + device_id + ".dk"))
                return BackupFile.ReadBackupFile(bf,context);
        }
        return null;
    }
}
