package be.lorvato.kljm_kdrankkaarten;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.CustomActivity.DrinkCardListShownActivity;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.Decrease.DecreaseView;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.NieuwePersoon;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerwijderPersoon;

import java.util.ArrayList;

/**
 * Dit is het hoofdscherm van de app.
 * Het toont de drankkaarten van de personen.
 */
public class Drankkaarten extends DrinkCardListShownActivity {

    /**
     * Shared by every screen. It must be assigned before this activity is created, because
     * onCreate, onRestart and both dialogs dereference it without a null check.
     */
    public static BluetoothManager bluetooth_manager;

    /* To keep track of wether the app is awake or asleep
     */
    public static boolean some_activity_is_visible = false;


    /**
     * The stored defaults are written before the person list loads and before Bluetooth starts, so
     * later code finds them non-empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drankkaarten);

        // Maak een mogelijkheid aan om naar het bestandssysteem te schrijven
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
        // Maak een mogelijkheid aan om van het bestandssysteem te lezen
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        }

        // Als de standaard pas al ingesteld is, verberg het scherm om hem in te stellen
        if (!GegevensBeheren.GegevensHalen("default_pas", this).isEmpty())
        {
            // An empty "default_pas" means setup is unfinished, so the setup screen stays visible
            // until SetDefaultPas succeeds.
            findViewById(R.id.first_time_opened_set_pas).setVisibility(View.INVISIBLE);
            ShowMessageNewStuff();
        }

        // Als er nog geen data van bij de installatie is, maak er een nieuwe van
        if (GegevensBeheren.GegevensHalen("data_sinds", this).isEmpty()){
            // "data_sinds" and the starting total of "0" are written together, so the total counts
            // from that same moment.
            GegevensBeheren.GegevensOpslaan(Long.toString(System.currentTimeMillis()),
                    "data_sinds", this);
            GegevensBeheren.GegevensOpslaan("0", "totaal_bedrag_binnen_sinds", this);
        }

        // Als er nog geen standaard kostprijs van een drankje ingesteld staat
        if (GegevensBeheren.GegevensHalen("kost_drankje", this).isEmpty())
            GegevensBeheren.GegevensOpslaan("100", "kost_drankje",
                    this);

        // Als er niet bijgehouden is wanneer de laatst verbruikte data verzonden was,
        // zeg dat het vandaag was
        if (GegevensBeheren.GegevensHalen("consumed_data_from", this).isEmpty())
            GegevensBeheren.GegevensOpslaan(Long.toString(System.currentTimeMillis()),
                    "consumed_data_from", this);

        // Als er nog geen ID voor dit toestel is, gebruik het huidige tijdstip als id
        if (GegevensBeheren.GegevensHalen("toestel_id", this).isEmpty())
            GegevensBeheren.GegevensOpslaan(Long.toString(System.currentTimeMillis()),
                    "toestel_id", this);


        // Maak de folder voor de foto's aan
        Logboek.MakePhotosFolder(this);

        // Remove the old foto's
        new Thread(() -> {

            // Log archiving and photo removal only touch files, so they run off the UI thread and
            // the person list below loads without waiting for them.
            Drankkaarten activity = this;
            // Zet de gebeurtenissen bij de dag van de gebeurtenis
            Logboek.SlaOpNaarBestandEnVerwijderHeelOudeItemsLokaal(activity);
            Logboek.RemoveTheOldPhotos(activity);
            DrinkOption.RemoveOldPhotos(activity);

        }).start();




        // Laad de personen
        list_of_persons = DrinkCard.GetListOfDrinkCards(this);
        // Sorts the list, filters it by the current search text and builds a new adapter.
        UpdateLijstPersonen();
        SetStateBar();




        // Start the bluetooth fonctionality
        if (GegevensBeheren.GegevensHalen("use_bluetooth", this)
        .equals("t"))
        {
            // Any "bluetooth_mode" other than "0" starts this device as server, and "0" starts it
            // as client.
            bluetooth_manager.Start(   !GegevensBeheren.GegevensHalen("bluetooth_mode", this)
                    .equals("0") ? BluetoothManager.MODE_SERVER : BluetoothManager.MODE_CLIENT);
        }



        // Hoogte van de balk om een nieuwe persoon toe te voegen
        new_person_heigth = DrinkCardViewItem.DpToPx(60, this);


        // Zet het zoeken naar personen op op basis van zoekterm
        EditText search = findViewById(R.id.search);
        // Every keystroke rebuilds the filtered list and the adapter. beforeTextChanged and
        // afterTextChanged are unused.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Werk de lijst van personen bij met de zoekterm
                UpdateLijstPersonen();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Zet de gebeurtenissen bij de dag van de gebeurtenis
        Drankkaarten activity = this;
        // Runs again on each return to this screen, so items logged while another screen was shown
        // are also put under their day.
        new Thread(() ->
                Logboek.SlaOpNaarBestandEnVerwijderHeelOudeItemsLokaal(activity)
        ).start();


        // Points Bluetooth callbacks back at this screen after another activity was in front.
        bluetooth_manager.current_activity = this;


        // A device that keeps the data reloads its own saved list. Any other device takes the list
        // from the connected server.
        if (bluetooth_manager.AppShouldSafeData())
            list_of_persons = DrinkCard.GetListOfDrinkCards(this);
        else
            this.GotListOfDrinkcardsFromServer();

        // Update de lijst en de state bar
        UpdateLijstPersonen();
        // The device's role may have changed while another screen was shown, so the new-person row
        // is shown or hidden again.
        HideViewsIfClient();
        state_bar.UpdateItems();

        // Start the bluetooth fonctionality again
        if (GegevensBeheren.GegevensHalen("use_bluetooth",
                this).equals("t"))
        {
            // Als ik nog geen server heb gevonden
            if (GegevensBeheren.GegevensHalen("mode_bluetooth", this).equals("0")
                    && bluetooth_manager.connected_server == null)
                bluetooth_manager.Start(BluetoothManager.MODE_CLIENT);
            bluetooth_manager.Start(!GegevensBeheren.GegevensHalen("bluetooth_mode", this)
                    .equals("0") ? BluetoothManager.MODE_SERVER : BluetoothManager.MODE_CLIENT);
        }




        // Verberg de knop om een persoon te verwijderen
        ((LinearLayout.LayoutParams)findViewById(R.id.verwijder_persoon_knop).getLayoutParams()).weight = 0;
        // Changing the weight in place is not enough; setting the params again makes the weight of
        // 0 take effect and collapses the delete button.
        findViewById(R.id.verwijder_persoon_knop).setLayoutParams(
                (LinearLayout.LayoutParams)findViewById(R.id.verwijder_persoon_knop).getLayoutParams());
    }


    /* Wanner op opladen geklikt word.
     */
    public void NaarOpladen(View view){
        Intent intent = new Intent(this, Opladen.class);
        startActivity(intent);
    }

