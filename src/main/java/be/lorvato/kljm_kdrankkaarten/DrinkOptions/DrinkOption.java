/*
 * An immutable drink choice (id, name, price and active flag), with static helpers that load and
 * save the option list and per-option consumption counts as records separated by '#', each with
 * fields joined by '_'. AllDrinkOptions picks its source: the file of a FilePreview context, the
 * connected server's backup when a manager exists and AppShouldSafeData() is false, or otherwise
 * key "drink_options_list". toString produces the record that SaveDrinkOptionsList joins and
 * AllDrinkOptions splits again.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.FilePreview;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrinkOption {
    public final long id, price;
    public final String name;
    public final boolean is_active;
    /**
     * Neither '_' nor '#' is allowed, so a filtered name can never break the record format.
     */
    public static String ALLOWED_NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-.!?: ";
    static String PHOTOS_FOLDER = "drink_option_photos";

    public static String PhotosDirectory(Context context){
        return context.getFilesDir().getPath() + "/" + PHOTOS_FOLDER;
    }

    /**
     * Characters outside ALLOWED_NAME_CHARS are dropped, so "Cola_Zero!" becomes "ColaZero!", and
     * a name left empty becomes "Consumptie".
     */
    public DrinkOption(long id, String name_, long price, boolean is_active){
        this.id = id;
        String name = "";
        for(int i = 0; i < name_.length(); i++){
            char c = name_.charAt(i);
            if(ALLOWED_NAME_CHARS.indexOf(c) != -1) name += c;
        }
        this.name = name.isEmpty() ? "Consumptie" : name;
        this.price = price;
        this.is_active = is_active;
    }

    /**
     * Takes the split fields as they are, with no name filtering; a record with only three fields
     * counts as active.
     */
    public DrinkOption(String[] split){
        id = Long.parseLong(split[0]);
        name = split[1];
        price = Long.parseLong(split[2]);
        is_active = split.length > 3 ? split[3].equals("1") : true;
    }

    public static List<DrinkOption> AllDrinkOptions(Context context) {
        if(context instanceof FilePreview)
            return ((FilePreview)context).file.drink_options;
        BluetoothManager b = Drankkaarten.bluetooth_manager;
        if (b!= null && !b.AppShouldSafeData())
            return b.connected_server.backup.drink_options;
        List<DrinkOption> options = new ArrayList<>();

        String e = GegevensBeheren.GegevensHalen("drink_options_list", context);
        if(e.isEmpty()) return options;
        for(String k: e.split("#")) {
            String[] split = k.split("_");
            // Goes through the filtering constructor; records with only three fields count as
            // active.
            options.add(new DrinkOption(Long.parseLong(split[0]), split[1], Long.parseLong(split[2]), split.length > 3 ? split[3].equals("1") : true));
        }
        return options;
    }

    /**
     * Returns null when there are no options or none is active; on equal prices the earlier option
     * is kept.
     */
    public static DrinkOption CheapestActiveOption(Context context){
        List<DrinkOption> drink_options = AllDrinkOptions(context);
        if(drink_options.size() == 0) return null;
        DrinkOption cheapest = null;
        for(DrinkOption option: drink_options)
            if(option.is_active && (cheapest == null || option.price < cheapest.price))
                cheapest = option;
        return cheapest;
    }

    public static void SaveDrinkOptionsList(List<DrinkOption> list, Context context){
        String options_list = "";
        boolean first = true;
        for(DrinkOption option: list){
            if(first)
                first = false;
            else
                options_list += "#";
            options_list += option.toString();
        }
        GegevensBeheren.GegevensOpslaan(options_list, "drink_options_list", context);
    }

    /**
     * Parses "id_count" records into a map, and returns an empty map when nothing is stored.
     */
    public static Map<Long, Long> ConsumedNumberOfDrinksSinceReset(Context context){
        Map<Long, Long> map = new HashMap<>();
        String s = GegevensBeheren.GegevensHalen("drink_options_consumed", context);
        if(s.isEmpty()) return map;
        for(String s2: s.split("#")){
            String[] s3 = s2.split("_");
            map.put(Long.parseLong(s3[0]), Long.parseLong(s3[1]));
        }
        return map;
    }

    public static void SaveConsumedNumberOfDrinks(Map<Long, Long> map, Context context){
        String s = "";
        boolean first = true;
        for(Long id: map.keySet()){
            if(first) first = false;
            else s+= "#";
            s += id + "_" + map.get(id);
        }
        GegevensBeheren.GegevensOpslaan(s,"drink_options_consumed",context);
    }

    /**
     * Adds the new counts to the stored ones: stored {5:2} plus chosen {5:3, 7:1} gives {5:5,
     * 7:1}. The key 0 from DrinksChosen in quantity mode is counted like any other id.
     */
    public static void StoreNewConsumptionsMade(Map<Long,Long> chosen_drinks, Context context){
        Map<Long, Long> map = ConsumedNumberOfDrinksSinceReset(context);
        for(Long id: chosen_drinks.keySet())
            map.put(id, (map.containsKey(id) ? map.get(id) : 0) + chosen_drinks.get(id));
        SaveConsumedNumberOfDrinks(map, context);
    }

    /**
     * Deletes each file in the photos directory whose name before the first dot matches no option
     * id, so "12.jpg" stays only while option 12 exists.
     */
    public static void RemoveOldPhotos(Context context){
        List<DrinkOption> options = AllDrinkOptions(context);
        File dir = new File(PhotosDirectory(context));
        if(!dir.exists()) return;
        for(File f: dir.listFiles()){
            boolean keep = false;
            String name = f.getName().split("\\.")[0];
            for(DrinkOption option: options){
                if(Long.toString(option.id).equals(name)) {
                    keep = true;
                    break;
                }
            }
            if(!keep){
                f.delete();
            }
        }
    }

    @Override
    public String toString() {
        // The record format is id_name_price_active, with active written as 1 or 0.
        return Long.toString(id) + "_" + name + "_" + price + "_" + (is_active ? "1" : "0");
    }
}
