/*
 * Base of every log entry: it holds the time and the user name, writes itself as
 * "tijd|Soort|naam|ItemData" and parses fields 0 and 2 back. Subclasses supply the kind code,
 * their own data in field 3, display texts and their undo step. The base GaTerug lets an undo act
 * only while a rollback is running.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;
import android.text.format.Time;

abstract public class LogboekItem
{
    public boolean is_made_unchanged = false;
    public String naam;
    public long tijd;

    public LogboekItem(String naam)
    {
        // New items get the current time, which also names their photo and orders them for
        // rollback and pruning.
        tijd = System.currentTimeMillis();
        this.naam = naam;
    }

    public LogboekItem(String[] item_delen)
    {
        // Field 0 must be a number; subclasses parse field 3 after this.
        tijd = Long.parseLong(item_delen[0]);
        naam = item_delen[2];
    }

    public String Soort()
    {
        return "LI";
    }

    public String KindLong()
    {
        return "Logboek Item";
    }

    public String ItemData()
    {
        return "";
    }

    /**
     * Subclasses that change data call this first, so their undo only runs inside
     * GaTerugNaarTijdstip.
     */
    public boolean GaTerug(Logboek logboek,Context context)
    {
        if(logboek == null) return false;
        if(!logboek.IsAanHetTerugGaan()) return false;
        return true;
    }

    public String toString()
    {
        return Long.toString(tijd) + "|" + Soort() + "|" + naam + "|" + ItemData();
    }
    public boolean IsAboutAPerson()
    {
        return false;
    }

    /**
     * Day and month are not padded, and the month is shifted by one because Time counts months
     * from 0. With met_tijd, a line break follows and hour, minute and second are padded to two
     * digits, so 9 gives "09".
     */
    static public String Datum(Long ms,boolean met_tijd)
    {
        Time time = new Time();
        time.set(ms);

        String dag = Integer.toString(time.monthDay);
        String maand = Integer.toString(time.month+1);
        String jaar = Integer.toString(time.year);
        if(!met_tijd) return dag + "/" + maand + "/" + jaar;
        else
        {
            String uur = time.hour < 10 ? "0" + Integer.toString(time.hour) : Integer.toString(time.hour);
            String minuut = time.minute < 10 ? "0" + Integer.toString(time.minute) : Integer.toString(time.minute);
            String secunde = time.second < 10 ? "0" + Integer.toString(time.second) : Integer.toString(time.second);

            return dag + "/" + maand + "/" + jaar + "\n" + uur + ":" + minuut + ":" + secunde;
        }
    }

    public String DatumFromItem(boolean met_tijd)
    {
        return Datum(tijd,met_tijd);
    }

    public String LogboekTextToShow(Context context)
    {
        return "";
    }

    public String LogboekExtraTextToShow(Context context)
    {
        return "";
    }

    /**
     * When true, VoegNiewItemToe takes a photo even if photos are switched off.
     */
    public boolean ShouldAlwaysMakeAPictureForThisOne()
    {
        return false;
    }
}
