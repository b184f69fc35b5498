/*
 * Records a rename from vorige_naam to nieuwe_naam and undoes it. ItemData joins both names with
 * an underscore, and the array constructor splits element 3 on that underscore to restore them.
 * GaTerug runs the inherited check, finds the card that now carries the new name, hands it the old
 * name through ChangeNameByLog and then saves the whole list.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import java.util.ArrayList;

public class VeranderNaam extends PersonLogItem {
    public String vorige_naam;
    public String nieuwe_naam;

    public VeranderNaam(String[] itemArr)
    {
        super(itemArr);
        // Example: stored data "Jan_Piet" gives vorige_naam "Jan" and nieuwe_naam "Piet"; only the
        // first two pieces are read.
        vorige_naam=itemArr[3].split("_")[0];
        nieuwe_naam=itemArr[3].split("_")[1];
    }
    public VeranderNaam(String vorige_naam, String nieuwe_naam, String adminnaam)
    {
        super(adminnaam);
        this.vorige_naam=vorige_naam;
        this.nieuwe_naam=nieuwe_naam;
    }
    @Override
    public boolean GaTerug(Logboek logboek, Context context)
    {
        if(!super.GaTerug(logboek, context))
        {
            return false;
        }
        ArrayList<DrinkCard> drinkCards = DrinkCard.GetListOfDrinkCards(context);
        DrinkCard dcn = null;
        for(DrinkCard dc:drinkCards)
        {
            // The search uses the new name because that is what the card carries after the rename;
            // no match means the undo fails and nothing is saved.
            if(nieuwe_naam.equals(dc.name))
            {
                dcn=dc;
                break;
            }
        }
        if(dcn==null)
        {
            return false;
        }
        dcn.ChangeNameByLog(vorige_naam, logboek);
        // The list is saved after the rename so that the change made on dcn, which is an element
        // of drinkCards, reaches storage.
        DrinkCard.SafePersonList(drinkCards, context);
        return true;
    }
    public String LogboekTextToShow(Context context)
    {
        return "van '"+vorige_naam+"' naar '"+nieuwe_naam+"'";
    }
    @Override
    public String ItemData()
    {
        return vorige_naam+"_"+nieuwe_naam;
    }
    @Override
    public String AboutPersonName()
    {
        return nieuwe_naam;
    }

    @Override
    public String KindLong()
    {
        return "Verander naam";
    }

    @Override
    public String Soort() {
        return "VN";
    }
}
