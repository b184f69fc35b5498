package be.lorvato.kljm_kdrankkaarten;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Een klasse om algemene data bij te houden
 */
public class GegevensBeheren {

    public static void GegevensOpslaan(String gegevens, String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("algemene_gegevens",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, gegevens);
        editor.commit();
    }

    /**
     * @return String: lege string als nog geen gegevens zijn opgeslagen
     */
    public static String GegevensHalen(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("algemene_gegevens",
                Context.MODE_PRIVATE);
        String gegevens = pref.getString(key, "");
        if (gegevens.equals("")) {
            return "";
        }
        return gegevens;
    }

}
