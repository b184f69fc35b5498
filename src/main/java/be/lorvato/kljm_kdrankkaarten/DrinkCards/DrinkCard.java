package be.lorvato.kljm_kdrankkaarten.DrinkCards;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.CustomActivity.DrinkCardAndBluetoothActivity;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Leiding;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerhoogBedrag;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerlaagBedrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One person's card. The budget is in cents, and the name is the key used for lookups and in saved
 * data.
 */
public class DrinkCard {
    public String new_name_under_construction = null;
    public String name;
    public long budget;
    private DrinkCardViewItem view;

    public static long PricePerDrink(Context context){ // We return the right price of a drink

        //There are 2 sources of drinkprices : our own safe drink-prices or the prices received from the server
        BluetoothManager bt = Drankkaarten.bluetooth_manager;

        // We will use our own price if the app should be safing data
        if(bt.AppShouldSafeData()){
            // The stored "kost_drankje" string must parse as a long in cents, or
            // NumberFormatException is thrown.
            return Long.parseLong(                              // Get our safe price for a drink
                    GegevensBeheren.GegevensHalen("kost_drankje",context)
            );
        }
        else{ // We will use the price from the server
            // Without local saving, a server must be connected and its backup present.
            return bt.connected_server.backup.price_drink;
        }
    }

    public Context context;

    public DrinkCard(String[] stuff, Context context){
        name = stuff[0];
        // Parsed with Integer.parseInt, so a stored budget must fit in an int.
        budget = Integer.parseInt(stuff[1]);

        this.context = context;
    }

    public void SetView(DrinkCardViewItem new_view){
        view = new_view;
    }
    public DrinkCardViewItem GetView(){
        return view;
    }

    /*
     * If you want to make changes to a drinkcard, never create a new one
     * And never use the changename             changemoney  iets of ander methoden van deze klasse
     * However, if the person does nothing, there is no need to create/store a new drinkcard
     * */

    public boolean IncreaseBudgetByLog(long amount, Logboek logboek){
        // Als we teruggaan in de tijd
        if(logboek.IsAanHetTerugGaan()) {
            // Only applied while logboek.IsAanHetTerugGaan() is true; otherwise the budget is
            // unchanged and false is returned.
            budget += amount;
            return true;
        }
        else
            return false;
    }

    public boolean DecreaseBudgetByLog(long amount, Logboek logboek){
        // Als we teruggaan in de tijd
        if(logboek.IsAanHetTerugGaan()) {
            // Never goes below zero; on refusal the budget stays unchanged.
            if(amount > budget)
                return false;
            budget = budget - amount;
            return true;
        }
        else
            return false;
    }

    public boolean ChangeNameByLog(String newname, Logboek logboek){
        // Als we teruggaan in de tijd
        if(logboek.IsAanHetTerugGaan()) {
            // An empty name is refused and the old name kept.
            if(newname.isEmpty())
                return false;
            name = newname;
            return true;
        }
        else
            return false;
    }

    public static long BudgetForNumberOfDrinks(long drinks, Context context){
        // Example: 3 drinks at 150 cents gives 450 cents.
        return drinks * PricePerDrink(context);
    }

    public static String BudgetToString(long budget){    // in centen
        // Example: 1234 gives "€12.34", and 5 gives "€0.05" because single-digit cents get a
        // leading 0.
        long cent = budget % 100;
        long euros = (budget-cent)/100;
        return "€" + Long.toString(euros) + "." + (cent<10 ? "0"+Long.toString(cent) : Long.toString(cent));
    }

    public long AmountOfDrinksLeft(){
        long kost_drankje = PricePerDrink(context); //In centen
        // Example: budget 475 and price 150 give 475 - 25 = 450, so 3 drinks. A price of 0 throws
        // ArithmeticException.
        long budget_alleen_drankje =  (budget-(budget%kost_drankje));
        return budget_alleen_drankje / kost_drankje;
    }

    // Sorts the persons on their name (case insensitive) by swapping neighbours that are out of order
    public static void OrderPersonsFromList(ArrayList<DrinkCard> list) {
        // In place and stable: equal names (compareTo >= 0) are never swapped. Lists of size 0 or
        // 1 are left as they are.
        String tussen_string;
        int i = 1, j, n = list.size();
        DrinkCard dummy;
        while (i < n) {
            tussen_string = list.get(i).name.toLowerCase();
            j = i - 1;

            if (tussen_string.compareTo(list.get(j).name.toLowerCase()) >= 0) {
                i++;
                continue;
            }

            dummy = list.get(i);
            list.set(i,list.get(j));
            list.set(j,dummy);

            // After a swap at positions 0 and 1, going back to i = 0 would read index -1, so the
            // scan continues at 2.
            if (i == 1)
                i = 2;
            else
                i = j;
        }
    }

