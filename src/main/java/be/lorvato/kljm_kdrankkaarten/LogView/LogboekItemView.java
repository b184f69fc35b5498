/*
 * Draws one row of the log list: a timeline marker, the entry's date, author, kind with text, and
 * a "(?)" button. The marker is built once in the constructor and is attached by UpdateForItem
 * only when the entry is marked is_made_unchanged. The marker is a vertical red line with a short
 * red stub to its right, and it joins consecutive undone entries. Because the RecyclerView reuses
 * rows, each bind detaches the marker and resets its lower segment before deciding again. The
 * button opens a dialog with the full text and, when a file named after the entry's tijd exists,
 * its photo.
 */
package be.lorvato.kljm_kdrankkaarten.LogView;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.io.File;

public class LogboekItemView extends LinearLayout
{
	public final TextView date;
	public final TextView done_by;
	public final TextView type;
	public final Button info;

	public LogboekItemView(Context context)
	{
		super(context);

		// Each row is 60dp tall, converted to pixels by DpToPx.
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DrinkCardViewItem.DpToPx(60, getContext()));
		lp.setMargins(0, 0, 0, 0);
		this.setLayoutParams(lp);

		this.setOrientation(HORIZONTAL);

		// timelineparts1 is the 12px-wide vertical line: a red top, a 12px red middle and a red
		// bottom, split by weights 1, 0 and 1.
		timelineparts1 = new LinearLayout(context);
		timelineparts1.setOrientation(VERTICAL);
		final View top = new View(context);
		top.setBackgroundColor(Color.RED);
		LinearLayout.LayoutParams top_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		top_lp.weight = 1;
		timelineparts1.addView(top, top_lp);

		final View mid = new View(context);
		mid.setBackgroundColor(Color.RED);
		LinearLayout.LayoutParams mid_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 12);
		mid_lp.weight = 0;

		timelineparts = new LinearLayout(context);
		timelineparts.setOrientation(HORIZONTAL);

		timelineparts1.addView(mid, mid_lp);
		final View bot = new View(context);
		bot.setBackgroundColor(Color.RED);
		LinearLayout.LayoutParams bot_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		bot_lp.weight = 1;
		timelineparts1.addView(bot, bot_lp);


		timelineparts.addView(timelineparts1, new LayoutParams(12, ViewGroup.LayoutParams.MATCH_PARENT));

		// timelineparts2 sits right of the line, and only its 12px middle is red, which gives a
		// horizontal stub at the row's centre. It reuses the LayoutParams objects of the line.
		timelineparts2 = new LinearLayout(context);
		timelineparts2.setOrientation(VERTICAL);
		final View top2 = new View(context);
		timelineparts2.addView(top2, top_lp);
		final View mid2 = new View(context);
		mid2.setBackgroundColor(Color.RED);
		timelineparts2.addView(mid2, mid_lp);
		timelineparts2.addView(new View(context), bot_lp);
		timelineparts.addView(timelineparts2, new LayoutParams(17, ViewGroup.LayoutParams.MATCH_PARENT));

		// Kept in a field so UpdateForItem can re-add the marker with the same size and margins
		// after removing it.
		this.timelineparts_lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		timelineparts_lp.weight = 0;
		timelineparts_lp.setMargins(10, 0, 10, 0);
		this.addView(timelineparts, timelineparts_lp);

		date = new TextView(context);
		date.setTextSize(12);
		date.setGravity(Gravity.CENTER_VERTICAL);
		// date, done_by, type and info share the row width by weights 3, 3, 8 and 2, so type gets
		// 8 of the 16 parts.
		LayoutParams childlp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		childlp.weight = 3;
		childlp.setMargins(20, 0, 0, 0);
		this.addView(date, childlp);


		done_by = new TextView(context);
		done_by.setTextSize(12);
		done_by.setGravity(Gravity.CENTER_VERTICAL);
		childlp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		childlp.weight = 3;
		this.addView(done_by, childlp);

		type = new TextView(context);
		type.setTextSize(12);
		type.setGravity(Gravity.CENTER_VERTICAL);
		childlp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		childlp.weight = 8;
		this.addView(type, childlp);

		info = new Button(context);
		info.setText("(?)");
		info.setTextSize(25);
		info.setGravity(Gravity.CENTER_VERTICAL);
		info.setPadding(0, 0, 0, 0);
		info.setBackgroundColor(0x00FFFFFF);
		info.setTextColor(0xFF0000FF);
		childlp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		childlp.weight = 2;
		this.addView(info, childlp);
	}

	private final LinearLayout timelineparts;
	private final LinearLayout timelineparts1, timelineparts2;
	private final LayoutParams timelineparts_lp;

	public void UpdateForItem(LogboekItem item, int index, LogboekItem next_item_or_null)
	{
		// Even positions are white and odd ones light blue, giving alternating rows.
		setBackgroundColor((index % 2 == 0) ? 0xffffffff : Color.rgb(235,247, 255));

		// The row may have been bound to another entry before, so the marker is detached here
		// whatever its previous state.
		if (timelineparts.getParent() != null)
		{
			removeView(timelineparts);
		}
		// Child 2 of the line is its bottom segment, set back to red before this entry decides its
		// own look.
		timelineparts1.getChildAt(2).setBackgroundColor(Color.RED);

		if (item.is_made_unchanged)
		{
			// Index 0 places the marker before the date column.
			this.addView(timelineparts, 0, timelineparts_lp);


			// Onderkant van de tijdlijn verbergen als het volgende item er niet meer bij hoort
			boolean is_timeline_bottom_active = true;
			// The bottom segment stays red only when a next entry exists and is also undone.
			// Otherwise it turns transparent, so the line ends at this row.
			if (next_item_or_null != null)
			{
				is_timeline_bottom_active = !next_item_or_null.is_made_unchanged;
			}

			if (is_timeline_bottom_active)
			{
				timelineparts1.getChildAt(2).setBackgroundColor(0x00FFFFFF);
			}
		}

		date.setText(item.DatumFromItem(true));
		done_by.setText(item.naam);
		type.setText(("  " + item.Soort()) + ": " + item.LogboekTextToShow(this.getContext()));

		info.setOnClickListener(v ->
		{
			String title = item.DatumFromItem(true);
			// Newlines in the date text become ", " so the title fits on one line.
			title = title.replace("\n", ", ");
			AlertDialog.Builder dialog = new AlertDialog.Builder(LogboekItemView.this.getContext())
					.setTitle(title)
					.setMessage(item.KindLong() + " (" + item.Soort() + ")\n  " + item.LogboekTextToShow(LogboekItemView.this.getContext()) + item.LogboekExtraTextToShow(LogboekItemView.this.getContext()))
					.setPositiveButton("Ok", (dialog1, which) ->
					{

					});

			// The photo is looked up by the entry's tijd; for example, tijd 1500 maps to 1500.jpg
			// in the photos directory. Without that file, the dialog shows text only.
			File logboek_photo = new File(Logboek.LogboekPhotosDirectory(LogboekItemView.this.getContext()) + "/" + Long.toString(item.tijd) + ".jpg");

			ImageView image = new ImageView(LogboekItemView.this.getContext());
			if (logboek_photo.exists())
			{
				Drawable draw = Drawable.createFromPath(logboek_photo.getAbsolutePath());
				image.setImageDrawable(draw);
				dialog.setView(image);
			}
			dialog.show();
			// The image is sized after show(): 500px tall with 50px side margins.
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500);
			lp2.setMargins(50, 0, 50, 0);
			image.setLayoutParams(lp2);
		});
	}
}
