/*
 * Records a drink price change as old and new amounts joined by "_" in the fourth field; rolling
 * back puts the old amount back through DrinkCard.ChangePriceForDrink.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;

public class KostVeranderd extends LogboekItem
{
    public long vorig_bedrag;
    public long nieuw_bedrag;

    public KostVeranderd(String[] item_delen)
    {
        super(item_delen);
        // Field order is old then new, matching ItemData; "150_200" gives vorig_bedrag 150 and
        // nieuw_bedrag 200.
        vorig_bedrag = Long.parseLong(item_delen[3].split("_")[0]);
        nieuw_bedrag = Long.parseLong(item_delen[3].split("_")[1]);
    }

    public KostVeranderd(long vorig_bedrag,long nieuw_bedrag,String naam)
    {
        super(naam);
        this.vorig_bedrag = vorig_bedrag;
        this.nieuw_bedrag = nieuw_bedrag;
    }

    @Override
    public String KindLong()
    {
        return "Kost veranderd";
    }

    @Override
    public String Soort() {
        return "KV";
    }

    @Override
    public String LogboekTextToShow(Context context) {
        return "oud bedrag: " + DrinkCard.BudgetToString(vorig_bedrag) + ", nieuw bedrag: " + DrinkCard.BudgetToString(nieuw_bedrag);
    }

    @Override
    public String ItemData() {
        return Long.toString(vorig_bedrag) + "_" + Long.toString(nieuw_bedrag);
    }

    @Override
    public boolean GaTerug(Logboek logboek,Context context) {
        // The base check fails outside a rollback, so the price only changes while
        // GaTerugNaarTijdstip runs. If ChangePriceForDrink reports no change, the false result
        // aborts the whole rollback.
        if(!super.GaTerug(logboek,context)) return false;

        boolean is_changed = DrinkCard.ChangePriceForDrink(vorig_bedrag,context);
        return is_changed;
    }
}