    public static void SafePersonList(ArrayList<DrinkCard> list, Context context){
        // An empty string reads back as an empty list, because GetListOfDrinkCards skips empty
        // pieces.
        if(list.size() == 0){
            GegevensBeheren.GegevensOpslaan("","drankkaarten",context);
            return;
        }

        String naam_en_budget = "";
        for(DrinkCard d : list){
            // Format per card is "#name&budget", for example "#x&500#y&0".
            naam_en_budget += "#"+d.name+"&"+ d.budget;
        }
        GegevensBeheren.GegevensOpslaan(naam_en_budget,"drankkaarten",context);
    }

    public static ArrayList<DrinkCard> GetListOfDrinkCards(Context context){
        ArrayList<DrinkCard> list = new ArrayList<>();
        // The leading '#' makes the first piece empty, which is skipped below.
        String[] wat = GegevensBeheren.GegevensHalen("drankkaarten", context).split("#");
        for(String s : wat) {
            if(!s.isEmpty()) {
                String[] stuff = s.split("&");
                list.add(new DrinkCard(stuff, context));
            }

        }
        return list;
    }

    @Override
    public String toString() {
        // Includes the current time, so two calls on the same card differ. Names cannot contain
        // '_', so the first '_' splits name from budget.
        return Long.toString(System.currentTimeMillis())+"|DK|"+name +"_"+ Long.toString(budget);
    }

    public static boolean ChangePriceForDrink(long prijs, Context context){
        // Only prices above 0 are stored, in cents, as a string under "kost_drankje".
        if(!IsValidPriceForADrink(prijs)) // We don't do anything if the price for a drink is invalid
            return false;
        else{
            GegevensBeheren.GegevensOpslaan(Long.toString(prijs),"kost_drankje",context);
            return true;
        }
    }

    public static boolean IsValidNameForADrinkCard(String new_name, Context context){
        // Names are at most 30 chars and contain no newline, '_', ':', or the '#' and '&' that
        // separate the stored list.
        if(new_name.length() > 30){
            return false;
        }
        if(new_name.contains("\n")){
            return false;
        }
        if(new_name.contains("_")){
            return false;
        }
        if(new_name.contains(":")){
            return false;
        }
        if(new_name.contains("#") || new_name.contains("&")){
            return false;
        }

        String lowercase = new_name.toLowerCase();

        // Check if name already in use
        for(DrinkCard d : DrinkCard.GetListOfDrinkCards(context)){
            if(d.name.toLowerCase().equals(lowercase))
                return false;
        }

        //If everything is checked, we return true
        return true;
    }

    public static boolean IsValidPriceForADrink(long new_price_drink){
        if(new_price_drink <= 0){// Value of drink should be bigger than 0
            return false;// The value for the drink is invalid, we do not have to check something else
        }
        // We can try to add more security
        else{
            return true;// The value of the price of a drink set by the user is valid
        }
    }

    /*
     * Returns if a drinkcard can be deleted, will return true is the saldo of the drinkcard is 0
     * */
    public boolean CanBeRemoved(){
        // Only a card with exactly 0 cents can be removed.
        return budget == 0;
    }

