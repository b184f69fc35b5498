/*
 * Shows a read-only preview of a .dk backup opened from outside the app and lets the user restore
 * it after entering the password. onCreate turns the intent's Uri into a folder and a base name.
 * It then reads the whole stream, joining lines with "$$", and hands the split pieces to
 * BackupFile. If any step throws, file stays null and only an error text is shown. After a
 * successful parse, three panes are filled from the same BackupFile: a RecyclerView of drink
 * cards, a three-column table of drink options and a LogView of log items. SwitchList toggles
 * which pane is visible, and RecoverWithThisBackupFile relies on the file and folder_of_file set
 * in onCreate.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.File.FileView;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionOrderView;
import be.lorvato.kljm_kdrankkaarten.LogView.LogView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Om een preview te geven van een backupbestand wanneer dit geopend wordt vanuit de verkenner
 * + het terughalen daarvan
 */
public class FilePreview extends AppCompatActivity {

    /**
     * Stays null when the Uri is not a .dk file or when reading or parsing throws; every method
     * that reads it checks for null first.
     */
    public BackupFile file = null;
    /**
     * Directory part of the backup path, ending in a separator; onCreate may trim it to start at
     * the external storage root, and it is later passed to RecoverFromBackup as a File.
     */
    public String folder_of_file;  // in de saved data folder
    /**
     * Password field of the restore dialog; it is recreated each time the dialog opens and read in
     * the positive-button callback.
     */
    EditText kader_pas = null;

