/*
 * Runs a settings screen that stays locked until a password dialog succeeds, after which
 * UpdateData sets geidentificeerd and fills the controls from stored values. Each change handler
 * returns while geidentificeerd is false; otherwise it creates a fresh password box in kader_pas
 * and shows a confirmation dialog. That dialog's positive listener checks the password with
 * Leiding.CheckPas, then saves through GegevensOpslaan, writes a Logboek entry and tells the
 * shared Bluetooth manager where needed. Pending values wait in fields between a handler and its
 * callback. Backups are restored from a chosen storage file or requested from a connected
 * Bluetooth client.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothClient;
import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.CustomActivity.DrinkCardAndBluetoothActivity;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.CurrencyInput;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionsEdit.DrinkOptionsEdit;
import be.lorvato.kljm_kdrankkaarten.Logboek.BluetoothModeChange;
import be.lorvato.kljm_kdrankkaarten.Logboek.BluetoothStateChange;
import be.lorvato.kljm_kdrankkaarten.Logboek.KostVeranderd;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.MakePhotos;
import be.lorvato.kljm_kdrankkaarten.Logboek.SwitchBudgetShowMode;
import be.lorvato.kljm_kdrankkaarten.Logboek.ToestelIDVeranderd;
import be.lorvato.kljm_kdrankkaarten.Logboek.VeranderDefaultPas;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard.GetListOfDrinkCards;
import static be.lorvato.kljm_kdrankkaarten.GegevensBeheren.GegevensHalen;
import static be.lorvato.kljm_kdrankkaarten.GegevensBeheren.GegevensOpslaan;

/**
 * Most handlers here follow one pattern: guard on geidentificeerd, create a password field,
 * confirm in an AlertDialog, and apply the change only when Leiding.CheckPas returns a non-null
 * string, which is then passed into the Logboek entry. Dialog callbacks read kader_pas through the
 * field at click time, so they see the EditText most recently assigned. Each handler assigns a new
 * one just before building its dialog, so the callback reads the box shown in its own dialog.
 * list_of_persons and state_bar are inherited from DrinkCardAndBluetoothActivity.
 */
public class Settings extends DrinkCardAndBluetoothActivity {
    /**
     * Boolean dat aangeeft of de gebruiker geidentificeerd is
     */
    private boolean geidentificeerd = false;
    /**
     * Bewaart het kaderke waarin de pas wordt geplaatst ter identificeren
     */
    EditText kader_pas = null;

    /**
     * Nieuwe pas als bewaard wordt terwijl men door bepaling bevestigd wordt
     */
    private String new_pas = "";
    /**
     * Het nieuwe bedrag voor een drankje
     */
    private long verander_kost_naar;
    /**
     * Het nieuwe aantal opties per rij
     */
    private int new_options_per_row;
    /**
     * Het nieuwe tijdstip waar de gegevens naar terug gebracht zal worden
     */
    private long ga_terug_tijdstip;
    /**
     * De nieuwe toestel id
     */
    private String verander_toestel_id_naar;

    /**
     * Het pad van de backup file die moet worden teruggehaald
     */
    private String path_of_choosen_back_up_file;

    private final String copyright_text = "\u00a9 Jan Peeters";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((CheckBox) findViewById(R.id.number_or_budget_checkbox)).setChecked(true);  // deze optie is standaard geactiveerd
        // The dialog does not block, so onCreate goes on to load the cards while it is on screen;
        // until the password is accepted geidentificeerd stays false and every guarded handler
        // returns at once.
        ShowMessageBoxIdentification();
        // When the Bluetooth manager says this device should not keep its own data, the inherited
        // GotListOfDrinkcardsFromServer is used; otherwise the cards are read from local storage
        // into list_of_persons.
        if (!Drankkaarten.bluetooth_manager.AppShouldSafeData())
            GotListOfDrinkcardsFromServer();
        else
            list_of_persons = GetListOfDrinkCards(this);

        SetStateBar();

