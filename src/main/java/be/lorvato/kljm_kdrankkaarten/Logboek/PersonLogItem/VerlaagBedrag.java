/*
 * Records money spent from a person's card together with the drinks bought, and undoes it. drinks
 * maps a drink option id, with 0 for other, to a count; ItemData serialises it with
 * DrinksToLogString and the array constructor restores it with DrinksFromItem. GaTerug gives the
 * amount back to the matching card and subtracts each drink count from the consumed totals that
 * DrinkOption returns. It saves cards and totals together only when every drink can be subtracted.
 * LogboekExtraTextToShow lists the drinks by name, and HasDrinkOption tells callers whether an
 * entry involves a given option.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.DrinkOptionItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerlaagBedrag extends PersonLogItem implements DrinkOptionItem{
    public long bedrag;
    public String bij_persoon;
    Map<Long, Long> drinks; //id(drink optie of 0=overig), aantal

    public VerlaagBedrag(String[] itemArr)
    {
        super(itemArr);
        String[] dataArr = itemArr[3].split("_");
        bedrag=Long.parseLong(dataArr[0]);
        bij_persoon=dataArr[1];
        // With only two fields, e.g. "300_Jan", the entry is read as a single uncategorised drink.
        if(dataArr.length==3) //drankjes aanwezig in de data
        {
            drinks = DrinksFromItem(dataArr[2]);
        }
        else
        {
            drinks = new HashMap<>();
            drinks.put(0L, 1L); //overig, 1 drankje
        }
    }
    public VerlaagBedrag(long bedrag, String bij_persoon, Map<Long, Long> drinks, String adminnaam)
    {
        super(adminnaam);
        // Only the amount is made non-negative; the drinks map is kept by reference as passed in.
        this.bedrag= Math.abs(bedrag);
        this.bij_persoon=bij_persoon;
        this.drinks=drinks;
    }
    //reverse DrinksToLogString
    private Map<Long, Long> DrinksFromItem(String dataItem)
    {
        Map<Long, Long> map = new HashMap<>();
        // The format is "idncount" pairs joined by "d": e.g. "3n2d0n1" splits into "3n2" and
        // "0n1", giving {3→2, 0→1}. A repeated id keeps its last count.
        String[] drinksToParse = dataItem.split("d");
        for (String drinksToPars:drinksToParse)
        {
            String[] unitsToParse = drinksToPars.split("n");
            map.put(Long.parseLong(unitsToParse[0]), Long.parseLong(unitsToParse[1]));
        }
        return map;
    }
    private String DrinksToLogString()
    {
        StringBuilder s = new StringBuilder();
        boolean first=true;
        // Pairs come out in the HashMap's iteration order, which is unsorted, but DrinksFromItem
        // rebuilds the same map from any order.
        for (long id:drinks.keySet())
        {
            if(first) {first=false;}
            else {s.append("d");}
            s.append(id+"n"+drinks.get(id));
        }
        return s.toString();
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
                // Only the first card with that name is used; if the budget increase is refused,
                // nothing is saved.
                if(dc.IncreaseBudgetByLog(bedrag, logboek))
                {
                    //Nagaan drinks
                    Map<Long, Long> drinksConsumed = DrinkOption.ConsumedNumberOfDrinksSinceReset(context);
                    // Each logged drink must appear in the consumed totals with at least its
                    // count; e.g. 5 consumed of id 3 and 2 logged leaves 3, while 6 logged returns
                    // false with nothing saved.
                    for(long dId:drinks.keySet())
                    {
                        if(!drinksConsumed.containsKey(dId))
                        {
                            return false;
                        }
                        if(drinksConsumed.get(dId)<drinks.get(dId)) //onvoldoende
                        {
                            return false;
                        }
                        drinksConsumed.put(dId, drinksConsumed.get(dId)-drinks.get(dId));
                    }
                    // Both stores are written only after every drink has passed, so a partial
                    // subtraction never reaches storage.
                    DrinkCard.SafePersonList(drinkCards, context);
                    DrinkOption.SaveConsumedNumberOfDrinks(drinksConsumed, context);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }
    public String LogboekTextToShow(Context context)
    {
        String s = bij_persoon+": "+DrinkCard.BudgetToString(bedrag);
        return s;
    }

    @Override
    public String LogboekExtraTextToShow(Context context)
    {
        StringBuilder s = new StringBuilder();
        List<DrinkOption> drinkOptions = DrinkOption.AllDrinkOptions(context);
        // Each drink becomes an indented line with the count and then the name; id 0 shows as
        // "overig", and an id with no matching option shows as unknown with its id.
        for(long id:drinks.keySet())
        {
            DrinkOption dr = null;
            for(DrinkOption d:drinkOptions)
            {
                if(d.id==id)
                {
                    dr=d;
                    break;
                }
            }
            s.append("\n     "+drinks.get(id)+" "+
                    (id==0?" overig":(dr==null?" ONBEKEND (id: "+id+")":" "+dr.name+" (id: "+id+")")));
        }
        return s.toString();
    }

    @Override
    public String ItemData()
    {
        // Example: bedrag 300, "Jan" and {3→2} give "300_Jan_3n2", which the array constructor
        // reads back as three fields.
        return Long.toString(bedrag)+"_"+bij_persoon+"_"+DrinksToLogString();
    }
    @Override
    public String AboutPersonName()
    {
        return bij_persoon;
    }
    @Override
    public boolean HasDrinkOption(long id)
    {
        // A linear scan over the keys, equivalent to checking whether the map contains id.
        for(long d:drinks.keySet())
        {
            if(d==id)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String KindLong()
    {
        return "Verlaag bedrag";
    }

    @Override
    public String Soort() {
        return "VLB";
    }
}
