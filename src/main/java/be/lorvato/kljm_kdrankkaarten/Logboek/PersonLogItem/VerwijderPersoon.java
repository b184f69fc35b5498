/*
 * Records that a person was removed, and undoes that by recreating a card with their name. GaTerug
 * runs the inherited check, refuses when a card with that name already exists, and otherwise
 * appends a card built from the name and "0" and saves the list. The whole item data is the name.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import java.util.ArrayList;

public class VerwijderPersoon extends PersonLogItem{
    public String verwijder_naam;

    public VerwijderPersoon(String[] itemArr)
    {
        super(itemArr);
        verwijder_naam=itemArr[3];
    }
    public VerwijderPersoon(String verwijder_naam, String adminnaam)
    {
        super(adminnaam);
        this.verwijder_naam=verwijder_naam;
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
            // Restoring must not create a second card with the same name, so any existing match
            // stops the undo.
            if(dc.name.equals(verwijder_naam))
            {
                return false;
            }
        }
        // The entry stores only the name, so the card is rebuilt from the array {name, "0"} and no
        // earlier balance is carried over.
        drinkCards.add(new DrinkCard(new String[]{verwijder_naam,"0"}, context));
        DrinkCard.SafePersonList(drinkCards, context);
        return true;
    }
    public String LogboekTextToShow(Context context)
    {
        return "'"+verwijder_naam+"'";
    }
    @Override
    public String ItemData()
    {
        return verwijder_naam;
    }
    @Override
    public String AboutPersonName()
    {
        return verwijder_naam;
    }

    @Override
    public String KindLong()
    {
        return "Verwijder persoon";
    }

    @Override
    public String Soort() {
        return "VP";
    }
}
