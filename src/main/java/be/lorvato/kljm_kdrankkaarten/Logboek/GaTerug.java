/*
 * Marks a completed rollback, storing the target time in milliseconds that GaTerugNaarTijdstip
 * went back to, shown as a date with time.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

public class GaTerug extends LogboekItem
{
    public long teruggegaan_tot;

    public GaTerug(String[] item_delen)
    {
        super(item_delen);
        teruggegaan_tot = Long.parseLong(item_delen[3]);
    }

    public GaTerug(long teruggegaan_tot,String naam)
    {
        super(naam);
        this.teruggegaan_tot = teruggegaan_tot;
    }

    @Override
    public String KindLong() {
        return "Ga terug";
    }

    @Override
    public String Soort() {
        return "GT";
    }

    @Override
    public String LogboekTextToShow(Context context) {
        return "teruggegaan tot " + Datum(teruggegaan_tot,true);
    }

    @Override
    public String ItemData() {
        return Long.toString(teruggegaan_tot);
    }

    @Override
    public boolean GaTerug(Logboek logboek,Context context) {
        return false;
    }

}
