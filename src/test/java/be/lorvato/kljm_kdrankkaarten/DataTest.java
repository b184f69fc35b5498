/*
 * Tests of the Data screen, run under Robolectric with the base test class's stored-key helpers.
 * Figures seeds one fixed set of values that each test starts from. Each test then opens the
 * screen, answers the password dialog and reads views or stored keys back. Amounts are stored as
 * whole cents, so the seeded 1750 shows as €17.50 and the card's 1250 as €12.50. The figures,
 * resets, report and logbook button are only checked after the password has been accepted.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Data screen: figures behind the password, resets, the PDF report and the logbook. */
public class DataTest extends AppTestBase {

    /**
     * Casts the view to TextView, so an id bound to any other view type throws ClassCastException;
     * the shown text comes back as a plain String.
     */
    static String Text(Data screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Every test starts from the same figures: a received total of 1750 cents, one card of 1250
     * cents, one active Cola option at 150 cents, and consumption counts 0_2 and 1_3 (option id,
     * then count). There are also two VHB log items of 1000 and 750 cents, which add up to the
     * 1750 total.
     */
    static void Figures() {
        Store("data_sinds", "1700000000000");
        Store("totaal_bedrag_binnen_sinds", "1750");
        Store("consumed_data_from", "1700000000000");
        Store("kost_drankje", "100");
        Store("drankkaarten", "#Jan Peeters&1250");
        Store("drink_options_list", "1_Cola_150_1");
        Store("drink_options_consumed", "0_2#1_3");
        Store("logboek", "1700000000000|VHB|Self|1000_Jan Peeters#1700000001000|VHB|Self|750_Jan Peeters");
    }

    @Test
    public void ShowsTheFiguresOnlyAfterThePassword() {
        Figures();
        Data screen = Start(Data.class);
        // Before the password is accepted, the figure views stay empty.
        assertEquals("", Text(screen, R.id.betaald_bedrag));
        Confirm("fout");
        // A wrong password leaves the figures empty and the dialog still showing, so the next
        // Confirm goes to that same dialog.
        assertEquals("", Text(screen, R.id.betaald_bedrag));
        assertTrue(Dialog().isShowing());
        Confirm(PAS);
        // The stored millisecond value is shown as a day in day/month/year form.
        assertEquals("Data sinds 14/11/2023", Text(screen, R.id.data_sinds));
        // The 1750 cents are shown as €17.50.
        assertEquals("Bedrag dat zou betaald moeten zijn: €17.50", Text(screen, R.id.betaald_bedrag));
        assertTrue(Text(screen, R.id.consumed).contains("Overig (id: 0): 2"));
        assertTrue(Text(screen, R.id.consumed).contains("Cola (id: 1): 3"));
        assertTrue(Text(screen, R.id.log_info).contains("Aantal items: 2"));

        // A second launch is cancelled from the password dialog, and the negative button is
        // expected to finish the activity.
        Data cancelled = Start(Data.class);
        Answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void ResetsKeepTheOldFiguresInTheLog() {
        Figures();
        Data screen = Start(Data.class);
        Click(DrankkaartenTest.FindButton(screen, "Reset ontvangen bedrag"));
        // The first click only brings up the password dialog, whose positive button is not yet the
        // Reset confirmation.
        assertFalse(Dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Reset"));
        Confirm(PAS);
        Click(DrankkaartenTest.FindButton(screen, "Reset ontvangen bedrag"));
        // With the wrong password the reset is refused, and the received total is still 1750.
        Confirm("fout");
        assertEquals("1750", Stored("totaal_bedrag_binnen_sinds"));
        Click(DrankkaartenTest.FindButton(screen, "Reset ontvangen bedrag"));
        Confirm(PAS);
        assertEquals("0", Stored("totaal_bedrag_binnen_sinds"));
        assertEquals("Bedrag dat zou betaald moeten zijn: €0.00", Text(screen, R.id.betaald_bedrag));
        // The RD log item keeps the old start value and the old 1750 total, so these figures can
        // still be read from the logbook after the reset.
        assertTrue(Stored("logboek").endsWith("|RD|Self|1700000000000_1750"));

        Click(DrankkaartenTest.FindButton(screen, "Reset consumpties"));
        Confirm(PAS);
        // The consumption reset empties the stored counts. It logs a CRD item with the consumption
        // start value, followed by each old id_count pair separated by semicolons.
        assertEquals("", Stored("drink_options_consumed"));
        assertEquals("Nog geen consumpties gedaan", Text(screen, R.id.consumed));
        String crd = SettingsTest.LastLog();
        assertTrue(crd, crd.contains("|CRD|Self|1700000000000;") && crd.contains(";0_2") && crd.contains(";1_3"));
    }

    @Test
    public void PdfReportGoesToDownloads() throws Exception {
        Figures();
        // The public Downloads folder is created up front so the report has a place to be written.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Data screen = Start(Data.class);
        Confirm(PAS);
        Click(DrankkaartenTest.FindButton(screen, "PDF"));
        // Report files are matched by their DK_report_ prefix and .pdf suffix, and exactly one is
        // expected.
        File[] reports = downloads.listFiles((dir, name) -> name.startsWith("DK_report_") && name.endsWith(".pdf"));
        assertEquals(1, reports.length);
        // iText reads page one back as text. The card's 1250 cents appear as € 12.50, the total as
        // € 17.50, and the option as its name with its id in brackets.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(reports[0].getPath()), 1);
        assertTrue(text, text.contains("Jan Peeters") && text.contains("€ 12.50") && text.contains("€ 17.50") && text.contains("Cola (1)"));
        // After writing the file, the screen starts the system's Downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, Shadows.shadowOf(screen).getNextStartedActivity().getAction());

        // The reports are removed first, and then the folder is replaced by a plain file of the
        // same name.
        for (File report : reports) report.delete();
        assertTrue(downloads.delete() && downloads.createNewFile());   // no folder to write into
        Click(DrankkaartenTest.FindButton(screen, "PDF"));
        // The failed write is expected to show the "Onverwacht fout" dialog rather than end the
        // test with an exception.
        assertEquals("Onverwacht fout", Shadows.shadowOf(Dialog()).getTitle().toString());
    }

    @Test
    public void LogbookButtonOpensTheLogbook() {
        Figures();
        Data screen = Start(Data.class);
        Confirm(PAS);
        Click(DrankkaartenTest.FindButton(screen, "Logboek"));
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(LogboekActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is replayed into a new LogboekActivity, whose footer counts the two
        // seeded log items.
        LogboekActivity logbook = Robolectric.buildActivity(LogboekActivity.class, next).setup().get();
        assertEquals("2 logboekitems", LogboekTest.Bottom(logbook).getText().toString());
    }
}
