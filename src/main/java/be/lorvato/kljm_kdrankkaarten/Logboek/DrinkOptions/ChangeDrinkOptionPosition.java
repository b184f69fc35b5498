/*
 * Log entry for moving a drink option from one list position to another, keeping its id and both
 * zero-based positions. Undoing it moves the option back, after checking that the option at the
 * new position is still the logged one.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.List;

public class ChangeDrinkOptionPosition extends LogboekItem implements DrinkOptionItem
{
	public long option_id;
	public int old_pos;
	public int new_pos;
	
	public ChangeDrinkOptionPosition(long id_sl_drankoptie,int oude_positie,int nieuwe_positie,String text)
	{
		super(text);
		option_id = id_sl_drankoptie;
		old_pos = oude_positie;
		new_pos = nieuwe_positie;
	}
	
	public ChangeDrinkOptionPosition(String[] split)
	{
		super(split);
		// Stored data is id_old_new, for example "7_1_3" for option 7 moved from index 1 to index
		// 3.
		String[] tmp = split[3].split("_");
		option_id = Long.parseLong(tmp[0]);
		old_pos = Integer.parseInt(tmp[1]);
		new_pos = Integer.parseInt(tmp[2]);
	}
	
	@Override
	public String ItemData()
	{return option_id + "_" + old_pos + "_" + new_pos; }
	
	@Override
	public String LogboekTextToShow(Context c)
	{
		List<DrinkOption> opties = DrinkOption.AllDrinkOptions(c);
		String naam = "?";
		for (DrinkOption opt:opties)
		{
			if(opt.id == option_id)
				naam = opt.name;
		}
		// Positions are zero-based in storage, so index 1 is shown as 2.
		return naam + " (id: " + option_id + "): van " + (old_pos+1) + " naar " + (new_pos+1);
	}
	
	@Override
	public String KindLong()
	{return "Change drink optie positie";}
	
	@Override
	public String Soort()
	{return "CDOP";}
	
	@Override
	public boolean HasDrinkOption(long id)
	{return option_id == id;}
	
	@Override
	public boolean GaTerug(Logboek logboek, Context c)
	{
		if (!super.GaTerug(logboek, c))
			return false;
		
		List<DrinkOption> opties = DrinkOption.AllDrinkOptions(c);
		// Both positions must be valid indexes in the current list, or the undo is refused.
		if ( opties.size() <= Math.max(old_pos,new_pos) )
			return false;
		
		DrinkOption tmp = opties.get(new_pos);
		if (tmp.id != option_id)
			return false;
		// Example: moving X from 1 to 3 gave [A,C,D,X]; taking index 3 leaves [A,C,D], and
		// inserting X at 1 gives [A,X,C,D] again.
		opties.remove(new_pos);
		opties.add(old_pos,tmp);
		DrinkOption.SaveDrinkOptionsList(opties,c);
		return true;
	}
}
