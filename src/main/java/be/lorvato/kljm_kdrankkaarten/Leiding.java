package be.lorvato.kljm_kdrankkaarten;

import android.content.Context;

/**
 * Klasse om de pas van de leiding te beheren
 */
public class Leiding {

    /**
     * Gebruikt standaard in deze app
     * @return "Self" als de pas correct is; null als dit niet zo is
     */
    public static String CheckPas(String pas_ingevuld, Context context) {
        String opgeslagen_pas = GegevensBeheren.GegevensHalen("default_pas", context);
        if (opgeslagen_pas.equals(pas_ingevuld)) {
            return "Self";
        } else {
            return null;
        }
    }

    public static boolean SetDefaultPas(String ipv_pas, Context context) {
        String opgeslagen_pas = GegevensBeheren.GegevensHalen("default_pas", context);
        if (!opgeslagen_pas.isEmpty()) {
            return false;
        } else {
            if (ipv_pas.isEmpty()) return false;
            GegevensBeheren.GegevensOpslaan(ipv_pas, "default_pas", context);
            return true;
        }
    }

    public static boolean ChangeDefaultPas(String nieuwe_pas, String oude_pas, Context context) {
        String opgeslagen_pas = GegevensBeheren.GegevensHalen("default_pas", context);
        if (!opgeslagen_pas.equals(oude_pas)) {
            return false;
        } else {
            if (nieuwe_pas.isEmpty()) return false;
            GegevensBeheren.GegevensOpslaan(nieuwe_pas, "default_pas", context);
            return true;
        }
    }

}
