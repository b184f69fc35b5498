/*
 * Records automatic log photos being switched on or off as "t" or "f", and on rollback writes the
 * earlier value back to the "make_photos" setting.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

public class MakePhotos extends LogboekItem
{
    public boolean make_photos_new;

    public MakePhotos(String[] item_delen)
    {
        super(item_delen);
        make_photos_new = item_delen[3].equals("t");
    }

    public MakePhotos(boolean make_photos_new, String naam)
    {
        super(naam);
        this.make_photos_new = make_photos_new;
    }

    @Override
    public String KindLong()
    {
        return "Maak foto's";
    }

    @Override
    public String Soort() {
        return "MP";
    }

    @Override
    public String LogboekTextToShow(Context context) {
        return "van : " + (make_photos_new ? "niet" : "wel") + " naar " + (make_photos_new ? "wel" : "niet");
    }

    @Override
    public String ItemData() {
        return (make_photos_new ? "t" : "f");
    }

    @Override
    public boolean GaTerug(Logboek logboek, Context context)
    {
        // Restores the earlier setting: if photos were turned on, "" turns them off, because
        // VoegNiewItemToe only treats "t" as on. The base check is skipped, so the setting is
        // written whenever this is called.
        String text_to_put = make_photos_new ? "" : "t";
        GegevensBeheren.GegevensOpslaan(text_to_put,"make_photos",context);
        return true;
    }

    @Override
    public boolean ShouldAlwaysMakeAPictureForThisOne()
    {
        return true;
    }

}
