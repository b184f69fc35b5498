/*
 * Tests the backup: each start of Drankkaarten writes a .dk file of this device's data into the
 * backup folder and prunes old log items and photos; FilePreview opens a .dk file, shows its
 * contents and restores it after the right password; files that are no valid backup get an
 * explanation instead. BackupFileOfAnotherDevice writes a backup under one device id, then clears
 * the data and changes the id, so a later restore visibly brings the other device's data back.
 * BackupOf gives the file name the tests expect the app to write.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.File.FileView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionOrderView;
import be.lorvato.kljm_kdrankkaarten.LogView.LogView;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The backup written at every start, and the preview and recovery of a .dk file. */
public class BackupTest extends AppTestBase {

    /**
     * One day in milliseconds, used to place log items and photos on either side of the age limits
     * of the pruning.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Expected location of a device's backup, inside the folder set up by AppTestBase.
     */
    static File BackupOf(String device_id) {
        return new File(BackupFile.BACKUP_FOLDER_PATH + "/Drankaarten_data_" + device_id + ".dk");
    }

    @Test
    public void EveryStartWritesABackupAndPrunes() throws Exception {
        // Stored data are encoded strings: cards as "#name&budget" pairs with budgets in cents,
        // log items joined by "#" with fields split by "|"; the log gets one item 70 days old and
        // one a day old.
        long now = System.currentTimeMillis();
        Store("toestel_id", "1234567890123");
        Store("data_sinds", "1700000000000");
        Store("totaal_bedrag_binnen_sinds", "750");
        Store("drankkaarten", "#Jan&500#anna&250");
        Store("drink_options_list", "1_Cola_150_1");
        Store("drink_options_consumed", "1_2");
        Store("logboek", (now - 70 * DAY) + "|NP|Self|Jan#" + (now - DAY) + "|VHB|Self|750_Jan");
        Logboek.MakePhotosFolder(App());
        // Log photos are named by their timestamp, one 11 days and one a day old, to test the age
        // limit; of the option photos, only 1 matches an option in the list, and the test expects
        // only 7 to be removed.
        File old_photo = new File(Logboek.LogboekPhotosDirectory(App()), (now - 11 * DAY) + ".jpg");
        File new_photo = new File(Logboek.LogboekPhotosDirectory(App()), (now - DAY) + ".jpg");
        new File(DrinkOption.PhotosDirectory(App())).mkdir();
        File kept_option = new File(DrinkOption.PhotosDirectory(App()), "1.jpg");
        File removed_option = new File(DrinkOption.PhotosDirectory(App()), "7.jpg");
        for (File f : new File[]{old_photo, new_photo, kept_option, removed_option}) assertTrue(f.createNewFile());

        Start(Drankkaarten.class);
        // Pruning happens after Start returns, so the test waits until the old "NP" item and both
        // stale photos are gone.
        Until(() -> !Stored("logboek").contains("|NP|") && !old_photo.exists() && !removed_option.exists());
        assertTrue(new_photo.exists() && kept_option.exists());
        // Option photos are also copied into a subfolder named after the device id.
        assertTrue(new File(BackupFile.BACKUP_FOLDER_PATH + "/1234567890123/1.jpg").exists());

        BackupFile backup = BackupFile.ReadBackupFile(BackupOf("1234567890123"), App());
        assertEquals("1234567890123", backup.device_id);
        assertEquals(1700000000000L, backup.data_from);
        assertEquals(750, backup.total_budget_gotten);
        // No "kost_drankje" was stored, so 100 is the price the backup holds when none is set.
        assertEquals(100, backup.price_drink);
        assertEquals("Jan 500 anna 250", backup.drinkcards.get(0).name + " " + backup.drinkcards.get(0).budget + " " + backup.drinkcards.get(1).name + " " + backup.drinkcards.get(1).budget);
        assertEquals("1_Cola_150_1", backup.drink_options.get(0).toString());
        // "1_2" reads as option 1 consumed twice, so the map holds 2 under key 1.
        assertEquals(Long.valueOf(2), backup.consumed_drinks.get(1L));
        assertEquals(2, backup.logitems.size());
        // Looking up by device id finds the file written at start.
        assertEquals("1234567890123", BackupFile.GetStoredBackupForDevice("1234567890123", App()).device_id);
        assertNull(BackupFile.GetStoredBackupForDevice("123", App()));      // not the backup of a longer id
    }