        ((TextView) findViewById(R.id.app_version)).setText("Versie: " + APP_VERSIE(this));
        ((TextView) findViewById(R.id.copyright)).setText(copyright_text + " - huidige versie: " + APP_VERSIE(this));
    }

    /**
     * Geeft de versienaam van de app terug, of een lege string als die niet gevonden wordt
     */
    static String APP_VERSIE(Context currentContext) {
        // Asks the package manager for the running package's info with no extra flags and returns
        // its versionName.
        try {
            PackageInfo packageInfo = currentContext.getPackageManager().getPackageInfo(currentContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the empty string makes both labels in onCreate show their
            // prefix text only.
            return "";
        }
    }

    /**
     * Vraagt de pas te leren en en identifeert je zo.
     */
    private void ShowMessageBoxIdentification() {
        // A new EditText is made on every call because a view that already has a parent cannot be
        // set on another dialog; the field lets the positive listener read it later.
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final Settings settings = this;


        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancelling closes the whole settings screen, so nothing here can be used without
                // the password.
                settings.finish();
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A valid password runs UpdateData, which unlocks the handlers. A wrong one
                // reopens this same dialog with a new empty box, so the user stays in the loop
                // until a valid password or Annuleer.
                if (Leiding.CheckPas(settings.kader_pas.getText().toString(), settings) != null)
                    settings.UpdateData();
                else
                    settings.ShowMessageBoxIdentification();
            }
        };

        // The dialog is not cancelable, so back or an outside touch cannot dismiss it and skip
        // both buttons.
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Identificeer")
                .setMessage("Voer het wachtwoord in ter identificatie.." )
                .setView(kader_pas)
                .setCancelable(false)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Ok", onClickListener_positive);
        alert.show();
    }

    /**
     * Verandert het standaard wachtwoord
     */
    public void ChangeDefaultPas(View view) {
        // Ignored until the identification dialog has succeeded; the same guard opens every change
        // handler below.
        if (!geidentificeerd)
            return;

        // The new password goes into the field new_pas so the confirm listener can use it after
        // this method returns, and the input box is cleared right away.
        new_pas = ((EditText) findViewById(R.id.nieuw_pas_input)).getText().toString();
        ((EditText) findViewById(R.id.nieuw_pas_input)).setText("");


        // An empty entry ends here without any dialog.
        if (new_pas.isEmpty())
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel just closes the dialog; new_pas keeps its value until the next call overwrites
        // it.
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The old password must pass CheckPas; a wrong one closes the dialog without
                // changing anything or showing a message.
                String old_pas = settings.kader_pas.getText().toString();
                String old_pers = Leiding.CheckPas(old_pas, settings);
                if (old_pers == null)
                    return;
                // Leiding gets both the new and the old password, while the log entry records the
                // string CheckPas returned for the old one.
                Leiding.ChangeDefaultPas(settings.new_pas, old_pas, settings);
                Logboek.VoegNiewItemToe(new VeranderDefaultPas(old_pers), settings);
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Verander het Wachtwoord")
                .setMessage("Bevestig met het invullen van het oude wachtwoord.\nDit veranderd het wachtwoord definitief naar '" + new_pas + "'!")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Wijzig wachtwoord", onClickListener_positive);
        alert.show();
    }

    /**
     * Verandert hoe het resterende budget getoond wordt
     */
    public void ChangeRestAmountLeftShowingMode(View view) {
        // The checkbox already shows the state the user picked when this handler runs; the dialog
        // only confirms or reverts it.
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel resets the checkbox from storage. The stored flag is inverted: 't' means
        // unchecked and anything else means checked.
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((CheckBox) settings.findViewById(R.id.number_or_budget_checkbox)).setChecked(!GegevensHalen("number_or_budget_is_budget", settings).equals("t"));
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reads kader_pas directly instead of through settings; both name the same field
                // of this activity.
                String pas = Leiding.CheckPas(kader_pas.getText().toString(), settings);
                if (pas == null)
                {
                    ((CheckBox) settings.findViewById(R.id.number_or_budget_checkbox)).setChecked(!GegevensHalen("number_or_budget_is_budget", settings).equals("t"));
                    return;
                }

                // The current checkbox value is what gets saved, since the user set it before the
                // dialog appeared.
                boolean budget_afficher = ((CheckBox) settings.findViewById(R.id.number_or_budget_checkbox)).isChecked();

                // Checked is saved as an empty string and unchecked as 't', matching the negation
                // used on load. For example, unchecking stores 't', and the next load computes
                // !true, so it is unchecked again.
                GegevensOpslaan(budget_afficher ? "" : "t", "number_or_budget_is_budget", settings);
                Logboek.VoegNiewItemToe(new SwitchBudgetShowMode(budget_afficher, pas), settings);
            }
        };

        // The message follows the picked state: checked means the rest is shown as a number of
        // drinks at the default price, unchecked means the plain remaining amount.
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Resterend budget weergave")
                .setMessage("Bevestig met het invullen van het wachtwoord.\nHierna " + (((CheckBox) findViewById(R.id.number_or_budget_checkbox)).isChecked() ? "zal het resterende budget weergegeven worden door het aantal resterende drankjes (gebaseerd op het standaard bedrag)." : "zal het resterend bedrag gewoon getoond worden."))
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Ok", onClickListener_positive);
        alert.show();
    }

    /**
     * Verandert de kost van een drankje
     */
    public void VeranderKostDrankje(View view) {
        if (!geidentificeerd)
            return;

        // The amount is kept in verander_kost_naar for the confirm listener.
        verander_kost_naar = ((CurrencyInput) findViewById(R.id.bedrag_voor_drankje_bedrag)).CurrencyValue();
        // A zero amount ends here without a dialog, as does one that
        // DrinkCard.IsValidPriceForADrink rejects.
        if (verander_kost_naar == 0)
            return;

        if (!DrinkCard.IsValidPriceForADrink(verander_kost_naar))
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel leaves the typed amount in the input.
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Whatever the password outcome, the input is afterwards cleared and its hint set
                // to the price now in effect.
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas != null)
                {
                    // The entry is built before ChangePriceForDrink so it captures the price in
                    // effect before the change next to the new amount.
                    KostVeranderd logboek = new KostVeranderd(DrinkCard.PricePerDrink(settings), verander_kost_naar, pas);
                    Logboek.VoegNiewItemToe(logboek, settings);

                    DrinkCard.ChangePriceForDrink(verander_kost_naar, settings);
                    BluetoothManager bluetooth_manager = Drankkaarten.bluetooth_manager;
                    // Only a device that keeps the data passes the same log entry on to the
                    // Bluetooth manager's PricePerdrinkChanged.
                    if (bluetooth_manager.AppShouldSafeData())
                        bluetooth_manager.PricePerdrinkChanged(logboek);
                }
                ((CurrencyInput) settings.findViewById(R.id.bedrag_voor_drankje_bedrag)).SetHint(DrinkCard.PricePerDrink(settings));
                ((CurrencyInput) settings.findViewById(R.id.bedrag_voor_drankje_bedrag)).setText("");
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Verander kost")
                .setMessage("Wijzig de prijs voor een drankje naar " + DrinkCard.BudgetToString(verander_kost_naar) + ".")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Ja", onClickListener_positive);
        alert.show();
        return;
    }

    /**
     * Brengt je naar de bewerking van de drankopties
     */
    public void NaarDrinkOptionsEdit(View view) {
        if (!geidentificeerd)
            return;

        // Opening the drink options editor needs only the earlier identification, not a second
        // password.
        Intent intent = new Intent(this, DrinkOptionsEdit.class);
        startActivity(intent);
    }

    /**
     * Veranderd het aantal opties die er per rij getoont worden
     */
    public void ChangeNumberOptionsPerRow(View view) {
        if (!geidentificeerd)
            return;

        // An empty field ends here before parseInt is reached.
        if (((EditText) findViewById(R.id.option_in_row_n)).getText().toString().isEmpty())
            return;

        // The count is clamped to 1 through 10 before the dialog, so 0 becomes 1 and 25 becomes
        // 10, and the message shows the clamped number.
        new_options_per_row = Integer.parseInt(((EditText) findViewById(R.id.option_in_row_n)).getText().toString());
        if (new_options_per_row <= 0)
            new_options_per_row = 1;
        if (new_options_per_row > 10)
            new_options_per_row = 10;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only a valid password stores the count. Either way the field is then cleared and
                // its hint shows the stored count, or 3 when nothing is stored yet.
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas != null)
                    GegevensOpslaan(Integer.toString(settings.new_options_per_row), "options_per_row", settings);

                ((EditText) settings.findViewById(R.id.option_in_row_n)).setHint(GegevensHalen("options_per_row", settings).isEmpty() ? "3" : GegevensHalen("options_per_row", settings));
                ((EditText) settings.findViewById(R.id.option_in_row_n)).setText("");
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Verander het aantal opties per rij")
                .setMessage("Toon " + new_options_per_row + " opties per rij.")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Ja", onClickListener_positive);
        alert.show();
        return;
    }

    /**
     * Kies een datum om terug te gaan
     */
    public void GaTerugKiesDatum(View view)
    {
        if (!geidentificeerd)
            return;
        // The date button holds day/month/year as written by UpdateData or GaTerugDatumGekozen;
        // index 2 is the year and the month is one-based, hence the minus one for the DatePicker's
        // zero-based month.
        String[] datum_samengesteld = ((Button) findViewById(R.id.ga_terug_datum_tekst)).getText().toString().split("/");

        DatePicker datePicker = (DatePicker) findViewById(R.id.ga_terug_datum);
        // Dates after the current moment cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        datePicker.init(Integer.parseInt(datum_samengesteld[2]), Integer.parseInt(datum_samengesteld[1]) - 1, Integer.parseInt(datum_samengesteld[0]), null);

        // The picker frame stays visible until GaTerugDatumGekozen hides it.
        findViewById(R.id.ga_terug_datum_kader).setVisibility(View.VISIBLE);
    }

    /**
     * De datum is gekozen om terug te gaan
     */
    public void GaTerugDatumGekozen(View view)
    {
        // Writes the choice back in the same day/month/year form, adding one to the zero-based
        // month, so GaTerugKiesDatum and GaTerugNaarGekozenTijdstip can parse it again.
        DatePicker datePicker = (DatePicker) findViewById(R.id.ga_terug_datum);
        ((Button) findViewById(R.id.ga_terug_datum_tekst)).setText(Integer.toString(datePicker.getDayOfMonth()) + "/" + Integer.toString(datePicker.getMonth() + 1) + "/" + Integer.toString(datePicker.getYear()));
        findViewById(R.id.ga_terug_datum_kader).setVisibility(View.INVISIBLE);
    }

    /**
     * Kies een uur om terug te gaan
     */
    public void GaTerugKiesUur(View view)
    {
        if (!geidentificeerd)
            return;

        // The time button holds hours:minutes; index 0 is the hour and index 1 the minute.
        String[] uur_samengesteld = ((Button) findViewById(R.id.ga_terug_uur_tekst)).getText().toString().split(":");
        TimePicker timePicker = (TimePicker) findViewById(R.id.ga_terug_uur);

        // The 24-hour view matches the 0 to 23 hours kept on the button.
        timePicker.setIs24HourView(true);

        timePicker.setCurrentHour(Integer.parseInt(uur_samengesteld[0]));
        timePicker.setCurrentMinute(Integer.parseInt(uur_samengesteld[1]));

        findViewById(R.id.ga_terug_uur_kader).setVisibility(View.VISIBLE);
    }

    /**
     * Het uur is gekozen om terug te gaan
     */
    public void GaTerugUurGekozen(View view)
    {
        TimePicker timePicker = (TimePicker) findViewById(R.id.ga_terug_uur);

        // Both parts are padded to two digits, so hour 9 and minute 5 give 09:05; parseInt reads
        // the padded parts back as 9 and 5.
        String uur = (timePicker.getCurrentHour() < 10) ? ("0" + Integer.toString(timePicker.getCurrentHour())) : (Integer.toString(timePicker.getCurrentHour()));
        String minuten = (timePicker.getCurrentMinute() < 10) ? ("0" + Integer.toString(timePicker.getCurrentMinute())) : (Integer.toString(timePicker.getCurrentMinute()));
        ((Button) findViewById(R.id.ga_terug_uur_tekst)).setText(uur + ":" + minuten);
        findViewById(R.id.ga_terug_uur_kader).setVisibility(View.INVISIBLE);
    }

    /**
     * Gaat terug naar het gekozen tijdstip
     */
    public void GaTerugNaarGekozenTijdstip(View view)
    {
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The restore moment comes from the two button texts when this runs, not from the pickers,
        // so a picker whose choice was not confirmed has no effect.
        String[] datum_samengesteld = ((Button) findViewById(R.id.ga_terug_datum_tekst)).getText().toString().split("/");
        String[] uur_samengesteld = ((Button) findViewById(R.id.ga_terug_uur_tekst)).getText().toString().split(":");
        Time tijd = new Time();
        // Time.set takes second, minute, hour, monthDay, month and year; seconds are set to zero
        // and the month is made zero-based.
        tijd.set(0, Integer.parseInt(uur_samengesteld[1]), Integer.parseInt(uur_samengesteld[0]), Integer.parseInt(datum_samengesteld[0]), Integer.parseInt(datum_samengesteld[1]) - 1, Integer.parseInt(datum_samengesteld[2]));
        // toMillis(true) converts in the Time's local zone without relying on its daylight-saving
        // flag; the result waits in ga_terug_tijdstip for the nested listener.
        ga_terug_tijdstip = tijd.toMillis(true);

        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        // Answering Ja only opens a second dialog asking for the password, so the restore needs
        // two confirmations; that second dialog has no cancel button.
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                DialogInterface.OnClickListener onClickListener_geheim_positive = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                        if (pas == null)
                            return;
                        // The restore runs on a new Logboek; UpdateData refreshes the controls
                        // only when it reports success.
                        if (new Logboek().GaTerugNaarTijdstip(settings.ga_terug_tijdstip, pas, settings))
                            settings.UpdateData();
                    }
                };
                // kader_pas was created before the warning dialog but never set on it, so it is
                // free to become this dialog's view.
                AlertDialog.Builder alert = new AlertDialog.Builder(settings)
                        .setTitle("Ga terug")
                        .setMessage("Voer je pas in om de bewerking te voltooien.")
                        .setView(settings.kader_pas)
                        .setPositiveButton("Ga terug", onClickListener_geheim_positive);
                alert.show();
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Ga terug")
                .setMessage("OPGELET dit zal de hele toestand van de drankkaarten terug brengen naar de gekozen datum! " +
                        "Al de # drankjes, personen alsook de data. En dit is onomkeerbaar. " +
                        "Doe dit dus echt enkel als er iets was fout gegaan" +
                        "dat moet ongedaan gelaakt worden. Anders gaat de data" +
                        " onherroepelijk verloren." +
                        "\nBen je zeker dat je de gegevens wilt terugbrengen naar:\n\n"
                        + ((Button) findViewById(R.id.ga_terug_datum_tekst)).getText().toString() + " "
                        + ((Button) findViewById(R.id.ga_terug_uur_tekst)).getText().toString())
                .setNegativeButton("Nee", onClickListener_negative)
                .setPositiveButton("Ja", onClickListener_positive);
        alert.show();

    }

    /**
     * Haalt een back up terug op
     */
    public void HaalBackupOp(View view)
    {
        if (!geidentificeerd)
            return;

        final Settings settings = this;


        // The negative button asks the connected Bluetooth clients and the positive one reads a
        // file from storage.
        DialogInterface.OnClickListener onClickListener_1 = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                settings.HaalBackupOpVanBluetooth();
            }
        };
        DialogInterface.OnClickListener onClickListener_2 = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                settings.ChooseTheRightBackupFile();
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Haal backup op")
                .setMessage("Van waar wil je de backup ophalen?")
                .setNegativeButton("Verbonden bluetooth gebruikers", onClickListener_1)
                .setPositiveButton("USB-stick / Geheugen smartphone", onClickListener_2);
        alert.show();

    }

    /**
     * Kies de backup van het geheugen dat geselecteerd wordt
     */
    public void ChooseTheRightBackupFile() {
        if (!geidentificeerd)
            return;

        final Settings settings = this;

        Spinner spinner = new Spinner(this);
        // Labels are added in the same order as the paths, so a spinner position indexes both
        // lists.
        final List<String> list_of_paths_of_backup_files = ExternGeheugen.AllPathsToTheBackupFiles();
        List<String> list_of_labels_of_backup_files = new ArrayList<>();
        // Each path must contain Drankaarten_data_ and .dk. The label is the text between them,
        // skipping the 17 characters of that marker, so a file named Drankaarten_data_ABC.dk shows
        // ABC.
        for (String s: list_of_paths_of_backup_files)
            list_of_labels_of_backup_files.add(s.substring(s.indexOf("Drankaarten_data_") + 17, s.indexOf(".dk")));
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list_of_labels_of_backup_files));

        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The chosen path goes into path_of_choosen_back_up_file before
                // HaalBackupOpVanGeheugen is called, because that method's listener reads it only
                // through the field.
                settings.path_of_choosen_back_up_file = list_of_paths_of_backup_files.get(((Spinner) spinner).getSelectedItemPosition());
                settings.HaalBackupOpVanGeheugen();
                int geselecteerd_id_backup_in_lijst = ((Spinner) spinner).getSelectedItemPosition();
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Haal backup op")
                .setMessage("Duid in de lijst het ID aan dat de lijst van drankkaarten op dit toestel had.\nAls je dit ID niet weet, kan je nog altijd proberen ieder ID te testen uit de lijst, tot je na de backup de drabkkarten krijgt zoals je verwachtte.")
                .setView(spinner)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Selecteer", onClickListener_positive);
        alert.show();
    }

    /**
     * De back up wordt opgehaald van het geheugen van het toestel
     */
    public void HaalBackupOpVanGeheugen()
    {
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Nothing is read from disk until the password passes.
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas == null)
                    return;
                // A null BackupFile means reading failed and only a toast is shown. Otherwise
                // recovery gets the backup, the directory part of the path (everything before the
                // last slash) and the CheckPas result.
                BackupFile backupFile = BackupFile.ReadBackupFile(new File(settings.path_of_choosen_back_up_file), settings);
                if (backupFile == null)
                    Toast.makeText(settings, "Ophalen backup mislukt", Toast.LENGTH_LONG).show();
                else
                    BackupFile.RecoverFromBackup(backupFile, new File(settings.path_of_choosen_back_up_file.substring(0, settings.path_of_choosen_back_up_file.lastIndexOf("/"))), pas, settings);
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Haal backup op")
                .setMessage("Al de lokale gegevens zullen worden verwijderd en veranderd naar de gegevens van de backup.")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Haal backup op", onClickListener_positive);
        alert.show();
    }

    /**
     * De back up wordt opgehaald vanuit het bluetooth toestel
     */
    public void HaalBackupOpVanBluetooth()
    {
        if (!geidentificeerd)
            return;

        final Settings settings = this;

        // With no connected client there is nobody to ask, so only an explanation with an Ok
        // button is shown.
        if (Drankkaarten.bluetooth_manager.connected_clients.isEmpty())
            new AlertDialog.Builder(this)
                    .setTitle("Geen gebruiker verbonden")
                    .setMessage("Zorg er eerst voor dat een toestel verbonden is met dit toestel als hoofdtoestel. Iedere ander toestel dat ooit gebruik kon maken van de drankkaarten die je wilt terughebben is goed.\nProbeer het toestel te nemen dat het recentst verbonden was, om recentere data te hebben.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
        else
        {
            // The request goes out first; the replies fill ids_of_backup_from_clients, which the
            // delayed runnable reads.
            Drankkaarten.bluetooth_manager.AskListOfBackupsDeviceIDs();


            // The Handler is created on the thread running this click callback, so the runnable
            // and its dialog run on that same thread.
            final Handler handler = new Handler();

            // Wacht even zodat de gebruikers hun lijst van backup ids kunnen doorsturen
            Runnable r = new Runnable() {
                public void run() {

                    Spinner spinner = new Spinner(settings);
                    List<String> list_of_device_ids_of_backup_files = new ArrayList<>();
                    // Each entry is an array whose index 0 is the backup id shown in the list and
                    // whose index 2 is compared with a client's device name plus device id.
                    for (String[] id_tripple : Drankkaarten.bluetooth_manager.ids_of_backup_from_clients)
                        list_of_device_ids_of_backup_files.add(id_tripple[0]);
                    spinner.setAdapter(new ArrayAdapter<>(settings, android.R.layout.simple_spinner_dropdown_item, list_of_device_ids_of_backup_files));
                    new AlertDialog.Builder(settings)
                            .setTitle("Haal backup op")
                            .setMessage("Duid in de lijst het ID aan dat de lijst van drankkaarten op dit toestel had.\nAls je dit ID niet weet, kan je nog altijd proberen ieder ID te testen uit de lijst, tot je na de backup de drabkkarten krijgt zoals je verwachtte.")
                            .setView(spinner)
                            .setNegativeButton("Annuleer", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .setPositiveButton("Haal de backup definitief op", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Finds the entry whose id equals the selection and keeps its
                                    // index 2. With an empty list the selection is null, no entry
                                    // matches, and full_name_of_client stays null.
                                    String full_name_of_client = null;
                                    for (String[] id_tripple : Drankkaarten.bluetooth_manager.ids_of_backup_from_clients)
                                        if (id_tripple[0].equals(spinner.getSelectedItem()))
                                        {
                                            full_name_of_client = id_tripple[2];
                                            break;
                                        }
                                    // The first connected client whose device name followed by its
                                    // device id equals that string is sent COMMAND_ASK_BACKUP with
                                    // the chosen id; when none matches, no message is sent.
                                    for (BluetoothClient client : Drankkaarten.bluetooth_manager.connected_clients)
                                        if ((client.client_device_name + client.client_device_id).equals(full_name_of_client))
                                        {
                                            client.SendMessage(BluetoothClient.COMMAND_ASK_BACKUP, (String) spinner.getSelectedItem());
                                            break;
                                        }
                                }
                            })
                            .show();

                }
            };
            // Replies that arrive after this 500 ms delay are not in this dialog's list.
            handler.postDelayed(r, 500);
        }
    }

    /**
     * Verandert de id van dit toestel
     */
    public void VeranderToestelID(View view) {
        if (!geidentificeerd)
            return;

        // The input is read and cleared before validation, so an id that Logboek.IsGeldigToestelID
        // rejects just disappears with no dialog.
        String toestel_id_nieuw = ((EditText) findViewById(R.id.toestel_id_input)).getText().toString();
        ((EditText) findViewById(R.id.toestel_id_input)).setText("");
        if (!Logboek.IsGeldigToestelID(toestel_id_nieuw))
            return;

        verander_toestel_id_naar = toestel_id_nieuw;
        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only a valid password changes the id; the input's hint is refreshed from storage
                // afterwards either way.
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas != null)
                {
                    // The old id is read from storage for the log entry before GegevensOpslaan
                    // overwrites it.
                    Logboek.VoegNiewItemToe(new ToestelIDVeranderd(GegevensHalen("toestel_id", settings), verander_toestel_id_naar, pas), settings);
                    GegevensOpslaan(settings.verander_toestel_id_naar, "toestel_id", settings);
                }


                ((EditText) settings.findViewById(R.id.toestel_id_input)).setHint(GegevensHalen("toestel_id", settings));
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Toestel App ID")
                .setMessage("Verander toestel ID naar '" + toestel_id_nieuw + "'. " +
                        "Opgelet, normaal hoort dit niet veranderd te worden!")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Verander toestel ID", onClickListener_positive);
        alert.show();
    }

    /**
     * Verandert of er foto's gemaakt worden
     */
    public void ChangeMakePhotos(View view) {
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel resets the checkbox from storage; here 't' means checked, the opposite of the
        // budget display flag.
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((CheckBox) settings.findViewById(R.id.maak_foto_checkbox)).setChecked(GegevensHalen("make_photos", settings).equals("t"));
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas == null)
                {
                    ((CheckBox) settings.findViewById(R.id.maak_foto_checkbox)).setChecked(GegevensHalen("make_photos", settings).equals("t"));
                    return;
                }

                // As with the budget setting, the checkbox already shows the requested state and
                // that state is what gets saved.
                boolean foto_maken = ((CheckBox) settings.findViewById(R.id.maak_foto_checkbox)).isChecked();

                // Saved as 't' when photos are on and as an empty string when off.
                GegevensOpslaan(foto_maken ? "t" : "", "make_photos", settings);
                Logboek.VoegNiewItemToe(new MakePhotos(foto_maken, pas), settings);
                // The inherited state bar's camera item follows the new setting at once.
                settings.state_bar.camera_item.setVisibility(foto_maken ? View.VISIBLE : View.INVISIBLE);

                // Turning photos on asks for the camera permission with request code 0 if it is
                // not granted yet; turning them off does not touch the permission.
                if (foto_maken)
                    if (ContextCompat.checkSelfPermission(settings, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(settings, new String[] {Manifest.permission.CAMERA}, 0);


            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Maak foto's")
                .setMessage("Bevestig met het invullen van het wachtwoord.\nHierna " + (((CheckBox) findViewById(R.id.maak_foto_checkbox)).isChecked() ? "zullen foto's gemaakt worden bij alles wat er in de app veranderd." : "zal er GEEN enkele foto meer gemaakt worden wanneer er iets in de app veranderd."))
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton(((CheckBox) findViewById(R.id.maak_foto_checkbox)).isChecked() ? "Activeer" : "Desactiveer", onClickListener_positive);
        alert.show();

    }

    /**
     * Turns Bluetooth use on or off after password confirmation, saving 't' or an empty string
     * under use_bluetooth and starting or stopping the shared manager.
     */
    public void ChangeBluetoothEnabled(View view) {
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The wanted state is read once when the dialog is built, so the message, the button label
        // and the saved value all agree.
        final boolean gebruiken = ((CheckBox) settings.findViewById(R.id.enable_bluetooth)).isChecked();
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            // Cancel resets the checkbox from the stored use_bluetooth flag.
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((CheckBox) settings.findViewById(R.id.enable_bluetooth)).setChecked(GegevensHalen("use_bluetooth", settings).equals("t"));
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas == null)
                {
                    ((CheckBox) settings.findViewById(R.id.enable_bluetooth)).setChecked(GegevensHalen("use_bluetooth", settings).equals("t"));
                    return;
                }

                GegevensOpslaan(gebruiken ? "t" : "", "use_bluetooth", settings);
                Logboek.VoegNiewItemToe(new BluetoothStateChange(gebruiken, pas), settings);
                // The mode selector can only be used while Bluetooth is on.
                findViewById(R.id.set_bluetooth_mode).setEnabled(gebruiken);
                if (gebruiken)
                {
                    // als hoofdtoestel worden de lokale drankkaarten eerst opgehaald
                    if (!GegevensHalen("bluetooth_mode", settings).equals("0"))
                        list_of_persons = GetListOfDrinkCards(settings);
                    // A stored mode of '0' starts the manager as client; any other value, an empty
                    // string included, starts it as server.
                    Drankkaarten.bluetooth_manager.Start(GegevensHalen("bluetooth_mode", settings).equals("0") ? BluetoothManager.MODE_CLIENT : BluetoothManager.MODE_SERVER);
                }
                else
                    Drankkaarten.bluetooth_manager.Stop();
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Bluetooth")
                .setMessage("Bevestig met het invullen van het wachtwoord.\nHierna " + (gebruiken ? "kunnen andere toestellen ook de drankkaarten op dit toestel beheren." : "zullen andere toestellen niets meer aan de drankkaarten op dit toestel kunnen veranderen."))
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton(gebruiken ? "Gebruik" : "Stop het gebruik", onClickListener_positive);
        alert.show();
    }

    /**
     * Switches between server and client role. The server radio is saved as an empty string and
     * the client radio as '0' under bluetooth_mode, matching the '0' tests in UpdateData and
     * ChangeBluetoothEnabled.
     */
    public void ChangeBluetoothMode(View view) {
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Read when the dialog is built, like gebruiken in ChangeBluetoothEnabled, so message and
        // saved value match.
        final boolean server = ((RadioButton) findViewById(R.id.mode_server)).isChecked();
        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel re-checks the radio button that matches the stored mode.
                if (GegevensHalen("bluetooth_mode", settings).equals("0"))
                    ((RadioButton) findViewById(R.id.mode_client)).setChecked(true);
                else
                    ((RadioButton) findViewById(R.id.mode_server)).setChecked(true);
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas == null)
                {
                    if (GegevensHalen("bluetooth_mode", settings).equals("0"))
                        ((RadioButton) findViewById(R.id.mode_client)).setChecked(true);
                    else
                        ((RadioButton) findViewById(R.id.mode_server)).setChecked(true);
                    return;
                }

                GegevensOpslaan(server ? "" : "0", "bluetooth_mode", settings);
                // The log records 1 for server and 0 for client.
                Logboek.VoegNiewItemToe(new BluetoothModeChange(server ? 1 : 0, pas), settings);
                // The manager is stopped and then started again in the mode just read back from
                // storage.
                Drankkaarten.bluetooth_manager.Stop();
                Drankkaarten.bluetooth_manager.Start(GegevensHalen("bluetooth_mode", settings).equals("0") ? BluetoothManager.MODE_CLIENT : BluetoothManager.MODE_SERVER);
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Bluetooth")
                .setMessage("Gebruik dit toestel als " + (server ? "hoofdtoestel, al de informatie zal op dit toestel bewaard worden." : "gebruiker, dit toestel kan drankkaarten van het hoofdtoestel mee aanpassen.\nLokale drankkaarten zullen hierbij niet gewijzigd worden."))
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Verander", onClickListener_positive);
        alert.show();

    }

    /**
     * Forgets the remembered server by saving an empty string under BluetoothManager.KNOWN_SERVER
     * after password confirmation.
     */
    public void RemoveKnownServerName(View view) {
        if (!geidentificeerd)
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas == null)
                    return;

                GegevensOpslaan("", BluetoothManager.KNOWN_SERVER, settings);
                // On a device that does not keep the data, the manager is stopped as well.
                if (!Drankkaarten.bluetooth_manager.AppShouldSafeData())
                    Drankkaarten.bluetooth_manager.Stop();
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Bluetooth")
                .setMessage("Vergeet het onthouden hoofdtoestel.\nHierdoor zal je toestel niet meer vanzelf verbinden met het hoofdtoestel als dit hiervoor wel het geval was.")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Vergeet", onClickListener_positive);
        alert.show();
    }

    /**
     * Forgets one accepted client. After password confirmation it rewrites the stored list without
     * the selected name, removes connected clients with that name, saves the list and refreshes
     * the spinner.
     */
    public void RemoveSelectedClient(View view) {
        if (!geidentificeerd)
            return;

        // Null means the spinner has no items; an empty string is the single item
        // AcceptedClientNames yields when nothing is stored.
        final String selected_item = (String) ((Spinner) findViewById(R.id.list_of_accepted_client_spinner)).getSelectedItem();
        if (selected_item == null)
            return;
        if (selected_item.isEmpty())
            return;

        final Settings settings = this;
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        DialogInterface.OnClickListener onClickListener_negative = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        DialogInterface.OnClickListener onClickListener_positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pas = Leiding.CheckPas(settings.kader_pas.getText().toString(), settings);
                if (pas == null)
                    return;

                // Rebuilds the stored format: entries joined by '__', each written as name '_'
                // second field, with entries named like the selection left out. For example
                // 'A_1__B_2' without A becomes 'B_2'.
                String new_list_of_known_clients = "";
                for (String[] toestel : settings.AcceptedClients())
                    if (!toestel[0].equals(selected_item))
                    {
                        if (!new_list_of_known_clients.isEmpty())
                            new_list_of_known_clients += "__";
                        new_list_of_known_clients += toestel[0] + "_" + toestel[1];
                    }
                // Loops over a copy of connected_clients, so the loop is not affected if
                // RemoveClient changes the list.
                for (BluetoothClient client : new ArrayList<>(Drankkaarten.bluetooth_manager.connected_clients))
                    if (selected_item.equals(client.client_device_name))
                    {
                        Drankkaarten.bluetooth_manager.RemoveClient(client);
                    }

                GegevensOpslaan(new_list_of_known_clients, BluetoothManager.KNOWN_CLIENTS, settings);
                ((Spinner) settings.findViewById(R.id.list_of_accepted_client_spinner)).setAdapter(new ArrayAdapter<>(settings, android.R.layout.simple_spinner_dropdown_item, settings.AcceptedClientNames()));
                // The manager is stopped afterwards on a device that does not keep the data.
                if (!Drankkaarten.bluetooth_manager.AppShouldSafeData())
                    Drankkaarten.bluetooth_manager.Stop();
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle("Bluetooth")
                .setMessage("Vergeet het onthouden hoofdtoestel.\nHierdoor zal je toestel niet meer vanzelf verbinden met het hoofdtoestel als dit hiervoor wel het geval was.")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", onClickListener_negative)
                .setPositiveButton("Vergeet", onClickListener_positive);
        alert.show();
    }

    /**
     * Parses the stored KNOWN_CLIENTS string: '__' separates clients and '_' separates fields
     * within one, so 'A_1__B_2' gives [A, 1] and [B, 2]. An empty stored string gives one entry
     * holding a single empty string, because String.split returns the whole input when no
     * separator occurs.
     */
    private ArrayList<String[]> AcceptedClients() {
        ArrayList<String[]> accepted_clients = new ArrayList<>();
        String[] clients_arr = GegevensHalen(BluetoothManager.KNOWN_CLIENTS, this).split("__");
        for (String client : clients_arr)
            accepted_clients.add(client.split("_"));

        return accepted_clients;
    }

    /**
     * Takes field 0 of each accepted client, the name shown in the spinner and compared in
     * RemoveSelectedClient.
     */
    private ArrayList<String> AcceptedClientNames() {
        ArrayList<String> accepted_client_names = new ArrayList<>();
        for (String[] island : AcceptedClients())
            accepted_client_names.add(island[0]);

        return accepted_client_names;
    }

    /**
     * A click handler with no effect.
     */
    public void EmptyOnClick(View view) {
    }


    /**
     * Marks the user as identified and loads every control from storage. It runs after the
     * identification password passes and after a successful restore, so the screen shows the
     * current stored values.
     */
    private void UpdateData()
    {
        geidentificeerd = true;
        Time tijdstip_nu = new Time();
        ((CheckBox) findViewById(R.id.number_or_budget_checkbox)).setChecked(!GegevensHalen("number_or_budget_is_budget", this).equals("t"));
        ((CurrencyInput) findViewById(R.id.bedrag_voor_drankje_bedrag)).SetHint(Long.parseLong(GegevensHalen("kost_drankje", this)));
        ((CurrencyInput) findViewById(R.id.bedrag_voor_drankje_bedrag)).setText("");
        ((EditText) findViewById(R.id.option_in_row_n)).setHint(GegevensHalen("options_per_row", this).isEmpty() ? "3" : GegevensHalen("options_per_row", this));
        ((EditText) findViewById(R.id.option_in_row_n)).setText("");
        ((EditText) findViewById(R.id.toestel_id_input)).setHint(GegevensHalen("toestel_id", this));
        ((EditText) findViewById(R.id.toestel_id_input)).setText("");
        // The restore buttons start at the current moment: the date as day/month/year with a
        // one-based month, and the time as zero-padded hours:minutes, the forms the restore
        // handlers split and parse.
        tijdstip_nu.set(System.currentTimeMillis());
        ((Button) findViewById(R.id.ga_terug_datum_tekst)).setText(Integer.toString(tijdstip_nu.monthDay) + "/" + Integer.toString(tijdstip_nu.month + 1) + "/" + Integer.toString(tijdstip_nu.year));
        String uur = (tijdstip_nu.hour < 10) ? ("0" + Integer.toString(tijdstip_nu.hour)) : (Integer.toString(tijdstip_nu.hour));
        String minuten = (tijdstip_nu.minute < 10) ? ("0" + Integer.toString(tijdstip_nu.minute)) : (Integer.toString(tijdstip_nu.minute));
        ((Button) findViewById(R.id.ga_terug_uur_tekst)).setText(uur + ":" + minuten);
        ((CheckBox) findViewById(R.id.maak_foto_checkbox)).setChecked(GegevensHalen("make_photos", this).equals("t"));
        ((CheckBox) findViewById(R.id.enable_bluetooth)).setChecked(GegevensHalen("use_bluetooth", this).equals("t"));
        // A stored '0' selects client mode; any other value selects server.
        if (GegevensHalen("bluetooth_mode", this).equals("0"))
            ((RadioButton) findViewById(R.id.mode_client)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.mode_server)).setChecked(true);
        // Same rule as in ChangeBluetoothEnabled: the mode choice is enabled only while
        // use_bluetooth is 't'.
        findViewById(R.id.set_bluetooth_mode).setEnabled(GegevensHalen("use_bluetooth", this).equals("t"));
        ((Spinner) findViewById(R.id.list_of_accepted_client_spinner)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, AcceptedClientNames()));
        ((TextView) findViewById(R.id.copyright)).setText(copyright_text);
    }
}
