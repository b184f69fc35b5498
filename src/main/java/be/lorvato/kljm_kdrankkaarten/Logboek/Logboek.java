/*
 * Keeps an append-only event log in the "logboek" store as one string, with items joined by "#",
 * and handles rollback, pruning and photos around it. VoegNiewItemToe appends an item and may take
 * a front-camera photo named after the item time. Items and StringNaarLogboekItem parse the string
 * back into typed items. GaTerugNaarTijdstip undoes items newest first through each item's GaTerug
 * and then logs a GaTerug item. SlaOpNaarBestandEnVerwijderHeelOudeItemsLokaal writes a backup and
 * then calls VerwijderOudeItems, which rewrites the log in a single save.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import be.lorvato.kljm_kdrankkaarten.BackupFile;
import be.lorvato.kljm_kdrankkaarten.CameraView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.ExternGeheugen;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.AddNewDrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.ChangeDrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.ChangeDrinkOptionPosition;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.ConsumedResetData;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.DeleteDrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.NieuwePersoon;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VeranderNaam;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerhoogBedrag;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerlaagBedrag;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerwijderPersoon;
import be.lorvato.kljm_kdrankkaarten.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Logboek
{
    /**
     * 62 days; after a backup is written, VerwijderOudeItems drops items older than this.
     */
    public static long AANTAL_DAGEN_OM_ITEMS_BIJ_TE_HOUDEN_NA_SCHRIJVEN_BESTAND = 31+31;
    static String PHOTOS_FOLDER = "logboek_photos";
    /**
     * RemoveTheOldPhotos deletes photos whose file-name time is older than this many days.
     */
    static long NUMBER_OF_DAYS_TO_KEEP_THE_PHOTOS = 10;

    /**
     * Set while VerwijderOudeItems rewrites the log. Appends spin until it clears, so no item is
     * written between its re-read and its save. Both methods also hold the class lock, so an append
     * cannot pass this check just before the flag is set.
     */
    private static boolean logboek_locked = false;
    /**
     * Per instance: true only while GaTerugNaarTijdstip runs. LogboekItem.GaTerug checks it so
     * undo steps only act inside a rollback.
     */
    private boolean is_aan_het_teruggaan = false;

    public Logboek(){}

    public static synchronized void VoegNiewItemToe(final LogboekItem item_toe,boolean dont_make_photo,final Context context)
    {
        while(logboek_locked)
        {
            //Loop until unlocked
        }

        String data_enkel_items = GegevensBeheren.GegevensHalen("logboek",context);

        // An empty store gets the item without a leading "#", so splitting never yields an empty
        // first entry.
        if(data_enkel_items.isEmpty())
        {
            GegevensBeheren.GegevensOpslaan(item_toe.toString(),"logboek",context);
        }
        else
        {
            GegevensBeheren.GegevensOpslaan(data_enkel_items + "#" + item_toe.toString(),"logboek",context);
        }

        if(!dont_make_photo) {
            // A photo is taken when the "make_photos" setting is exactly "t" or the item kind
            // always wants one; dont_make_photo overrides both.
            if (GegevensBeheren.GegevensHalen("make_photos", context).equals("t") || item_toe.ShouldAlwaysMakeAPictureForThisOne()) {
                final Camera camera = CameraView.GetFrontCamera();
                // Without a front camera the item is still logged, just without a photo.
                if (camera != null) {
                    //Preview the camera on the activity.
                    CameraView cameraView = new CameraView(context, camera);
                    // The context must be an Activity whose layout holds photo_layout. The preview
                    // fills it until the picture callback clears it.
                    FrameLayout frameLayout = (FrameLayout) ((Activity) context).findViewById(R.id.photo_layout);
                    frameLayout.addView(cameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    Handler myHandler = new Handler();
                    // The picture is taken 10 ms later through a Handler on this thread, after the
                    // preview view is attached, so the calling thread needs a Looper.
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            camera.takePicture(null, null, new Camera.PictureCallback() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onPictureTaken(byte[] data, Camera camera) {
                                    //make a new picture file
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    // JPEG quality 15 keeps the stored files small.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 15, bytes);

                                    // The file name is <tijd>.jpg, and RemoveTheOldPhotos
                                    // parses it back to a long. The folder must already exist
                                    // (see MakePhotosFolder). The file is closed when the block
                                    // ends, also when writing fails.
                                    try (FileOutputStream fo = new FileOutputStream(LogboekPhotosDirectory(context) + "/" + Long.toString(item_toe.tijd) + ".jpg")) {
                                        fo.write(bytes.toByteArray());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //release the camera
                                    camera.release();
                                    // The preview layout is emptied only after the picture is
                                    // saved and the camera released.
                                    FrameLayout frameLayout = (FrameLayout) ((Activity) context).findViewById(R.id.photo_layout);
                                    frameLayout.removeAllViews();
                                }
                            });
                        }
                    }, 10);
                }
            }
        }
    }

    /**
     * Takes a photo whenever the settings or the item kind ask for one.
     */
    public static void VoegNiewItemToe(LogboekItem item_toe,Context context)
    {
        VoegNiewItemToe(item_toe,false,context);
    }

    public static ArrayList<LogboekItem> Items(Context context)
    {
        ArrayList<LogboekItem> items = new ArrayList<LogboekItem>();
        String data_enkel_items = GegevensBeheren.GegevensHalen("logboek",context);
        // An empty store gives an empty list rather than one unparsable entry.
        if(data_enkel_items.isEmpty()) return items;

        String[] items_data = data_enkel_items.split("#");
        for(String item_data : items_data)
        {
            LogboekItem item = StringNaarLogboekItem(item_data);
            // Entries of an unknown kind come back as null and are skipped.
            if(item != null)
            {
                items.add(item);
            }
        }
        return items;
    }

    public static LogboekItem StringNaarLogboekItem(String item_data)
    {
        // Splits on a literal "|" (escaped, since split takes a regex) into 0 time, 1 kind code, 2
        // name and 3 item data, so names and data must not contain "|" or "#".
        String[] item_delen = item_data.split("\\|");

        if(item_delen[1].equals("NP"))
        {
            return new NieuwePersoon(item_delen);
        }
        else if(item_delen[1].equals("VP"))
        {
            return new VerwijderPersoon(item_delen);
        }
        else if(item_delen[1].equals("VHB"))
        {
            return new VerhoogBedrag(item_delen);
        }
        else if(item_delen[1].equals("VLB"))
        {
            return new VerlaagBedrag(item_delen);
        }
        else if(item_delen[1].equals("RD"))
        {
            return new ResetData(item_delen);
        }
        else if(item_delen[1].equals("GT"))
        {
            return new GaTerug(item_delen);
        }
        else if(item_delen[1].equals("RBWM"))
        {
            return new SwitchBudgetShowMode(item_delen);
        }
        else if(item_delen[1].equals("NDO"))
        {
            return new AddNewDrinkOption(item_delen);
        }
        else if(item_delen[1].equals("CDO"))
        {
            return new ChangeDrinkOption(item_delen);
        }
        else if(item_delen[1].equals("CDOP"))
        {
            return new ChangeDrinkOptionPosition(item_delen);
        }
         else if(item_delen[1].equals("DDO"))
        {
            return new DeleteDrinkOption(item_delen);
        }  
         else if(item_delen[1].equals("CRD"))
        {
            return new ConsumedResetData(item_delen);
        }
        else if(item_delen[1].equals("KV"))
        {
            return new KostVeranderd(item_delen);
        }
        else if(item_delen[1].equals("TIDV"))
        {
            return new ToestelIDVeranderd(item_delen);
        }
        else if(item_delen[1].equals("HBO"))
        {
            return new HaalBackupOp(item_delen);
        }
        else if(item_delen[1].equals("VN"))
        {
            return new VeranderNaam(item_delen);
        }
        else if(item_delen[1].equals("VDP"))
        {
            return new VeranderDefaultPas(item_delen);
        }
        else if(item_delen[1].equals("MP"))
        {
            return new MakePhotos(item_delen);
        }
        else if(item_delen[1].equals("BSC"))
        {
            return new BluetoothStateChange(item_delen);
        }
        else if(item_delen[1].equals("BMC"))
        {
            return new BluetoothModeChange(item_delen);
        }

        // Unknown kind codes give null, which Items drops.
        return null;
    }

    public boolean GaTerugNaarTijdstip(long tijdstip,String naam,Context context)
    {
        // Only past times can be targets.
        if(tijdstip >= System.currentTimeMillis()) return false;
        is_aan_het_teruggaan = true;

        // This snapshot of three stored values is written back if any item refuses to undo. Other
        // stores changed by items already undone are not restored here.
        String data_kaarten = GegevensBeheren.GegevensHalen("drankkaarten",context);
        String data_sinds = GegevensBeheren.GegevensHalen("data_sinds",context);
        String totaal_bedrag_binnen_sinds = GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds",context);

        ArrayList<LogboekItem> items =  Items(context);
        // Fails when the log is empty or its oldest kept item is newer than the target, because
        // older changes were pruned and cannot be undone.
        boolean ga_terug_buiten_bereik = items.isEmpty() ? true : (items.get(0).tijd > tijdstip);
        if(ga_terug_buiten_bereik)
        {
            is_aan_het_teruggaan = false;
            return false;
        }

        // Walks from newest to oldest and stops at the first item older than the target. With
        // items at 100, 200 and 300 and tijdstip 200, the items at 300 and 200 are undone and 100
        // stays.
        for(int i=items.size()-1;i>=0;--i)
        {
            LogboekItem item = items.get(i);
            if(item.tijd < tijdstip) break;

            boolean is_teruggegaan = item.GaTerug(this,context);
            if(!is_teruggegaan)
            {
                GegevensBeheren.GegevensOpslaan(data_kaarten,"drankkaarten",context);
                GegevensBeheren.GegevensOpslaan(data_sinds,"data_sinds",context);
                GegevensBeheren.GegevensOpslaan(totaal_bedrag_binnen_sinds,"totaal_bedrag_binnen_sinds",context);
                is_aan_het_teruggaan = false;
                return false;
            }
        }

        // On success the rollback itself is logged, with a photo if enabled; that GaTerug item
        // then blocks any later rollback past it.
        VoegNiewItemToe(new GaTerug(tijdstip,naam),context);
        is_aan_het_teruggaan = false;
        return true;
    }

    public boolean IsAanHetTerugGaan()
    {
        return is_aan_het_teruggaan;
    }

    /**
     * Storage must be writable and the backup stored, else false is returned and nothing is
     * pruned. Next the device's backup folder, named by toestel_id, is emptied and refilled with
     * the drink-option photos. Last, log items older than 62 days are pruned.
     */
    public static boolean SlaOpNaarBestandEnVerwijderHeelOudeItemsLokaal(Context context)
    {
        if(!ExternGeheugen.KanSchrijvenNaarExternGeheugen()) return false;
        if(!BackupFile.StoreBackup(BackupFile.BackupDataOfThisDevice(context))) return false;

        // Remove the photos
        File backup_map = new File(BackupFile.BACKUP_FOLDER_PATH + "/" + GegevensBeheren.GegevensHalen("toestel_id",context));
        if(!backup_map.exists()) backup_map.mkdir();

        File[] towrite = backup_map.listFiles();
        for (File f : towrite) {
            f.delete();
        }

        // Copy the new photos:
        File photos_directory = new File(DrinkOption.PhotosDirectory(context));
        if(photos_directory.exists()) {
            File[] photos = photos_directory.listFiles();
            for (File photo : photos) {
                File output_file = new File(backup_map.getAbsolutePath() + "/" + photo.getName());
                // Copies each photo in 1 KB chunks; a failed copy is silently skipped and the
                // method still returns true.
                try (InputStream in = new BufferedInputStream(new FileInputStream(photo));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(output_file))) {

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        out.flush();
                    }
                } catch (Exception e) {
                }
            }
        }

        VerwijderOudeItems(context,AANTAL_DAGEN_OM_ITEMS_BIJ_TE_HOUDEN_NA_SCHRIJVEN_BESTAND);
        return true;
    }

    /**
     * Builds the kept log from a first read, then re-reads with logboek_locked set to add any
     * items written after that read, and saves the result in one write.
     */
    public static synchronized void VerwijderOudeItems(Context context,long aantal_dagen)
    {
        ArrayList<LogboekItem> items_voor = Items(context);

        LogboekItem laaste_item_voor = null;
        if(items_voor.size() != 0) laaste_item_voor = items_voor.get(items_voor.size()-1);

        StringBuilder nieuwe_data = new StringBuilder();
        // Cutoff in ms: 62 days gives 62 × 86,400,000 = 5,356,800,000 ms before now, computed in
        // long because aantal_dagen is long. Only items strictly newer than it are kept.
        long laagste_tijd_nodig = System.currentTimeMillis() - (aantal_dagen*24*60*60*1000);
        boolean is_first = true;

        for(LogboekItem item : items_voor) {
            if(item.tijd > laagste_tijd_nodig) {
                if (!is_first) nieuwe_data.append("#");
                else is_first = false;
                nieuwe_data.append(item.toString());
            }
        }

        logboek_locked = true;
        // Add the items that were added in the meantime
        ArrayList<LogboekItem> items_nu = Items(context);
        if(items_nu.size() != 0)
        {
            int laaste_item_nu_index = items_nu.size() - 1;
            // Items are matched by time only. If no time matches, or the log was empty before, the
            // index reaches -1 and every current item is checked against the cutoff again.
            while(laaste_item_voor == null || items_nu.get(laaste_item_nu_index).tijd != laaste_item_voor.tijd)
            {
                laaste_item_nu_index--;
                if(laaste_item_nu_index == -1) break;
            }

            for(int i = laaste_item_nu_index+1;i<items_nu.size();i++)
            {
                LogboekItem item = items_nu.get(i);
                if(item.tijd > laagste_tijd_nodig) {
                    if (!is_first) nieuwe_data.append("#");
                    else is_first = false;
                    nieuwe_data.append(item.toString());
                }
            }
        }



        // An empty result stores "", which Items reads as an empty log.
        GegevensBeheren.GegevensOpslaan(nieuwe_data.toString(),"logboek",context);

        logboek_locked = false;
    }

    /**
     * Only the length, 13 characters, is checked, not the content.
     */
    public static boolean IsGeldigToestelID(String proposed)
    {
        if(proposed == null) return false;
        return proposed.length() == 13;
    }

    /**
     * Must run before a photo is saved, because FileOutputStream does not create the folder.
     */
    static public void MakePhotosFolder(Context context) {
        File photos_dir = new File(LogboekPhotosDirectory(context));
        if (!photos_dir.exists()) photos_dir.mkdir();
    }

    /**
     * The folder lies in the app's internal files directory.
     */
    static public String LogboekPhotosDirectory(Context context) {
        return context.getFilesDir().getPath() + "/" + PHOTOS_FOLDER;
    }


    /**
     * Expects the folder to exist and every file name to be a millisecond time plus ".jpg". With
     * 10 days, files older than 864,000,000 ms before now are deleted.
     */
    static public void RemoveTheOldPhotos(Context context) {
        File photos_dir = new File(LogboekPhotosDirectory(context));
        for (File f : photos_dir.listFiles()) {
            long time = Long.parseLong(f.getName().replace(".jpg", ""));
            if (time < System.currentTimeMillis() - (NUMBER_OF_DAYS_TO_KEEP_THE_PHOTOS * 24 * 60 * 60 * 1000)) f.delete();
        }
    }
}
