/*
 * Shows the stored drink options as a grid that can be edited, reordered by dragging and extended,
 * and saves every change. MakeList rebuilds the grid from storage. Each option cell gets a drag
 * listener from AddDragListener, which rearranges the views while the user drags. A listener on
 * the top view then reads the final order when the drag ends, saves it and logs it. Adding or
 * removing an option needs a pas accepted by Leiding.CheckPas. Each accepted change is logged,
 * saved and then redrawn through MakeList.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOptionsEdit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.CustomActivity.CustomActivity;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Leiding;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.AddNewDrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.ChangeDrinkOptionPosition;
import be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions.DeleteDrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DrinkOptionsEdit extends CustomActivity {
    /**
     * Holds the options in display order. MakeList replaces it with the stored list, and a
     * finished drag replaces it with the order read from the grid.
     */
    private List<DrinkOption> drink_options;
    private RelativeLayout new_option_cell;
    /**
     * Rows sit at even child indices with black rule rows between them. Inside a row the cells sit
     * at even child indices with 4px split views between them, so all grid walks step by 2.
     */
    private TableLayout all_options_table;

    /**
     * Receives the decoded bitmap in onActivityResult, where it is used without a null check. It
     * must be set before the image picker returns.
     */
    public DrinkOptionEditView view_to_send_picture = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drink_options_edit);

        //Create the new option cell
        new_option_cell = new RelativeLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec); //Force this to be a square
            }
        };
        new_option_cell.setBackgroundColor(Color.WHITE);
        ImageView plus_image = new ImageView(this);
        plus_image.setImageResource(R.drawable.plus);
        plus_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        new_option_cell.addView(plus_image, parms);
        TextView cell_title = new TextView(this);
        cell_title.setText("Nieuwe consumptie");
        plus_image.setPadding(7, 0, 7, 7);
        cell_title.setGravity(Gravity.CENTER);
        parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        new_option_cell.addView(cell_title, parms);
        final DrinkOptionsEdit activity = this;
        new_option_cell.setOnClickListener(view -> {
            //Find an ID to use for this
            int id_to_use = 1;
            // Takes the smallest id from 1 upward that is neither a key in the consumption counts
            // since reset nor the id of a current option. For example, keys {1} and options {2, 3}
            // give 4. A new option therefore never takes an id that still has counts attached.
            Set<Long> s = DrinkOption.ConsumedNumberOfDrinksSinceReset(activity).keySet();
            boolean used = true;
            while(used) {
                used = s.contains((long)id_to_use);
                if(!used)
                    for(DrinkOption drink_option : drink_options)
                        if(drink_option.id == id_to_use) {
                            used = true;
                            break;
                        }
                if(used)
                    id_to_use++;
            }
            final int final_id_to_use = id_to_use;

            //Create a new cell and an alert dialog that requires a pas token to add it
            LinearLayout alert_view = new LinearLayout(activity);
            alert_view.setOrientation(LinearLayout.HORIZONTAL);
            View alert_view_left_side = new View(activity);
            LinearLayout.LayoutParams linear_layout_params = new TableLayout.LayoutParams(0, 0);
            linear_layout_params .weight = 1;
            alert_view.addView(alert_view_left_side, linear_layout_params );
            // A null option gives an empty editor for the new entry.
            DrinkOptionEditView inner_view = new DrinkOptionEditView(activity, null, activity);
            linear_layout_params = new TableLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linear_layout_params .weight = 1;
            alert_view.addView(inner_view, linear_layout_params );
            View alert_view_right_side = new View(activity);
            linear_layout_params = new TableLayout.LayoutParams(0, 0);
            linear_layout_params .weight = 1;
            alert_view.addView(alert_view_right_side, linear_layout_params );
            new AlertDialog.Builder(activity)
                    .setTitle("Nieuwe consumptie")
                    .setMessage("Vul de velden in voor de nieuwe consumptie")
                    .setView(alert_view)
                    .setNegativeButton("Annuleer", (dialog, which) -> {})
                    .setPositiveButton("Gereed", (dialog, which) -> {
                        final EditText name_pas = new EditText(activity);
                        name_pas.setHint("Pas ...");
                        name_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // The option is built before the pas dialog is shown, so that dialog's
                        // message can show its name and price.
                        final DrinkOption new_option = inner_view.NewDrinkOptionFromThis(final_id_to_use);
                        new AlertDialog.Builder(activity)
                                .setTitle("Voeg consumptie toe")
                                .setMessage("Hierna zal de consumptie '" + new_option.name + "' (price: " + DrinkCard.BudgetToString(new_option.price) + ") definitief worden toegevoegd.")
                                .setView(name_pas)
                                .setNegativeButton("Annuleer", (subdialog, subwhich) -> {})
                                .setPositiveButton("Ja", (subialog, subwhich) -> {
                                    // A null result means the pas was rejected, and nothing is
                                    // logged or saved. Otherwise the returned string is stored
                                    // with the log entry.
                                    final String pas = Leiding.CheckPas(name_pas.getText().toString(), activity);
                                    if(pas != null) {
                                        //Add the new option
                                        Logboek.VoegNiewItemToe(new AddNewDrinkOption(new_option, pas), activity);
                                        drink_options.add(new_option);
                                        DrinkOption.SaveDrinkOptionsList(drink_options, activity);

                                        //Remake the list
                                        MakeList();
                                    }
                                }).show();
                    })
                    .show();
        });

        //Find the all options table view
        all_options_table = findViewById(R.id.all_options_table);

        //Fill in the list
        MakeList();
    }

    /**
     * Asks for a pas and, if CheckPas accepts it, logs the removal, drops the option from the
     * list, saves the list and rebuilds the grid. A cancel or a rejected pas leaves everything
     * unchanged.
     */
    public void RemoveDrinkOption(DrinkOption drink_option) {
        //Require a pas token to remove a drink option
        final EditText name_pas = new EditText(this);
        name_pas.setHint("Pas ...");
        name_pas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final DrinkOptionsEdit activity = this;
        new AlertDialog.Builder(this)
                .setTitle("Verwijder consumptie")
                .setMessage("Hierna zal de consumptie '" + drink_option.name + "' uit de lijst wervijderd worden.\nReferenties hiernaar uit het logboek zullen hierna onbekend worden.")
                .setView(name_pas)
                .setNegativeButton("Annuleer", (dialog, which) -> {})
                .setPositiveButton("Ja", (dialog, which) -> {
                    final String pas = Leiding.CheckPas(name_pas.getText().toString(), activity);
                    if(pas != null) {
                        //Add a removal done item to log book
                        int index = activity.drink_options.indexOf(drink_option);
                        Logboek.VoegNiewItemToe(new DeleteDrinkOption(index, drink_option, pas), activity);

                        //Remove the option
                        activity.drink_options.remove(drink_option);
                        DrinkOption.SaveDrinkOptionsList(activity.drink_options, activity);

                        //Remake the list
                        activity.MakeList();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the image pick, is handled. Other results only reach the
        // superclass.
        if(requestCode == 1) //A image was picked
            if(resultCode == Activity.RESULT_OK) {
                if (data == null)
                    return;
                // The stream is opened twice because the bounds-only decode reads the first one.
                // Both are closed when the block ends.
                try (InputStream input = getContentResolver().openInputStream(data.getData());
                     InputStream input_again = getContentResolver().openInputStream(data.getData())) { //Load the image and hand it to the view that asked for it
                    //Load in the bitmap
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, null, options);
                    // Doubles the sample size until both sides fit within 400 pixels. For example,
                    // a 1600x1200 image goes 1, then 2 (800 wide, still too big), then 4
                    // (400x300), and decodes at 400x300.
                    int sample_size = 1;
                    while(options.outWidth / sample_size > 400 || options.outHeight / sample_size > 400)
                        sample_size *= 2;
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sample_size;
                    // A fresh Options object clears inJustDecodeBounds, so this second decode
                    // returns real pixels. The bitmap is requested as mutable.
                    options.inMutable = true;
                    Bitmap bitmap = BitmapFactory.decodeStream(input_again, null, options);

                    // BitmapFactory returns null when the stream cannot be decoded, and that null
                    // is passed on unchanged.
                    view_to_send_picture.PickedImage(bitmap);
                } catch(IOException ignored) {}
            }
    }

    /**
     * Replaces the list entry with the same id in place, keeping its position, and saves the list.
     * It then swaps the matching grid view for a fresh view of the new option. Only the first list
     * entry with that id is replaced.
     */
    public void DrinkOptionChanged(DrinkOption new_option) {
        for(int i = 0; i < drink_options.size(); i++)
            if(drink_options.get(i).id == new_option.id) {
                drink_options.remove(i);
                drink_options.add(i, new_option); //Replace this drink option to rendere itself
                DrinkOption.SaveDrinkOptionsList(drink_options, this);
                // Rule rows are TableRows too, so the cast holds. Their single line view never
                // matches.
                for(int n = 0; n < all_options_table.getChildCount(); n++) {
                    TableRow row = (TableRow)all_options_table.getChildAt(n);
                    for(int j = 0; j < row.getChildCount(); j++) {
                        View child = row.getChildAt(j);
                        if(child instanceof DrinkOptionEditView && ((DrinkOptionEditView) child).drink_option.id == new_option.id) {
                            row.removeViewAt(j);
                            TableRow.LayoutParams params = new TableRow.LayoutParams(0, 0);
                            params.weight = 1;
                            // The new view goes back at the same child index j, so the cell order
                            // and the split views stay aligned.
                            DrinkOptionEditView option_view = new DrinkOptionEditView(this, new_option, this);
                            row.addView(option_view, j, params);
                            // A replacement view needs its own listener, or it could no longer act
                            // as a drop target.
                            AddDragListener(option_view, params);
                            break;
                        }
                    }
                }
                break;
            }
    }

    /**
     * Makes the cell's drag helper react when a dragged cell enters it, reordering the grid views
     * live. Nothing is saved here. Saving happens in the drag-ended listener set up in MakeList.
     */
    private void AddDragListener(final DrinkOptionEditView option_view, final TableRow.LayoutParams params) {
        final DrinkOptionsEdit activity = this;
        //Add the drag listener next
        option_view.drag_helper.setOnDragListener((v, e) -> {
            // Only entering a cell rearranges. Every other event is accepted and ignored.
            if(e.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                // The local state is the view being dragged. option_view is the cell being hovered
                // over.
                final DrinkOptionEditView just_dropped = (DrinkOptionEditView)e.getLocalState(), last_view_dragged = option_view;

                // Hovering over its own cell does nothing.
                if(just_dropped == last_view_dragged)
                    return false;
                //Loop over the entire table to propagate the items
                int[] starting_position = null;
                View view_to_send_back = null;
                // Walks the cells in reading order, row by row and left to right. Whichever of the
                // two views appears first picks the strategy.
                for(int y = 0; y < activity.all_options_table.getChildCount(); y += 2) {
                    TableRow row_to_go_through = (TableRow)activity.all_options_table.getChildAt(y);
                    for(int x = 0; x < activity.NCols() * 2; x += 2) {
                        if(view_to_send_back == null) {
                            // Target before dragged. The dragged view is lifted from its start
                            // slot and put in the target slot, and the displaced views are carried
                            // forward one slot each until the start slot is filled. For example,
                            // with A B C / D E and E dropped on B, the result is A E B / C D.
                            if(row_to_go_through.getChildAt(x) == last_view_dragged) {
                                //Find starting position
                                starting_position:
                                for(int y_start = 0; y_start < activity.all_options_table.getChildCount(); y_start += 2) {
                                    TableRow row_to_go_through_start = (TableRow)activity.all_options_table.getChildAt(y_start);
                                    for(int x_start = 0; x_start < activity.NCols() * 2; x_start += 2)
                                        if(row_to_go_through_start.getChildAt(x_start) == just_dropped) {
                                            row_to_go_through_start.removeView(just_dropped);
                                            starting_position = new int[] {y_start, x_start};
                                            break starting_position;
                                        }
                                }
                                row_to_go_through.removeView(last_view_dragged);
                                row_to_go_through.addView(just_dropped, x, params);
                                view_to_send_back = last_view_dragged;
                            }
                            else if(row_to_go_through.getChildAt(x) == just_dropped) {
                                // In the last column, child index (NCols() - 1) * 2 = 4, the next
                                // cell is the first child of the row two table indices down,
                                // skipping the rule row.
                                TableRow row_to_swap = x == ((activity.NCols() - 1) * 2) ? (TableRow)activity.all_options_table.getChildAt(y + 2) : row_to_go_through;
                                View view_to_swap = row_to_swap.getChildAt(x == ((activity.NCols() - 1) * 2) ? 0 : x + 2);
                                row_to_go_through.removeView(just_dropped);
                                row_to_swap.removeView(view_to_swap);
                                row_to_go_through.addView(view_to_swap, x, params);
                                row_to_swap.addView(just_dropped, x == ((activity.NCols() - 1) * 2) ? 0 : x + 2, params);
                                // Swapping with the target completes the move.
                                if(view_to_swap == last_view_dragged)
                                    return true;
                                view_to_send_back = just_dropped;
                            }
                        }
                        else {//Swap this with the one we are holding
                            // Continues the bubbling. The dragged view now sits at the current x
                            // because x has advanced one cell.
                            if(view_to_send_back == just_dropped) {
                                TableRow row_to_swap = x == ((activity.NCols() - 1) * 2) ? (TableRow)activity.all_options_table.getChildAt(y + 2) : row_to_go_through;
                                View view_to_swap = row_to_swap.getChildAt(x == ((activity.NCols() - 1) * 2) ? 0 : x + 2);
                                row_to_go_through.removeView(just_dropped);
                                row_to_swap.removeView(view_to_swap);
                                row_to_go_through.addView(view_to_swap, x, params);
                                row_to_swap.addView(just_dropped, x == ((activity.NCols() - 1) * 2) ? 0 : x + 2, params);
                                if(view_to_swap == last_view_dragged)
                                    return true;
                            }
                            else if(starting_position[0] == y && starting_position[1] == x) {
                                row_to_go_through.addView(view_to_send_back, x, params);
                                return true;
                            }
                            else {
                                // Puts the carried view here and picks up the one it displaced.
                                DrinkOptionEditView view_to_move = (DrinkOptionEditView)row_to_go_through.getChildAt(x);
                                row_to_go_through.removeView(view_to_move);
                                row_to_go_through.addView(view_to_send_back, x, params);
                                view_to_send_back = view_to_move;
                            }
                        }
                    }
                }
            }
            return true;
        });
    }

    /**
     * Rebuilds the whole grid from the stored options. The last cell is the add-new cell, and
     * fillers complete the last row. It also attaches the drag-ended listener that saves
     * reordering.
     */
    private void MakeList() {
        //Clear the UI in order to start from scratch
        all_options_table.removeAllViewsInLayout();
        // new_option_cell is reused across rebuilds. A view that still has a parent cannot be
        // added again; addView would throw IllegalStateException.
        if(new_option_cell.getParent() != null)
            ((TableRow)new_option_cell.getParent()).removeView(new_option_cell);

        //Load in the new options
        drink_options = DrinkOption.AllDrinkOptions(this);
        // Places size + 1 cells, the options plus the add cell, three per row. n only advances on
        // a real cell. With 3 options, the first row holds them all and the second row holds the
        // add cell and two fillers, after which n = 4 ends the loop.
        for(int n = 0; n <= drink_options.size();) {
            //If this is not the first row, place a horizontal rule first
            TableRow row = new TableRow(this);
            if(n != 0) {
                TableRow rule_row = new TableRow(this);
                rule_row.setBackgroundColor(Color.BLACK);
                View line = new View(this);
                rule_row.addView(line, new TableRow.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 4));
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                all_options_table.addView(rule_row, params);
            }
            for(int i = 0; i < NCols(); i++) {
                if(i != 0) {
                    //Add a vertical split
                    View vertical_split_view = new View(this);
                    vertical_split_view.setBackgroundColor(Color.BLACK);
                    row.addView(vertical_split_view, new TableRow.LayoutParams(4, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
                if(n < drink_options.size()) {
                    //Add the option view
                    final DrinkOptionEditView option_view = new DrinkOptionEditView(this, drink_options.get(n), this);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(0, 0);
                    params.weight = 1;
                    row.addView(option_view, params);
                    AddDragListener(option_view, params);
                    n++;
                }
                else if(n == drink_options.size()) {
                    //Add the new option rectangle
                    TableRow.LayoutParams params = new TableRow.LayoutParams(0, 0);
                    params.weight = 1;
                    row.addView(new_option_cell, params);
                    n++;
                }
                else {
                    //Place an empty cell as filler
                    TextView empty_view = new TextView(this);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(0, 0);
                    params.weight = 1;
                    row.addView(empty_view, params);
                }
            }
            all_options_table.addView(row);
        }
        final DrinkOptionsEdit activity = this;
        //Also add a listener for when the order of the drink options changed
        View.OnDragListener listener = (v, e) -> {
            // Fired after a drag finishes. By then the views are already in their final places, so
            // the order is read from the grid.
            if(e.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                //Read out the new order
                List<DrinkOption> new_order = new ArrayList<>();
                for(int y = 0; y < activity.all_options_table.getChildCount(); y += 2) {
                    TableRow row_to_go_through = (TableRow)activity.all_options_table.getChildAt(y);
                    for(int x = 0; x < activity.NCols() * 2; x += 2) {
                        View child = row_to_go_through.getChildAt(x);
                        if(child instanceof DrinkOptionEditView)
                            new_order.add(((DrinkOptionEditView)child).drink_option);
                    }
                }

                // Skips saving unless every option is found in the grid.
                if(new_order.size() != activity.drink_options.size())
                    return true;

                //Check that it has changed
                int index_in_activity = activity.drink_options.indexOf(((DrinkOptionEditView)e.getLocalState()).drink_option);
                int index_in_new_order = new_order.indexOf(((DrinkOptionEditView)e.getLocalState()).drink_option);
                // Compares only the dragged option's old and new index. If it did not move,
                // nothing is saved or logged.
                if(index_in_activity != index_in_new_order) {
                    //Save new order
                    activity.drink_options = new_order;
                    DrinkOption.SaveDrinkOptionsList(activity.drink_options, activity);

                    //Save event to log
                    Logboek.VoegNiewItemToe(new ChangeDrinkOptionPosition(((DrinkOptionEditView)e.getLocalState()).drink_option.id, index_in_activity, index_in_new_order, "NO PAS REQUIRED"), activity);
                }
            }
            return true;
        };
        TopViewDrag view = findViewById(R.id.top_view);
        // The listener is stored on TopViewDrag and also set as its drag listener. TopViewDrag
        // forwards start and end events to it after normal dispatch.
        view.listener = listener;
        findViewById(R.id.top_view).setOnDragListener(listener);
    }

    /**
     * Column count. All grid walks use twice this value as the child-index bound because of the
     * split views.
     */
    public int NCols() {
        return 3;
    }
}
