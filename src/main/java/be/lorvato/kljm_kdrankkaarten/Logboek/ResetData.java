/*
 * Records a reset of the running total. It keeps the earlier total and the earlier reset time so
 * that a rollback can write them back to "totaal_bedrag_binnen_sinds" and "data_sinds", but only
 * if nothing has come in since the reset.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;
import android.text.format.Time;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

public class ResetData extends LogboekItem
{
    public long vorig_totaal_bedrag;
    public long vorig_reset_tijdstip;

    public ResetData(String[] item_delen)
    {
        super(item_delen);
        // Stored as reset time then total, so "1000_2500" gives vorig_reset_tijdstip 1000 and
        // vorig_totaal_bedrag 2500. The constructor below takes the two values in the opposite
        // order.
        vorig_reset_tijdstip = Long.parseLong(item_delen[3].split("_")[0]);
        vorig_totaal_bedrag = Long.parseLong(item_delen[3].split("_")[1]);
    }

    public ResetData(long vorig_totaal_bedrag,long vorig_reset_tijdstip,String naam)
    {
        super(naam);
        this.vorig_reset_tijdstip = vorig_reset_tijdstip;
        this.vorig_totaal_bedrag = vorig_totaal_bedrag;
    }

    @Override
    public String KindLong()
    {
        return "Reset data";
    }

    @Override
    public String Soort() {
        return "RD";
    }

    @Override
    public String LogboekTextToShow(Context context) {
        return "van " + Datum(vorig_reset_tijdstip) + ": " + DrinkCard.BudgetToString(vorig_totaal_bedrag);
    }

    @Override
    public String ItemData() {
        return Long.toString(vorig_reset_tijdstip) + "_" + Long.toString(vorig_totaal_bedrag);
    }

    /**
     * Date only, without the time, in the same day/month/year form as LogboekItem.Datum.
     */
    private String Datum(long gewenste_tijd)
    {
        Time time = new Time();
        time.set(gewenste_tijd);

        String dag = Integer.toString(time.monthDay);
        String maand =  Integer.toString(time.month+1);
        String jaar = Integer.toString(time.year);
        return dag + "/" + maand + "/" + jaar;
    }

    @Override
    public boolean GaTerug(Logboek logboek,Context context)
    {
        if(!super.GaTerug(logboek,context)) return false;

        // The undo is refused once money has come in since the reset, that is, when the stored
        // total is not 0.
        Long totaal_bedrag_binnen =  Long.parseLong(GegevensBeheren.GegevensHalen("totaal_bedrag_binnen_sinds",context));
        if(totaal_bedrag_binnen != 0) return false;

        // Only undo when the reset happened within a second of this item
        Long data_sinds =  Long.parseLong(GegevensBeheren.GegevensHalen("data_sinds",context));
        // With tijd 5000, any data_sinds from 4000 to 6000 is accepted.
        if((data_sinds - tijd) <= 1000 && (tijd - data_sinds) <= 1000)
        {
            // Both stores are written back together so the restored total again matches its start
            // time.
            GegevensBeheren.GegevensOpslaan(Long.toString(vorig_totaal_bedrag),"totaal_bedrag_binnen_sinds",context);
            GegevensBeheren.GegevensOpslaan(Long.toString(vorig_reset_tijdstip),"data_sinds",context);
            return true;
        }
        else
        {
            return false;
        }
    }

}
