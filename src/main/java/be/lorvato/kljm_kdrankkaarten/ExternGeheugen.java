package be.lorvato.kljm_kdrankkaarten;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Kan die bestanden vinden en maken.
 */
public class ExternGeheugen {

    /**
     * "ID" is replaced by the web app ID, so "abc" gives "Drankaarten_data_abc.dk". That name
     * matches the "Drankaarten_data_" prefix searched for below.
     */
    public static final String
            FILE_NAME = "Drankaarten_data_ID.dk";



    /**
     * Only MEDIA_MOUNTED counts, so a volume mounted read-only gives false.
     */
    public static boolean KanSchrijvenNaarExternGeheugen(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static List<String> ExternalPath(){

        List<String> paths = new ArrayList<>();

        // Search seperate storage units
        File[] files = new File("/storage/").listFiles();
        // A removable volume under /storage has a 9-character name with '-' at index 4, such as
        // "1DEF-1CAF". Other entries are skipped.
        if (files != null)
            for (File file : files) {
                // Een extern geheugen heeft een naam zoals 1DEF-1CAF
                if (file.getPath().replace("/storage/", "").length() == 9 &&
                        file.getPath().replace("/storage/", "").charAt(4) == '-')
                    paths.add(file.getPath());
            }

        // Zoek naar usb-opslag
        File[] mounted_files = new File("/mnt/").listFiles();
        if (mounted_files != null)
            for (File file: mounted_files){
                String file_name = file.getPath().replace("/mnt/", "").toLowerCase();
                // Any /mnt entry whose name contains "usbhost", in any case, counts as USB
                // storage.
                if (file_name.contains("usbhost"))
                    paths.add(file.getPath());

            }

        return paths;
    }



    // Get all the paths to all the old backup files
    public static List<String> AllPathsToTheBackupFiles(){
        List<String> paths_of_all_files = new ArrayList<>();

        // Only the top level of each removable or USB volume is searched. The primary external
        // storage below is searched through all subfolders.
        for (String path : ExternalPath()){

            File[] files = new File(path).listFiles();
            if (files != null)
                for (File file : files)
                    // If the name is what I'm looking for
                    if (file.getName().contains("Drankaarten_data_"))
                        paths_of_all_files.add(file.getAbsolutePath());
        }

        // Zoek ook in de standaard externe opslag
        AddExternalPathsToTheBackupFiles(paths_of_all_files, Environment.getExternalStorageDirectory());


        return paths_of_all_files;
    }

    // Voeg de paden toe die lopen naar externe opslag
    private static void AddExternalPathsToTheBackupFiles(List<String> paths_of_all_files, File folder){

        // Als er files in die folder liggen
        File[] files_in_folder = folder.listFiles();
        if (files_in_folder != null)
            for (File file : files_in_folder)
                // Zoek recursief in submappen, voeg bestanden met de juiste naam toe
                if (file.isDirectory())
                    AddExternalPathsToTheBackupFiles(paths_of_all_files, file);
                else if (file.getName().contains("Drankaarten_data_"))
                    paths_of_all_files.add(file.getAbsolutePath());
    }





    // Call this function to write the content of the string to the persons backup file
    public static boolean SchrijfDrankkaartenBestand(String content, String webAppID){

        // Get the path
        File path = Environment.getExternalStorageDirectory();
        if (path == null)
            return false;

        // Get the file
        File file = new File(path.getPath() + "/" + FILE_NAME.replace("ID", webAppID));

        // Write the file
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(file))) {
            // FileOutputStream overwrites an existing file with the same name. Any exception is
            // reported as false.
            // Write; the writer is closed when the block ends, also after an exception
            outputStreamWriter.write(content);
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }


}
