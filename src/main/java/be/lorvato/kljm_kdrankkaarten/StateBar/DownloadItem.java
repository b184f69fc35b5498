/*
 * Shows a download icon next to a percentage text that starts at 0 % and is overwritten by
 * SetProgress.
 */
package be.lorvato.kljm_kdrankkaarten.StateBar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.R;

public class DownloadItem extends StateBarItem
{
	TextView progress_text;

	public DownloadItem(Context c)
	{
		super(c);
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView iv = new ImageView(c);
		iv.setImageResource(R.drawable.download);
		layout.addView(iv, new RelativeLayout.LayoutParams(StateBar.GetHeight(c), ViewGroup.LayoutParams.MATCH_PARENT));

		progress_text = new TextView(c);
		progress_text.setText("0 %");
		progress_text.setTextColor(0xFFFFFFFF);
		// Default layout params let the text size itself.
		layout.addView(progress_text);

		addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only replaces the text, with no clamping; visibility is set by StateBar.UpdateItems.
	 */
	public void SetProgress(int progress)
	{
		progress_text.setText(progress + " %");
	}
}
