/*
 * Presents a password-gated data screen and lets the user reset its counters or export it as a
 * PDF. The screen shows income since a stored start time, consumption counts per drink option
 * since a second start time, and the size of the logbook. onCreate opens the identification
 * dialog, and only a passing Leiding.CheckPas leads to UpdateData, which sets geidentificeerd.
 * ResetData, ResetDrinksCount and NaarLogboek check that flag before doing anything. All counters
 * are string values read and written through GegevensBeheren, and each reset logs the old values
 * to Logboek before overwriting them. SaveToPDF builds an XHTML string that XMLWorkerHelper
 * renders into an A4 file in the public Downloads folder.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.CustomActivity.DrinkCardAndBluetoothActivity;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.ConsumedResetData;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.ResetData;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class Data extends DrinkCardAndBluetoothActivity
{

    /**
     * Set to true only inside UpdateData, which runs only after a password check succeeds. It
     * stays true for the rest of this activity's life.
     */
    private boolean geidentificeerd = false;
    /**
     * Password field of whichever dialog was built last; each dialog method replaces it, and the
     * button lambdas read it when they are clicked.
     */
    EditText kader_pas = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        // AlertDialog.show does not block, so the drink card list below is loaded while the
        // password dialog is still open.
        ShowMessageBoxIdentification();

        // The bluetooth manager decides the source of list_of_persons: local storage via
        // GetListOfDrinkCards, or GotListOfDrinkcardsFromServer.
        if (Drankkaarten.bluetooth_manager.AppShouldSafeData())
            list_of_persons = DrinkCard.GetListOfDrinkCards(this);
        else GotListOfDrinkcardsFromServer();

        SetStateBar();
    }

    private void ShowMessageBoxIdentification()
    {
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final Data dit = this;

        // The dialog cannot be cancelled by back or an outside touch, so the only ways out are a
        // correct password or Annuleer, which finishes the activity. A wrong password rebuilds the
        // dialog, so the user keeps being asked until one of those happens.
        new AlertDialog.Builder(this).setTitle("Identificeer").setMessage("Voer het wachtwoord in ter identificatie..").setView(kader_pas)
                .setCancelable(false)
                .setNegativeButton("Annuleer", (dialog, which) -> dit.finish())
                .setPositiveButton("Ok", (dialog, which) -> {
                    // A non-null result means the password was accepted; the reset handlers store
                    // the same kind of result in their logbook entries.
                    String leiding = Leiding.CheckPas(kader_pas.getText().toString(), dit);
                    if(leiding != null) UpdateData();
                    else ShowMessageBoxIdentification();
            })
            .show();
    }

    /**
     * Asks for the password again, then logs the current income total and its start time before
     * replacing them with the current time and zero. The reads must happen before the writes, or
     * the log entry would hold the new values.
     */
    public void ResetData(View sender)
    {
        if(!geidentificeerd) return;

        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final Data dit = this;

        new AlertDialog.Builder(this).setTitle("Reset het ingekomen bedrag").setMessage("Voer het wachtwoord in ter bevestiging.").setView(kader_pas)
                .setNegativeButton("Annuleer", (dialog, which) -> {})
                .setPositiveButton("Reset", (dialog, which) -> {
                    String leiding = Leiding.CheckPas(kader_pas.getText().toString(), dit);
                    if(leiding != null)
                    {
                        // If a stored value is not a decimal number, parseLong throws here and the
                        // handler stops before anything is logged or overwritten.
                        long totaal_bedrag_binnen_sinds = Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds", dit));
                        long data_sinds = Long.parseLong(GegevensBeheren.GegevensHalen("data_sinds", dit));
                        Logboek.VoegNiewItemToe(new ResetData(totaal_bedrag_binnen_sinds, data_sinds, leiding), dit);

                        // Milliseconds since the epoch, the same unit that Time.set reads back in
                        // UpdateData and SaveToPDF.
                        GegevensBeheren.GegevensOpslaan(Long.toString(System.currentTimeMillis()), "data_sinds", dit);
                        GegevensBeheren.GegevensOpslaan("0", "totaal_bedrag_binnen_sinds", dit);

                        dit.UpdateData();
                    }
                })
                .show();
    }

    /**
     * Same password-confirmed flow as ResetData, but for the consumption counters and their start
     * time.
     */
    public void ResetDrinksCount(View sender)
    {
        if(!geidentificeerd) return;

        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final Data dit = this;

        new AlertDialog.Builder(this).setTitle("Reset het aantal consumpties").setMessage("Reset het aantal consumpties").setView(kader_pas)
                .setNegativeButton("Annuleer", (dialog, which) -> {})
                .setPositiveButton("Reset", (dialog, which) -> {
                    String leiding = Leiding.CheckPas(kader_pas.getText().toString(), dit);
                    if(leiding != null)
                    {
                        long consumed_data_from = Long.parseLong(GegevensBeheren.GegevensHalen("consumed_data_from", dit));
                        // The counts map is built before the stored consumption record is cleared
                        // below, so the log entry holds the pre-reset counts.
                        Logboek.VoegNiewItemToe(new ConsumedResetData(consumed_data_from, DrinkOption.ConsumedNumberOfDrinksSinceReset(dit), leiding), dit);

                        GegevensBeheren.GegevensOpslaan(Long.toString(System.currentTimeMillis()), "consumed_data_from", dit);
                        GegevensBeheren.GegevensOpslaan("", "drink_options_consumed", dit);

                        dit.UpdateData();
                    }
                }).show();
    }

    /**
     * Opens the logbook screen, but only once the user has been identified.
     */
    public void NaarLogboek(View sender)
    {
        if(!geidentificeerd) return;

        Intent naar_logboek = new Intent(this, LogboekActivity.class);
        startActivity(naar_logboek);
    }

    /**
     * Builds the report as one XHTML string in three sections (cards, income, consumptions), then
     * renders it to a PDF named after the current time.
     */
    public void SaveToPDF(View sender)
    {
        //Creeer een pdf bestand met alle data erop
        Time opnieuw_t = new Time();
        opnieuw_t.set(System.currentTimeMillis());
        // Time.month is zero-based, so one is added and a zero is padded when month < 9. For
        // example, month 2, day 5 and 9:07:03 give "YYYY-03-05_09:07:03". The underscore becomes a
        // space in visible text.
        final String TIME_TEXT = Integer.toString(opnieuw_t.year) + "-" + (opnieuw_t.month < 9 ? "0" : "") + Integer.toString(opnieuw_t.month + 1) + "-" + (opnieuw_t.monthDay < 10 ? "0" : "") + Integer.toString(opnieuw_t.monthDay) + "_" + (opnieuw_t.hour < 10 ? "0" : "") + Integer.toString(opnieuw_t.hour) + ":" + (opnieuw_t.minute < 10 ? "0" : "") + Integer.toString(opnieuw_t.minute) + ":" + (opnieuw_t.second < 10 ? "0" : "") + Integer.toString(opnieuw_t.second);

        StringBuilder render_inhoud_builder = new StringBuilder();

        //Begin van document
        render_inhoud_builder.append("<html><head></head><body>");

        //Inleidende regel
        render_inhoud_builder.append("<u><i>Drankaarten (toestel id: " + GegevensBeheren.GegevensHalen("toestel_id", this) + ") report op " + TIME_TEXT.replace("_", " ") + "</i></u><br/><br/><br/>");

        //Personen
        render_inhoud_builder.append("<u>Personen:</u><br/>");
        render_inhoud_builder.append( "<table border = '0'><tr><th>Persoon</th><th>Resterend saldo</th></tr>");
        for(DrinkCard persoon : DrinkCard.GetListOfDrinkCards(this))
            render_inhoud_builder.append("<tr><td>" + ToHTML(persoon.name) + "</td><td>" + ToHTML(DrinkCard.BudgetToString(persoon.budget).replace("€", "€ ")) + "</td></tr>");
        render_inhoud_builder.append("</table>");
        render_inhoud_builder.append("<br/><br/>");

        //Inkomsten
        Time tijd_inkomsten_sinds = new Time();
        tijd_inkomsten_sinds.set(Long.parseLong(GegevensBeheren.GegevensHalen("data_sinds", this)));
        // Day/month/year with the zero-based month corrected; none of these parts are zero-padded.
        render_inhoud_builder.append("<u>Bruto inkomsten (sinds " + Integer.toString(tijd_inkomsten_sinds.monthDay) + "/" + Integer.toString(tijd_inkomsten_sinds.month + 1) + "/" + Integer.toString(tijd_inkomsten_sinds.year) + "):</u><br/>");
        long betaald_bedrag = Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds", this));
        render_inhoud_builder.append(ToHTML(DrinkCard.BudgetToString(betaald_bedrag).replace("€", "€ ")) + "<br/>");
        render_inhoud_builder.append("<br/><br/>");

        //Consumpties
        Time consumed_time = new Time();
        consumed_time.set(Long.parseLong(GegevensBeheren.GegevensHalen("consumed_data_from", this)));
        render_inhoud_builder.append("<u>Consumpties (sinds " + Integer.toString(consumed_time.monthDay) + "/" + Integer.toString(consumed_time.month + 1) + "/" + Integer.toString(consumed_time.year) + "):</u><br/>");
        StringBuilder consumed_list = new StringBuilder();
        Map<Long, Long> consumed_drinks = DrinkOption.ConsumedNumberOfDrinksSinceReset(this);
        List<DrinkOption> all_drink_options = DrinkOption.AllDrinkOptions(this);
        // Id 0 is labelled "Overig" without a lookup. Any other id is matched by a linear search
        // over all drink options and shows "?" when no option has that id. The "\n" separators are
        // only whitespace inside the HTML table.
        for (long id : consumed_drinks.keySet())
        {
            if(consumed_list.length() != 0) consumed_list.append("\n");
            if(id == 0)
            {
                consumed_list.append("<tr><td>Overig (0)</td><td>" + consumed_drinks.get((long) 0) + "</td></tr>");
                continue;
            }
            String nm = "?";
            for (DrinkOption doi : all_drink_options)
            {
                if (doi.id == id)
                {
                    nm = doi.name;
                    break;
                }
            }
            consumed_list.append("<tr><td>" + ToHTML(nm) + " (" + id + ")</td><td>" + consumed_drinks.get(id) + "</td></tr>");
        }
        // An empty map leaves consumed_list empty, so a sentence replaces the table and no header
        // row is written.
        if(consumed_list.length() == 0) render_inhoud_builder.append("Nog geen consumpties gedaan<br/>");
        else
        {
            render_inhoud_builder.append("<table border = '0'><tr><th>Consumptie (id)</th><th>Aantal genomen</th></tr>");
            render_inhoud_builder.append(consumed_list.toString());
            render_inhoud_builder.append("</table>");
        }

        try
        {
            XMLWorkerHelper worker_helper = XMLWorkerHelper.getInstance();
            // A4 pages with 60-point margins on every side.
            Document document = new Document(PageSize.A4, 60.0f, 60.0f, 60.0f, 60.0f);
            File pdf_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/DK_report_" + TIME_TEXT + ".pdf");
            FileOutputStream pdf_file_fos;
            try
            {
                pdf_file_fos = new FileOutputStream(pdf_file);
            }
            catch(FileNotFoundException fnfe) //Opnieuw proberen zonder ':' in de bestandsnaam
            {
                // Reached when the first file name cannot be opened; the name is retried with ':'
                // replaced by '_'. If this attempt also fails, the outer catch shows the error
                // dialog.
                pdf_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/DK_report_" + TIME_TEXT.replace(":", "_") + ".pdf");
                pdf_file_fos = new FileOutputStream(pdf_file);
            }
            PdfWriter pdf_writer = PdfWriter.getInstance(document, pdf_file_fos);

            // Registered before document.open so every page, including the first, gets the footer.
            pdf_writer.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onEndPage(PdfWriter writer, Document document)
                {
                    super.onEndPage(writer, document);
                    Paragraph tekst_footer = new Paragraph("Drankkaarten report " + TIME_TEXT.replace("_", " ") + " - page " + writer.getPageNumber());
                    PdfPCell cell = new PdfPCell(tekst_footer);
                    cell.setBorder(0);

                    PdfPTable table = new PdfPTable(1);
                    table.setTotalWidth(writer.getPageSize().getWidth());
                    table.addCell(cell);
                    // Writes all rows of the one-cell, borderless table at the left margin, 10
                    // points below the bottom margin, directly onto the page content.
                    table.writeSelectedRows(0, -1, document.left(), document.bottom() - 10, writer.getDirectContent());
                }
            });

            document.open();

            // The same UTF-8 charset is used to encode the bytes and passed to the parser, so
            // non-ASCII letters that ToHTML lets through reach the PDF intact.
            byte[] render_inhoud_bytes = render_inhoud_builder.toString().getBytes(Charset.forName("UTF-8"));

            worker_helper.parseXHtml(pdf_writer, document, new ByteArrayInputStream(render_inhoud_bytes), Charset.forName("UTF-8"));

            // Closing ends the last page, which triggers its footer, and completes the file before
            // the downloads view is opened.
            document.close();

            // Opens the system downloads list so the user can find the new report.
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while opening the file, writing or parsing ends here; the stack trace is
            // printed and a dialog tells the user no PDF was made.
            new AlertDialog.Builder(this).setTitle("Onverwacht fout").setMessage("Er is een onverwachte fout opgetreden waardoor de pdf niet gemaakt kon worden.").setPositiveButton("Ok", (dialog, which) -> {}).show();
        }
    }

    /**
     * Escapes a string for the XHTML report: letters and digits are kept and every other char
     * becomes a reference, as explained below. A null argument throws when toCharArray is called.
     */
    public static String ToHTML(String nm)
    {
        StringBuilder nm_html_builder = new StringBuilder();
        for(char c : nm.toCharArray())
        {
            if(!Character.isLetterOrDigit(c))
            {
                // Every character that is not a letter or digit becomes a hexadecimal character
                // reference, so names cannot break the XHTML that is parsed later. For example, '
                // ' becomes "&#x20;" and '<' becomes "&#x3c;". Letters outside ASCII pass through
                // as they are and rely on the UTF-8 encoding used below.
                nm_html_builder.append(String.format("&#x%x;", (int) c));
            }
            else nm_html_builder.append(String.format("%s", c));
        }
        return nm_html_builder.toString();
    }

    /**
     * Sets the identification flag, then fills four views from stored values: income start date
     * and total, consumption start date and per-option counts, and logbook size with its first
     * item's date. It is called after identification and after each reset, so the screen always
     * reflects the values just written.
     */
    private void UpdateData()
    {
        this.geidentificeerd = true;
        //Kijk naar de laatste gegevens
        Time data_sinds_t = new Time();
        data_sinds_t.set(Long.parseLong(GegevensBeheren.GegevensHalen("data_sinds", this)));
        TextView txtDataSinds = (TextView)findViewById(R.id.data_sinds);
        txtDataSinds.setText("Data sinds " + Integer.toString(data_sinds_t.monthDay) + "/" + Integer.toString(data_sinds_t.month + 1) + "/" + Integer.toString(data_sinds_t.year));

        long totaal_bedrag_binnen_sinds = Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds", this));
        String gerekend_text = "Bedrag dat zou betaald moeten zijn: " + DrinkCard.BudgetToString(totaal_bedrag_binnen_sinds);
        TextView txtBetaaldBedrag = (TextView)findViewById(R.id.betaald_bedrag);
        txtBetaaldBedrag.setText(gerekend_text);

        Time consumed_time = new Time();
        consumed_time.set(Long.parseLong(GegevensBeheren.GegevensHalen("consumed_data_from", this)));
        TextView txtConsumedSinds = (TextView)findViewById(R.id.consumed_data_from);
        txtConsumedSinds.setText("Data sinds " + Integer.toString(consumed_time.monthDay) + "/" + Integer.toString(consumed_time.month + 1) + "/" + Integer.toString(consumed_time.year));
        // Same lookup as the PDF section, but as plain text lines such as "Cola (id: 3): 12" for a
        // TextView instead of table rows.
        StringBuilder consumedlist = new StringBuilder();
        Map<Long, Long> consumedprces = DrinkOption.ConsumedNumberOfDrinksSinceReset(this);
        List<DrinkOption> all_prices = DrinkOption.AllDrinkOptions(this);
        for (long id : consumedprces.keySet())
        {
            if(consumedlist.length() != 0) consumedlist.append("\n");
            if(id == 0)
            {
                consumedlist.append("Overig (id: 0): " + consumedprces.get((long) 0));
                continue;
            }
            String nm = "?";
            for (DrinkOption doi : all_prices)
            {
                if (doi.id == id)
                {
                    nm = doi.name;
                    break;
                }
            }
            consumedlist.append(nm + " (id: " + id + "): " + consumedprces.get(id));
        }
        // Without this line an empty map would leave the consumption view blank.
        if(consumedlist.length() == 0) consumedlist.append("Nog geen consumpties gedaan");
        TextView txtConsumed = (TextView)findViewById(R.id.consumed);
        txtConsumed.setText(consumedlist.toString());

        List<LogboekItem> li_opy = Logboek.Items(this);
        TextView tvxt = (TextView)findViewById(R.id.log_info);
        // The first element of Logboek.Items is shown as the oldest item, or "/" when the list is
        // empty. Newlines in its date text are replaced by spaces so it stays on one line.
        tvxt.setText("    Aantal items: " + li_opy.size() + "\n    Oudste item: " + (li_opy.size() == 0 ? "/" : li_opy.get(0).DatumFromItem(true).replace("\n", " ")));
    }

}
