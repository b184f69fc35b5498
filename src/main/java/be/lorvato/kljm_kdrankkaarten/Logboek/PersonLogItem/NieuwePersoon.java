/*
 * Records that a person was added, and undoes that by removing their card again. GaTerug first
 * defers to the inherited check, then finds the card whose name equals nieuwe_naam and removes it
 * only when its budget is zero, saving the list afterwards. ItemData stores only the name, and the
 * array constructor reads it back from element 3.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import java.util.ArrayList;

public class NieuwePersoon extends PersonLogItem {
    public String nieuwe_naam;

    public NieuwePersoon(String[] itemArr)
    {
        super(itemArr);
        nieuwe_naam=itemArr[3];
    }
    public NieuwePersoon(String nieuwe_naam, String adminnaam)
    {
        super(adminnaam);
        this.nieuwe_naam=nieuwe_naam;
    }
    @Override
    public boolean GaTerug(Logboek logboek, Context context)
    {
        // Undo goes on only when the inherited GaTerug accepts; a refusal there returns false
        // before any card list is loaded.
        if(!super.GaTerug(logboek, context))
        {
            return false;
        }
        ArrayList<DrinkCard> drinkCards = DrinkCard.GetListOfDrinkCards(context);
        DrinkCard nieuwePersoon = null;
        // The first card with an exactly equal name wins; with duplicate names, the later ones are
        // left untouched.
        for(DrinkCard dc:drinkCards)
        {
            if(nieuwe_naam.equals(dc.name))
            {
                nieuwePersoon=dc;
                break;
            }
        }
        if(nieuwePersoon==null)
        {
            return false;
        }
        // A card holding any money, positive or negative, is kept, so this undo never throws a
        // balance away; e.g. a card at budget 250 makes it return false.
        if(nieuwePersoon.budget!=0)
        {
            return false;
        }
        drinkCards.remove(nieuwePersoon);
        // Persist the shortened list; without this the removal would exist only in the local copy.
        DrinkCard.SafePersonList(drinkCards, context);
        return true;
    }
    public String LogboekTextToShow(Context context)
    {
        return "'"+nieuwe_naam+"'";
    }
    @Override
    public String ItemData()
    {
        return nieuwe_naam;
    }
    @Override
    public String AboutPersonName()
    {
        return nieuwe_naam;
    }

    @Override
    public String KindLong()
    {
        return "Nieuwe persoon";
    }

    @Override
    public String Soort() {
        return "NP";
    }
}