    /**
     * Returns {directory with trailing separator, name without ".dk"}, or null. A Uri whose path
     * already ends in ".dk" is split directly; otherwise the content resolver's DATA column must
     * give a path ending in ".dk". Example: "/storage/emulated/0/backup/x.dk" gives
     * {"/storage/emulated/0/backup/", "x"}. The final substring drops exactly three characters,
     * which is why both branches insist on the suffix.
     */
    static String[] getFilePathAndName(Context context, Uri uri) {
        if (uri == null)  return null;
        File uri_file = new File(uri.getPath());
        String file_name = uri_file.getName();
        String file_path;
        if (file_name.endsWith(".dk")) {
            // Cutting the name's length off the absolute path leaves the directory with its
            // separator still at the end.
            file_path = uri_file.getAbsolutePath().substring(0, uri_file.getAbsolutePath().length() - file_name.length());
        } else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);
                // A missing or empty result means the provider gives no row to map to a file, so
                // the Uri is rejected.
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                int data_column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // getColumnIndex returns -1 when the provider lacks the column, which is treated
                // like a missing path.
                String temp_path = data_column < 0 ? null : cursor.getString(data_column);
                if (temp_path != null && temp_path.endsWith(".dk")) {
                    file_name = new File(temp_path).getName();
                    file_path = temp_path.substring(0, temp_path.length() - file_name.length());
                } else return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return new String[] { file_path, file_name.substring(0, file_name.length()-3)};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);

        // getIntent().getData() is null when the activity starts without a Uri; getFilePathAndName
        // then returns null and only the error text is shown.
        String[] file_path_and_name = getFilePathAndName(this, getIntent().getData());
        if (file_path_and_name == null) {
            ((TextView)findViewById(R.id.top_text)).setText("Gegeven bestand is geen  drankkaartenbackup-bestand (.dk).");
        } else {
            setTitle(file_path_and_name[1]);
            //Verhinder screencaptures en screenrecordings om backups te beschermen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

            folder_of_file = file_path_and_name[0];
            String prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Example: with prefix "/storage/emulated/0" and folder "/x/storage/emulated/0/b/",
            // the split yields "/x", and replaceFirst removes it, leaving
            // "/storage/emulated/0/b/".
            if (folder_of_file.contains(prefix) && !folder_of_file.startsWith(prefix)) {
                String temp = folder_of_file.split(prefix)[0];
                folder_of_file = folder_of_file.replaceFirst(temp, "");
            }

            // try-with-resources closes the stream, and any exception from opening, reading or
            // building the BackupFile is swallowed, leaving file null.
            try (InputStream inputStream = getContentResolver().openInputStream(getIntent().getData())) {
                boolean is_first_line = true;
                // Lines are joined with "$$" and split on it again, so BackupFile gets one element
                // per line; a "$$" inside a line splits it further.
                StringBuffer result = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;
                    if (!is_first_line) {
                        result.append("$$");
                    } else {
                        is_first_line = false;
                    }
                    result.append(line);
                }
                file = new BackupFile(result.toString().split("\\$\\$"), this);
            } catch (Exception ignored) {}

            if (file == null) {
                ((TextView)findViewById(R.id.top_text)).setText("Gegeven bestand is geen geldig drankkaartenbackup-bestand.");
            } else {
                ((TextView)findViewById(R.id.top_text))
                        .setText("Toestel ID: " + file.device_id + "\nBackup genomen op: " + LongToDate(file.time_of_backup)
                                + "\nBedrag ontvangen: " + DrinkCard.BudgetToString(file.total_budget_gotten) + "; sinds: " + LongToDate(file.data_from)
                                + "\nPrijs/drankje: " + DrinkCard.BudgetToString(file.price_drink));
            }

            // Sets up the card list only when parsing succeeded; otherwise the RecyclerView keeps
            // no adapter.
            FillListWithDrinkCards();

            //tablelayout opbouwen
            TableLayout tableLayout = new TableLayout(this);
            // lus indexes drink_options and advances only when a cell receives an option, so each
            // row takes up to three options. Example: 7 options give rows of 3, 3 and 1, and the
            // last row is padded with two empty cells.
            int lus = 0;
            while (file != null && lus < file.drink_options.size()) {
                TableRow tableRow = new TableRow(this);
                // Every row except the first gets a 4 px grey divider row above it.
                if (lus != 0) {
                    TableRow horizontal_divider = new TableRow(this);
                    horizontal_divider.setBackgroundColor(0xffdde1e1);
                    View div = new View(this);
                    TableRow.LayoutParams x = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 4);
                    horizontal_divider.addView(div, x);
                    TableLayout.LayoutParams d = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT);
                    tableLayout.addView(horizontal_divider, d);
                }
                // Each row always has three cells with 4 px vertical dividers between them.
                for (int i = 0; i < 3; i++) {
                    if (i != 0) {
                        View vertical_divider = new View(this);
                        vertical_divider.setBackgroundColor(0xffdde1e1);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(4, TableRow.LayoutParams.MATCH_PARENT);
                        tableRow.addView(vertical_divider, layoutParams);
                    }
                    // An empty cell with width 0 and weight 1 keeps the columns equally wide when
                    // the options run out mid-row.
                    if (lus >= file.drink_options.size()) {
                        TextView textView = new TextView(this);
                        TableRow.LayoutParams param_text = new TableRow.LayoutParams(0, 0);
                        param_text.weight = 1;
                        tableRow.addView(textView, param_text);
                    } else {
                        DrinkOptionOrderView drinkOptionsView = new DrinkOptionOrderView(this, file.drink_options.get(lus), null);
                        TableRow.LayoutParams param = new TableRow.LayoutParams(0, 0);
                        param.weight = 1;
                        tableRow.addView(drinkOptionsView, param);
                        lus++;
                    }
                }
                tableLayout.addView(tableRow);
            }
            // The table is added even when file is null, in which case it stays empty.
            RelativeLayout.LayoutParams table_parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            ((ScrollView) findViewById(R.id.drink_options)).addView(tableLayout, table_parameters);

            // The log pane is filled only for a parsed file; otherwise the container stays empty.
            if (file != null) {
                LogView logboek_view = new LogView(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                ((RelativeLayout)findViewById(R.id.container)).addView(logboek_view, params);
                logboek_view.AddLogItems(file.logitems);
            }
        }
    }

    /**
     * Click handler for the three tab buttons, matched by identity against the views with those
     * ids. The chosen tab gets black text on light grey and the others white on dark grey. Only
     * drink_options and container are toggled; for option_dc both are hidden, leaving whatever
     * lies beneath them visible.
     */
    public void SwitchList(View button) {
        if (button == findViewById(R.id.option_dc)) {
            ((TextView)findViewById(R.id.option_dc)).setTextColor(Color.BLACK);
            findViewById(R.id.option_dc).setBackgroundColor(0xffeeeeee);
            ((TextView)findViewById(R.id.option_do)).setTextColor(Color.WHITE);
            findViewById(R.id.option_do).setBackgroundColor(0xff555555);
            ((TextView)findViewById(R.id.option_log)).setTextColor(Color.WHITE);
            findViewById(R.id.option_log).setBackgroundColor(0xff555555);
            findViewById(R.id.drink_options).setVisibility(View.INVISIBLE);
            findViewById(R.id.container).setVisibility(View.INVISIBLE);
        } else if (button == findViewById(R.id.option_do)) {
            ((TextView)findViewById(R.id.option_dc)).setTextColor(Color.WHITE);
            findViewById(R.id.option_dc).setBackgroundColor(0xff555555);
            ((TextView)findViewById(R.id.option_do)).setTextColor(Color.BLACK);
            findViewById(R.id.option_do).setBackgroundColor(0xffeeeeee);
            ((TextView)findViewById(R.id.option_log)).setTextColor(Color.WHITE);
            findViewById(R.id.option_log).setBackgroundColor(0xff555555);
            findViewById(R.id.drink_options).setVisibility(View.VISIBLE);
            findViewById(R.id.container).setVisibility(View.INVISIBLE);
        } else if (button == findViewById(R.id.option_log)) {
            ((TextView)findViewById(R.id.option_dc)).setTextColor(Color.WHITE);
            findViewById(R.id.option_dc).setBackgroundColor(0xff555555);
            ((TextView)findViewById(R.id.option_do)).setTextColor(Color.WHITE);
            findViewById(R.id.option_do).setBackgroundColor(0xff555555);
            ((TextView)findViewById(R.id.option_log)).setTextColor(Color.BLACK);
            findViewById(R.id.option_log).setBackgroundColor(0xffeeeeee);
            findViewById(R.id.drink_options).setVisibility(View.INVISIBLE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Herstelt de gegevens in het backup bestand waarvan een preview weergegeven wordt.
     * Vraagt om pas ervoor!
     */
    public void RecoverWithThisBackupFile(View button) {
        // With no parsed backup there is nothing to restore, so no dialog is shown.
        if (file == null) {
            return;
        }
        // A fresh field each call, so the callback always reads the field shown in the latest
        // dialog.
        kader_pas = new EditText(this);
        kader_pas.setHint("Pas ...");
        kader_pas.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        final FilePreview preview = this;
        new AlertDialog.Builder(this)
                .setTitle("Haal backup op")
                .setMessage("Al de lokale gegevens zullen worden verwijderd en veranderd naar de gegevens van dit backup bestand.")
                .setView(kader_pas)
                .setNegativeButton("Annuleer", (dialog, which) -> {})
                .setPositiveButton("Haal backup op", (dialog, which) -> {
                    // CheckPas returns "Self" when the entry equals the stored default password,
                    // otherwise null, and then the dialog closes without restoring.
                    String pas = Leiding.CheckPas(kader_pas.getText().toString(), preview);
                    if (pas == null) {
                        return;
                    }
                    // Restores into the folder the backup was read from, passing on the value
                    // returned by CheckPas.
                    BackupFile.RecoverFromBackup(file, new File(folder_of_file), pas, preview);
                })
                .show();
    }

    /**
     * The adapter reads file.drinkcards on every bind and count, so the list shows the
     * BackupFile's cards in their stored order.
     */
    private void FillListWithDrinkCards() {
        if (file == null)
            return;

        LinearLayoutManager verticalLinearLayoutManager = new LinearLayoutManager(this);
        verticalLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ((RecyclerView)findViewById(R.id.listitems)).setLayoutManager(verticalLinearLayoutManager);
        ((RecyclerView)findViewById(R.id.listitems)).setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass; each row is a
                // FileView priced with the backup's price per drink.
                RecyclerView.ViewHolder view_holder = new RecyclerView.ViewHolder(new FileView(FilePreview.this, file.price_drink)) {};
                return view_holder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // The cast holds because onCreateViewHolder only ever creates FileView rows.
                DrinkCardViewItem view_item = (DrinkCardViewItem)holder.itemView;
                view_item.UpdateForItem(file.drinkcards.get(position), position);
            }

            @Override
            public int getItemCount() {
                return file.drinkcards.size();
            }
        });
    }

    /**
     * Formats milliseconds in the default time zone as day/month/year hh:mm:ss, with the time
     * parts zero-padded and the date parts not. Time months start at 0, so month index 2 prints as
     * 3, and hour 9 prints as "09".
     */
    private String LongToDate(long time_in_long) {
        Time time = new Time();
        time.set(time_in_long);
        return Integer.toString(time.monthDay) + "/" + Integer.toString(time.month+1) + "/" + Integer.toString(time.year)
                + " " + ((time.hour < 10) ? "0"+Integer.toString(time.hour) : Integer.toString(time.hour)) + ":"
                + ((time.minute < 10) ? "0"+Integer.toString(time.minute) : Integer.toString(time.minute)) + ":"
                + ((time.second < 10) ? "0"+Integer.toString(time.second) : Integer.toString(time.second));
    }
}