    /*
    * Returns null if the process was unsuccesfull
    * Returns a logboekitem if the process was succesfull
    * Process unsuccessful = Something is wrong with the safety (pas) or something went wrong with bluetooth
    * */
    public LogboekItem IncreaseBudgetByBluetoothClient(long verhoging,long new_budget,String safe_id_logboek, String pas_admin){
        // Do safety shizzle
        String naam_admin= Leiding.CheckPas(pas_admin,context);
        // The pass is checked before anything changes, so a rejected pass leaves no log and no
        // change.
        if(naam_admin == null){
            return null;
        }

        // The sender's expected result must match this card's budget. If the two sides are out of
        // sync, nothing is changed.
        if(budget + verhoging != new_budget){
            return null;
        }

        VerhoogBedrag logboekitem;
        logboekitem = new VerhoogBedrag(verhoging,name,safe_id_logboek);// Make the log
        // Order: log, budget, running total, saved list, view.
        Logboek.VoegNiewItemToe(logboekitem,true,context); //Voeg log toe

        budget = budget + verhoging;// Verhoog
        // The running total of money received grows by the same amount as the card.
        GegevensBeheren.GegevensOpslaan(
                Long.toString(                                           // Krijg het totaal bedrag binnen na deze verhoging
                        Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds",context))+verhoging ),
                "totaal_bedrag_binnen_sinds",context); // Sla het op

        // The context must be a DrinkCardAndBluetoothActivity whose list contains this card, or
        // the change is not persisted.
        DrinkCard.SafePersonList(((DrinkCardAndBluetoothActivity)context).list_of_persons,context);    // Persoonlijst opslaan

        if(GetView() != null) // Update de visuele weergave
            GetView().UpdateAmountText();

        return logboekitem;
    }


    /*
     * Returns null if the process was unsuccesfull
     * Returns a logboekitem if the process was succesfull
     * Process unsuccessful = Something is wrong with the safety
     * */
    public LogboekItem DecreaseBudgetByBluetoothClient(long verlaging, Map<Long,Long> drinks_made, long new_budget, String safe_id_logboek){
        //  Do safety shizzle For example a bartender should be logged in

        if(verlaging > budget){ // Final safety measure : make sure we don't have to make something negative
            // The budget never goes negative.
            return null; // The request is invalid
        }

        if(budget - verlaging != new_budget){
            return null; // The request is invalid
        }

        // Check if the amount of drinks is valid
        // Check the amount of drinks ordered compared to the price
        // Check if the drinks ordered exist
        long that_should_be_verlaging = 0;
        long id;
        DrinkOption drinkoption = null;
        List<DrinkOption> all_drink_options = DrinkOption.AllDrinkOptions(context);
        // Key 0 is the standard drink at PricePerDrink; every other key must be an existing
        // DrinkOption id. Example: {0:2, 7:1} with price 150 and option 7 at 200 gives 500.
        for(Long long_id : drinks_made.keySet()){
            id = long_id;

            // A negative count is rejected before anything is written.
            if(drinks_made.get(id) < 0){ // A negative amount of drinks is invalid input
                return null;
            }

            if(id == 0){ // normal drink
                that_should_be_verlaging += (drinks_made.get(id) * PricePerDrink(context));// Update the right payment
            }
            else{ // Special drink found in the map

                // Get the appropriate drinkoption to the id
                drinkoption = null;
                for(DrinkOption option : all_drink_options){
                    if(id == option.id){
                        drinkoption = option;
                        break;
                    }
                }

                // If the id is not found, we have invalid input
                if(drinkoption == null){
                    return null; // Wrong id, abort
                }

                // Now we can update the payment
                that_should_be_verlaging += (drinks_made.get(id) * drinkoption.price);// Update the right payment
            }
        }

        // Now we should compare
        if(that_should_be_verlaging!=verlaging){
            // The total must match exactly. All checks come before any write, so a rejection
            // leaves no log, no consumption counts and no budget change.
            return null; // Uhoh, something is wrong
        }


        // Make log
        VerlaagBedrag logboekitem  = new VerlaagBedrag(verlaging,name,drinks_made,safe_id_logboek);// Make log

        Logboek.VoegNiewItemToe(logboekitem,true,context);                                          // Voeg toe aan logboek

        // Consumption counts are stored only after the log item is added and before the budget
        // changes.
        DrinkOption.StoreNewConsumptionsMade(drinks_made,context);                                  // Sla nieuwe inname van drinks op in hardware

        //Update budget en sla hem op
        budget -= verlaging;

        DrinkCard.SafePersonList(((DrinkCardAndBluetoothActivity)context).list_of_persons,context);    // Persoonlijst opslaan

        if(GetView() != null) // Update de visuele weergave
            GetView().UpdateAmountText();

        return logboekitem;
    }

    /* change de visuele weergave en data van saldo
    * */
    public void ChangeBudget(long new_budget){
        // Memory and view only; nothing is saved or logged here.
        budget = new_budget;
        if(GetView() != null) // Update de visuele weergave
            GetView().UpdateAmountText();
    }

    public void ChangeName(String new_name){
        // Memory and view only; nothing is saved, validated or logged.
        name = new_name;
        if(GetView() == null)
            return;

        GetView().name_text.setText(name);
    }

    public void GotSaldoRepresentation(boolean saldo_as_number){
        if(GetView() == null)
            return;

        // true shows the number of drinks left; false shows euros.
        if(saldo_as_number)
            GetView().amount.setText(Long.toString(AmountOfDrinksLeft()));
        else
            GetView().amount.setText(BudgetToString(budget));
    }
}
