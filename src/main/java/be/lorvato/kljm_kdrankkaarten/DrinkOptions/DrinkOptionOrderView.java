/*
 * A square tile that shows a drink option's photo, name and price. With a DecreaseOptions parent
 * it is an order button: a tap adds one if the parent allows the extra price, the minus icon
 * removes one, and both changes are reported back to the parent. With a null parent it is display
 * only, with no counter or minus icon. The parent reads the count through GetNumber and
 * CurrentPlannedBudgetToSpend and sets the price colour through AmountLeftForPerson.
 */
package be.lorvato.kljm_kdrankkaarten.DrinkOptions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.BackupFile;
import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.FilePreview;
import be.lorvato.kljm_kdrankkaarten.R;

import java.io.File;

public class DrinkOptionOrderView extends RelativeLayout {
    final DrinkOption drink_option;
    /**
     * The order count; it never drops below 0 because the minus handler only decrements a non-zero
     * count.
     */
    private long number;
    final DecreaseOptions decrease_options;
    private TextView current_n, info;
    private ImageView minus_1;

    public DrinkOptionOrderView(Context context, DrinkOption drink_option, DecreaseOptions decrease_options) {
        super(context);
        number = 0;
        this.drink_option = drink_option;
        this.decrease_options = decrease_options;
        setBackgroundColor(0xffffffff);
        if(decrease_options != null)
            setOnClickListener(view -> {
                // Checks before incrementing, so the planned total never goes over the card's
                // budget.
                if(decrease_options.CanReduceByExtraAmount(drink_option.price)){
                    number++;
                    current_n.setText(Long.toString(number));
                    current_n.setVisibility(VISIBLE);
                    decrease_options.NumberIsChangedForOption(DrinkOptionOrderView.this);
                    minus_1.setVisibility(VISIBLE);
                }
            });
        // The photo is "<id>.jpg". For an order tile it comes from the app's photos directory when
        // there is no manager or AppShouldSafeData() is true, and otherwise from the backup folder
        // of the server's device id. For a display tile it comes from the FilePreview's folder
        // plus device id, or else from the photos directory. A missing file falls back to the
        // default drawable.
        File f = null;
        BluetoothManager b = Drankkaarten.bluetooth_manager;
        if(decrease_options != null) {
            if(b != null)
                if(b.AppShouldSafeData())
                    f = new File(DrinkOption.PhotosDirectory(context) + "/" + drink_option.id + ".jpg");
                else
                    f = new File(BackupFile.BACKUP_FOLDER_PATH + "/" + b.connected_server.backup.device_id + "/" + drink_option.id + ".jpg");
            else
                f = new File(DrinkOption.PhotosDirectory(context) + "/" + drink_option.id + ".jpg");
        } else {
            if(context instanceof FilePreview){
                FilePreview filePreview = ((FilePreview) context);
                f = new File(filePreview.folder_of_file + filePreview.file.device_id + "/" + drink_option.id + ".jpg");
            } else {
                f = new File(DrinkOption.PhotosDirectory(context) + "/" + drink_option.id + ".jpg");
            }
        }
        ImageView iv = new ImageView(getContext());
        if(!f.exists()){
            iv.setImageResource(R.drawable.default_drink_image);
        } else {
            iv.setImageURI(Uri.fromFile(f));
        }
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout vert = new LinearLayout(context);
        vert.setOrientation(LinearLayout.VERTICAL);
        current_n = new TextView(context){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The text size is half the width in dp, clamped to 8–50, so a 120 dp tile gives
                // 60, which is clamped to 50.
                int w = DrinkCardViewItem.PxToDp(MeasureSpec.getSize(widthMeasureSpec), context);
                w /= 2;
                setTextSize(w < 8 ? 8 : (w > 50 ? 50 : w));
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        current_n.setText("0");
        current_n.setTypeface(null, Typeface.BOLD);
        current_n.setTextColor(0xff008844);
        current_n.setBackgroundColor(0xccffffff);
        current_n.setGravity(Gravity.CENTER);
        current_n.setVisibility(INVISIBLE);
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lay.weight = 1;
        // A display-only tile gets an empty weighted View in place of the counter, so the info bar
        // still sits at the bottom.
        if(decrease_options != null)
            vert.addView(current_n, lay);
        else {
            View t = new View(context);
            lay = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            lay.weight = 1;
            vert.addView(t, lay);
        }
        LinearLayout horiz = new LinearLayout(context);
        horiz.setOrientation(LinearLayout.HORIZONTAL);
        horiz.setBackgroundColor(0xccffffff);
        info = new TextView(context){
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = DrinkCardViewItem.PxToDp(MeasureSpec.getSize(widthMeasureSpec), context);
                // Size and padding are a seventh of the width in dp, clamped to 5–18, so an 84 dp
                // tile gives 12.
                w /= 7;
                setTextSize(w < 5 ? 5 : (w > 18 ? 18 : w));
                setPadding(w, w/2, w, 0);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        info.setText(drink_option.name + "\n" + DrinkCard.BudgetToString(drink_option.price));
        info.setTextColor(Color.BLACK);
        lay = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lay.weight = 4;
        horiz.addView(info, lay);
        minus_1 = new ImageView(context);
        minus_1.setImageResource(R.drawable.lower);
        minus_1.setId(3);
        minus_1.setScaleType(ImageView.ScaleType.FIT_END);
        lay = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        lay.weight = 1;
        if(decrease_options != null)
            horiz.addView(minus_1, lay);
        // The listener is set even without a parent, but minus_1 is only added to the layout when
        // decrease_options is non-null, so it can only be tapped when a parent exists.
        minus_1.setOnClickListener(view -> {
            if(number != 0) {
                number--;
                decrease_options.NumberIsChangedForOption(DrinkOptionOrderView.this);
                current_n.setText(Long.toString(number));
                if(number == 0) {
                    minus_1.setVisibility(INVISIBLE);
                    current_n.setVisibility(INVISIBLE);
                }
            }
        });
        minus_1.setVisibility(INVISIBLE);

        vert.addView(horiz, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(vert, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view: height follows the width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public long GetNumber(){return number;}

    /**
     * Count times price, e.g. 3 × 150 = 450.
     */
    public long CurrentPlannedBudgetToSpend(){return number * drink_option.price;}

    /**
     * DecreaseOptions passes the remaining balance here, so the price turns red once this option
     * alone no longer fits.
     */
    public void AmountLeftForPerson(long budget) {
        if(budget >= drink_option.price)
            info.setTextColor(Color.BLACK);
        else
            info.setTextColor(Color.RED);
    }
}