    /* Wanner op data geklikt word.
     */
    public void NaarData(View view){
        Intent intent = new Intent(this, Data.class);
        startActivity(intent);
    }

    /* Wanner op de settings geklikt word.
     */
    public void NaarSettings(View view){
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /* Wanner op uitleg geklikt werd
     */
    public void NaarUitleg(View view){
        Intent intent = new Intent(this, Uitleg.class);
        startActivity(intent);
    }

    /**
     * Shared by both confirmation dialogs. Each dialog replaces it with a fresh field before it
     * opens.
     */
    EditText kader_pas = null;
    private String nieuwe_naam = "";
    /* Wanneer er op de knop om een nieuwe drankkaart te maken geklikt word.
     * Drankkaarten. list_of_persons wordt aangepast.
     */
    public void NieuweDrankkaart(View view){
        // Get the information about the person new
        EditText new_name = findViewById(R.id.drankkaart_nieuwe_naam);
        // The name is kept in a field because the dialog callback runs later, after the input has
        // already been cleared.
        nieuwe_naam = new_name.getText().toString();
        new_name.setText("");

        if (!nieuwe_naam.isEmpty()) {
            // Create an input area for the password
            kader_pas = new EditText(this);
            kader_pas.setHint("Pas ...");
            kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // Open an alert dialog, and ask whether you actually want to add this person.
            Drankkaarten current_activity = this;
            new AlertDialog.Builder(this)
                    .setTitle("Nieuwe persoon")
                    .setMessage("Wil je een nieuwe drankkaart op naam van '" + nieuwe_naam + "' toevoegen?")
                    .setView(kader_pas)
                    .setNegativeButton("Annuleer", (dialog, which) -> {
                    })
                    .setPositiveButton("Ja", (dialog, which) -> {

                        // Als ik ook echt te maken naam heb
                        if (!DrinkCard.IsValidNameForADrinkCard(nieuwe_naam, current_activity))
                            return;

                        // Controle de ingegeven pas
                        String correcte_persoon_van_pas = Leiding.CheckPas(kader_pas.getText().toString(), current_activity);
                        // A null result means no pass matched. A non-null result is stored in the
                        // log item as the person who made the change.
                        if (correcte_persoon_van_pas == null)
                            return;

                        // Enkel als dit toestel de gegevens bijhoudt
                        if (!bluetooth_manager.AppShouldSafeData())
                            return;

                        // Dit event moet in het logboek teruggevonden worden
                        NieuwePersoon new_person_item = new NieuwePersoon(nieuwe_naam, correcte_persoon_van_pas);
                        // The event is logged before the list changes and before any client is
                        // told about the new person.
                        Logboek.VoegNiewItemToe(new_person_item, current_activity);

                        // Voeg de nieuwe gebruiker toe.
                        EditText new_name_ = findViewById(R.id.drankkaart_nieuwe_naam);
                        new_name_.setText("");
                        // A new card starts with the name and the string "0" as its values.
                        list_of_persons.add(new DrinkCard(new String[]{nieuwe_naam, "0"}, current_activity));

                        // Document deze wijziging
                        // En update de lijst
                        DrinkCard.SafePersonList(list_of_persons, current_activity);
                        // The list is saved first, then re-sorted and shown, so the new person
                        // appears in sort order rather than at the end.
                        UpdateLijstPersonen();

                        // Stuur een verzoek naar alle clients dat ze hem ook moeten toevoegen
                        bluetooth_manager.SendNewPersonToAllClients(new_person_item);

                    })
                    .show();
        }

    }


    /**
     * Sorts list_of_persons in place, then builds a filtered copy that the new adapter binds.
     * Later changes to list_of_persons only show after another call.
     */
    private void UpdateLijstPersonen() {
        DrinkCard.OrderPersonsFromList(list_of_persons);


        // Get the search string
        String search = ((EditText)findViewById(R.id.search)).getText().toString()
                .replace(" ", "").toLowerCase();
        ArrayList<DrinkCard> filtered_list_of_persons = new ArrayList<>();
        for (DrinkCard dc : list_of_persons)
        {
            // Spaces are stripped and case is ignored on both sides, so the search "janp" matches
            // "Jan Peeters". An empty search keeps everyone.
            if (search.isEmpty())
                filtered_list_of_persons.add(dc);
                // Als ik de zoekterm gevonden heb, voeg hem ook toe
            else if (dc.name.replace(" ", "").toLowerCase().contains(search))
                filtered_list_of_persons.add(dc);

        }



        // Het instellen van een custom listView
        // Deze lijst wordt geordend door de LinearLayoutManager
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ((RecyclerView)findViewById(R.id.personen)).setLayoutManager(layoutManager);

        /* Make a custom recycleradapter to define that all the views in the lislview are the drinkcardviews
         */
        ((RecyclerView) findViewById(R.id.personen)).setAdapter(new RecyclerView.Adapter(){
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                // Every row is a DecreaseView. onBindViewHolder casts it to DrinkCardViewItem, so
                // the two types must stay compatible.
                return new RecyclerView.ViewHolder(new DecreaseView(Drankkaarten.this)){};
            }

            // Rows are recycled, so each bind re-links the card to the view now showing it.
            // SelectPerson and VerwijderPersoon reach the view through that link.
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Update the drinkcard, with the persons picture, name, money,...
                ((DrinkCardViewItem)holder.itemView).UpdateForItem(filtered_list_of_persons.get(position), position);

                // Assign a view to the item
                filtered_list_of_persons.get(position).SetView(((DrinkCardViewItem)holder.itemView));
            }

            @Override
            public int getItemCount() { return filtered_list_of_persons.size(); }
        });

    }

    /* Verberg het invoerveld voor nieuwe personen als dit toestel een client is */
    private void HideViewsIfClient(){
        // Only a device that keeps the data may add people. On other devices the row gets height 0
        // instead of 60 dp.
        boolean safe_data_locally = bluetooth_manager.AppShouldSafeData();

        ((RelativeLayout.LayoutParams)findViewById(R.id.ll_nieuw).getLayoutParams()).height = safe_data_locally ? new_person_heigth : 0;
        findViewById(R.id.ll_nieuw).setLayoutParams(
                (RelativeLayout.LayoutParams)findViewById(R.id.ll_nieuw).getLayoutParams());
    }



    private DrinkCard geselecteerd;
    public DrinkCard GeselecteerdePersoon(){ return geselecteerd; }

    /*
    Als er op een persoon geklikt word.
    De persoon wordt geselecteerd en de knop om te verwijderen wordt getoond.
     */
    public boolean SelectPerson(DrinkCard person){
        // Returns true only when the selection changed. It returns false for null, when the
        // current card is being renamed, when its view refuses to stop selecting, and on a device
        // that does not keep the data.
        if (person == null)
            return false;

        if (geselecteerd != null)
            if (geselecteerd.new_name_under_construction != null)
                return false; // Can't select a new person if someone is busy changing name.
            else if (geselecteerd.GetView() != null && !((DecreaseView) geselecteerd.GetView()).StopSelection()) //
                // If the selection can't be stopped, don't select this otherone.
                return false;

        if (!bluetooth_manager.AppShouldSafeData())
            return false;

        // Weight 1 gives the delete button room, and setLayoutParams makes the new weight take
        // effect.
        geselecteerd = person;
        ((LinearLayout.LayoutParams)((Button)findViewById(R.id.verwijder_persoon_knop)).getLayoutParams()).weight = 1;
        ((Button)findViewById(R.id.verwijder_persoon_knop)).setLayoutParams(
                (LinearLayout.LayoutParams)((Button)findViewById(R.id.verwijder_persoon_knop)).getLayoutParams());
        return true;
    }




    /* Stop de selectie van een persoon en verberg de knop om te verwijderen.
     */
    public void StopSelection(DrinkCard card){
        // Clears the selection only if this card is the selected one, but always hides the delete
        // button.
        if (card == geselecteerd)
            geselecteerd = null;

        ((LinearLayout.LayoutParams)findViewById(R.id.verwijder_persoon_knop).getLayoutParams()).weight = 0;
        findViewById(R.id.verwijder_persoon_knop).setLayoutParams(
                (LinearLayout.LayoutParams)findViewById(R.id.verwijder_persoon_knop).getLayoutParams());
    }

    /* Verwijder de geselecteerde persoon na bevestiging met een pas.
     */
    public void VerwijderPersoon(View view){
        // Create an input area for the password
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Open an alert dialog, and ask whether you actually want to remove this person from the list.
        Drankkaarten current_activity = this;
        // Requires a selection, because the message reads GeselecteerdePersoon().name. The delete
        // button only gets room after SelectPerson succeeds.
        new AlertDialog.Builder(this)
                .setTitle("Verwijder persoon")
                .setMessage("Ben je heel zeker dat je '" + GeselecteerdePersoon().name + "' van de " +
                        "lijst wilt verwijderen?\nZolang de persoon nog " +
                        "drankjes heeft, zal dit niet lukken.")
                .setView(kader_pas)
                .setNegativeButton("Nee", (dialog, which) -> {
                })
                .setPositiveButton("Ja", (dialog, which) -> {

                    // Kan ik die persoon wel veilig verwijderen
                    if (!geselecteerd.CanBeRemoved())
                        return;

                    // Controleer de ingegeven pas
                    String correcte_persoon_van_pas = Leiding.CheckPas(kader_pas.getText().toString(), current_activity);
                    if (correcte_persoon_van_pas == null) {
                        return;
                    }

                    // Enkel als dit toestel de gegevens bijhoudt
                    if (!bluetooth_manager.AppShouldSafeData())
                        return;

                    // Dit event moet in het logboek teruggevonden worden
                    list_of_persons.remove(GeselecteerdePersoon());
                    // geselecteerd still refers to the removed card, so its name and view stay
                    // usable for the log item and for ending the selection.
                    String person_to_be_removed = GeselecteerdePersoon().name;
                    VerwijderPersoon remove_person_item = new VerwijderPersoon(person_to_be_removed, correcte_persoon_van_pas);
                    Logboek.VoegNiewItemToe(remove_person_item, current_activity);

                    /*
                     * Wijzig lijst van personen.
                     */
                    DrinkCard.SafePersonList(list_of_persons, this);


                    /*
                     * Toon de lijst van personen opnieuw.
                     */
                    UpdateLijstPersonen();
                    ((DecreaseView)geselecteerd.GetView()).StopSelection();


                    // Stuur een verzoek naar iedereen dat hij de persoon van de lijst moet halen
                    bluetooth_manager.SendRemovedPersonToAllClients(remove_person_item);

                }).show();
    }


    /* Bepaald de standaard pas.
     */
    public void SetDefaultPas(View view){
        TextView trez = findViewById(R.id.result);
        String
                pas1 ,
                pas2;

        // Pas 1 en 2 moeten dezelfde tekst hebben
        pas1 = ((EditText)findViewById(R.id.pas1)).getText().toString();
        pas2 = ((EditText)findViewById(R.id.pas2)).getText().toString();
        // A mismatch is reported before an empty entry. Both fields are cleared in every case.
        if (!pas1.equals(pas2))
            trez.setText("Het wachtwoord moet twee maal hetzelfde zijn");
        else if (pas1.isEmpty())
            trez.setText("Er is nog geen wachtwoord ingegeven.");
        else {
            if (Leiding.SetDefaultPas(pas1, this)) {
                findViewById(R.id.first_time_opened_set_pas).setVisibility(View.INVISIBLE);
                ShowMessageNewStuff();
            } else
                trez.setText("Het wachtwoord werd niet aanvaard.");
        }

        ((EditText)findViewById(R.id.pas1)).setText("");
        ((EditText)findViewById(R.id.pas2)).setText("");
    }


    @Override
    public void BluetoothStateChanged(int new_state) {
        super.BluetoothStateChanged(new_state);

        HideViewsIfClient();
    }

    @Override
    public void GotListOfDrinkcardsFromServer() {

        // The list becomes the server backup's own list object, not a copy.
        list_of_persons = new ArrayList<>();
        list_of_persons = bluetooth_manager.connected_server.backup.drinkcards;
        UpdateLijstPersonen();

    }

    @Override
    public void ConnectionToServerBroken() {

        // Falls back to the locally saved list. The new-person row returns if this device now
        // keeps the data.
        list_of_persons = DrinkCard.GetListOfDrinkCards(this);
        UpdateLijstPersonen();
        HideViewsIfClient();
    }

    /**
     * Set once in onCreate to 60 dp in pixels. HideViewsIfClient restores the row to this height.
     */
    private int new_person_heigth;
    private void ShowMessageNewStuff(){
    }

}