    /**
     * Opens the preview the way another app would, with an ACTION_VIEW intent carrying a file Uri.
     */
    static FilePreview Preview(File file) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        FilePreview preview = Robolectric.buildActivity(FilePreview.class, open).setup().get();
        Idle();
        return preview;
    }

    static File BackupFileOfAnotherDevice() {
        Store("toestel_id", "9999999999999");
        Store("data_sinds", "1700000000000");
        Store("totaal_bedrag_binnen_sinds", "500");
        Store("kost_drankje", "100");
        Store("drankkaarten", "#Piet&500");
        Store("drink_options_list", "4_Bier_200_1");
        Store("drink_options_consumed", "4_3");
        Store("consumed_data_from", "1700000000000");
        Store("logboek", System.currentTimeMillis() + "|NP|Self|Piet");
        // The folder is made here because this backup is written without Drankkaarten having
        // started.
        new File(BackupFile.BACKUP_FOLDER_PATH).mkdirs();
        BackupFile.StoreBackup(BackupFile.BackupDataOfThisDevice(App()));
        // After writing, the device's own data are cleared and its id changed, so anything a
        // restore brings back can only come from the file.
        for (String key : new String[]{"drankkaarten", "drink_options_list", "drink_options_consumed", "logboek"}) Store(key, "");
        Store("toestel_id", "1111111111111");
        return BackupOf("9999999999999");
    }

    @Test
    public void PreviewShowsTheFileAndRecoversIt() {
        FilePreview preview = Preview(BackupFileOfAnotherDevice());
        String top = ((TextView) preview.findViewById(R.id.top_text)).getText().toString();
        // A budget of 500 shows as €5.00 and a price of 100 as €1.00.
        assertTrue(top, top.startsWith("Toestel ID: 9999999999999\nBackup genomen op: ") && top.contains("Bedrag ontvangen: €5.00; sinds: 14/11/2023") && top.endsWith("Prijs/drankje: €1.00"));

        RecyclerView cards = preview.findViewById(R.id.listitems);
        // The RecyclerView creates its item views only once it is measured and laid out, so it
        // gets a fixed 1080 by 1920 px before the search for a FileView.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1920);
        FileView piet = Find(cards, FileView.class);
        // 500 at a price of 100 shows as "€5.00 = 5": the amount, then the number of drinks it
        // pays for.
        assertEquals("Piet €5.00 = 5", piet.name_text.getText() + " " + piet.amount.getText());

        // Each option button makes its own part of the preview visible, which the next assertions
        // check.
        Click(preview.findViewById(R.id.option_do));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.drink_options).getVisibility());
        assertTrue(Texts(Find(preview.findViewById(R.id.drink_options), DrinkOptionOrderView.class)).contains("Bier\n€2.00"));
        Click(preview.findViewById(R.id.option_log));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.container).getVisibility());
        assertEquals("1 logboekitem", ((TextView) Find(preview.findViewById(R.id.container), LogView.class).findViewById(48)).getText().toString());

        Click(DrankkaartenTest.FindButton(preview, "Herstel met deze backup"));
        // A wrong password restores nothing, so the cleared cards stay empty.
        Confirm("fout");
        assertEquals("", Stored("drankkaarten"));
        Click(DrankkaartenTest.FindButton(preview, "Herstel met deze backup"));
        Confirm(PAS);
        assertEquals("#Piet&500", Stored("drankkaarten"));
        assertEquals("4_Bier_200_1", Stored("drink_options_list"));
        assertEquals("4_3", Stored("drink_options_consumed"));
        assertEquals("9999999999999", Stored("toestel_id"));
        // The restored log keeps the backed-up item and gains an "HBO" item logged as Self.
        assertTrue(Stored("logboek").contains("|NP|Self|Piet#") && Stored("logboek").contains("|HBO|Self|"));
        assertEquals("Backup teruggezet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void OtherFilesShowWhatIsWrong() throws Exception {
        File not_dk = new File(App().getCacheDir(), "notities.txt");
        File broken = new File(App().getCacheDir(), "kapot.dk");
        try (FileWriter writer = new FileWriter(broken)) { writer.write("geen backup"); }
        assertTrue(not_dk.createNewFile());

        // Neither bad file closes the preview; the message takes the place of the backup info in
        // top_text.
        FilePreview preview = Preview(not_dk);
        assertEquals("Gegeven bestand is geen  drankkaartenbackup-bestand (.dk).", ((TextView) preview.findViewById(R.id.top_text)).getText().toString());
        assertFalse(preview.isFinishing());
        preview = Preview(broken);
        assertEquals("Gegeven bestand is geen geldig drankkaartenbackup-bestand.", ((TextView) preview.findViewById(R.id.top_text)).getText().toString());
        assertFalse(preview.isFinishing());

        // A file handed on by an app that knows no path for it
        Uri shared = Uri.parse("content://downloads/backup/7");
        // The shadow resolver answers this Uri with the cursor below, whose data column gives
        // null, so the app gets no path and reports the file as no .dk file.
        Shadows.shadowOf(App().getContentResolver()).setCursor(shared, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public String getString(int column) { return null; }      // the data column is empty
            @Override public void close() {}
        });
        // Built without a following Idle, since the message is expected to be set during setup.
        preview = Robolectric.buildActivity(FilePreview.class, new Intent(Intent.ACTION_VIEW, shared)).setup().get();
        assertEquals("Gegeven bestand is geen  drankkaartenbackup-bestand (.dk).", ((TextView) preview.findViewById(R.id.top_text)).getText().toString());
    }
}
