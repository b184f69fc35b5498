/*
 * Common RelativeLayout base type for the items StateBar.AddItem accepts.
 */
package be.lorvato.kljm_kdrankkaarten.StateBar;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class StateBarItem extends RelativeLayout
{
	public StateBarItem(Context c)
	{
		super(c);
	}
}
