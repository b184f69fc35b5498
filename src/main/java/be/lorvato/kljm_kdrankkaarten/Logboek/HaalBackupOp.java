/*
 * Marks that a backup was fetched; it carries no data, so "_" is written as a placeholder in the
 * fourth field.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

public class HaalBackupOp extends LogboekItem
{
    public HaalBackupOp(String[] item_delen) {
        super(item_delen);
    }
    public HaalBackupOp(String naam) {
        super(naam);
    }


    @Override
    public String KindLong() {
        return "Haal backup op";
    }

    @Override
    public String Soort() {
        return "HBO";
    }

    @Override
    public String ItemData() {
        return "_";
    }

    @Override
    public boolean GaTerug(Logboek logboek,Context context) {
        return true;
    }

}
