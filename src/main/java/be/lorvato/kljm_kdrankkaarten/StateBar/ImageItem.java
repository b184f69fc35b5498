/*
 * Shows one fixed image in a square as tall as the state bar, sized by StateBar.GetHeight.
 */
package be.lorvato.kljm_kdrankkaarten.StateBar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageItem extends StateBarItem
{
	public ImageItem(int image, Context c)
	{
		super(c);
		ImageView iv = new ImageView(c);
		iv.setImageResource(image);
		addView(iv, new RelativeLayout.LayoutParams(StateBar.GetHeight(c), ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
