/*
 * Records money added to a person's card and undoes it. bedrag is kept as a magnitude and stored
 * together with the name as "amount_name". GaTerug takes the amount back off the matching card and
 * off the running total kept under "totaal_bedrag_binnen_sinds". If that total is too small, it
 * puts the card's amount back, and it writes the total and the cards only when both steps succeed.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import java.util.ArrayList;

public class VerhoogBedrag extends PersonLogItem {
    public long bedrag;
    public String bij_persoon;

    public VerhoogBedrag(String[] itemArr)
    {
        super(itemArr);
        // Example: data "500_Jan" gives bedrag 500 and bij_persoon "Jan".
        bedrag=Long.parseLong(itemArr[3].split("_")[0]);
        bij_persoon=itemArr[3].split("_")[1];
    }
    public VerhoogBedrag(long bedrag, String bij_persoon, String adminnaam)
    {
        super(adminnaam);
        // The sign is dropped so the stored amount is a magnitude; the item kind says which way it
        // went.
        this.bedrag= Math.abs(bedrag);
        this.bij_persoon=bij_persoon;
    }
    @Override
    public boolean GaTerug(Logboek logboek, Context context)
    {
        if(!super.GaTerug(logboek, context))
        {
            return false;
        }
        ArrayList<DrinkCard> drinkCards = DrinkCard.GetListOfDrinkCards(context);
        for(DrinkCard dc:drinkCards)
        {
            if(dc.name.equals(bij_persoon))
            {
                // Only the first card with a matching name is handled; if DecreaseBudgetByLog
                // refuses, nothing is saved and false is returned.
                if(dc.DecreaseBudgetByLog(bedrag, logboek))
                {
                    //Nagaan totaalbedrag
                    Long totaalBedrag = Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds", context));
                    // Example: a total of 300 with bedrag 500 would leave -200, so the card's
                    // decrease is reversed and the undo fails instead.
                    if(totaalBedrag<bedrag)
                    {
                        dc.IncreaseBudgetByLog(bedrag, logboek); //(redo)
                        return false;
                    }
                    totaalBedrag -=bedrag;
                    // The total is saved before the card list, and both happen only on this
                    // success path.
                    GegevensBeheren.GegevensOpslaan(Long.toString(totaalBedrag), "totaal_bedrag_binnen_sinds", context);
                    DrinkCard.SafePersonList(drinkCards, context);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        // No card carries that name, so nothing changed.
        return false;
    }
    public String LogboekTextToShow(Context context)
    {
        return bij_persoon+": "+DrinkCard.BudgetToString(bedrag);
    }
    @Override
    public String ItemData()
    {
        return Long.toString(bedrag)+"_"+bij_persoon;
    }
    @Override
    public String AboutPersonName()
    {
        return bij_persoon;
    }

    @Override
    public String KindLong()
    {
        return "Verhoog bedrag";
    }

    @Override
    public String Soort() {
        return "VHB";
    }
}
