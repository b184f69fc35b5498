/*
 * Log entry for an edit of a drink option, keeping the option before and after the edit and a flag
 * for whether its picture changed. Its stored data packs the three as flag;old;new, which the
 * String[] constructor splits apart again. Undoing it puts the old option back in place of the
 * current one, but only if the current one still matches the logged new version.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.List;

public class ChangeDrinkOption extends LogboekItem implements DrinkOptionItem
{
	public DrinkOption old_option;
	public DrinkOption new_option;
	public boolean new_photo;
	
	public ChangeDrinkOption(boolean foto_verandert,DrinkOption oudeOptie,DrinkOption nieuweOptie,String text)
	{
		super(text);
		new_photo = foto_verandert;
		old_option = oudeOptie;
		new_option = nieuweOptie;
	}
	
	public ChangeDrinkOption(String[] split)
	{
		super(split);
		// Expected layout is "t" or "f", then the old option, then the new option, separated by
		// semicolons, as ItemData writes it.
		String[] tmpSplit = split[3].split(";");
		new_photo = tmpSplit[0].equals("t");
		old_option = new DrinkOption(tmpSplit[1].split("_"));
		new_option = new DrinkOption(tmpSplit[2].split("_"));
	}
	
	@Override
	public String ItemData()
	{return (new_photo ? "t" : "f") + ";" + old_option + ";" + new_option;}
	
	@Override
	public String LogboekExtraTextToShow(Context c)
	{
		return ", afbeelding " + (new_photo ? "veranderd" : "niet gewijzigd");
	}
	
	@Override
	public String LogboekTextToShow(Context c)
	{
		return old_option.name + " (price: " + DrinkCard.BudgetToString(old_option.price) +
				", id: " + old_option.id + ", actief: " + (old_option.is_active ? "ja" : "nee") + ") -> " +
				new_option.name + " (price: " + DrinkCard.BudgetToString(new_option.price) +
				", id: " + new_option.id + ", actief: " + (new_option.is_active ? "ja" : "nee") + ")";
	}

	@Override
	public String KindLong()
	{return "Change drink optie";}
	
	@Override
	public String Soort()
	{return "CDO";}
	
	@Override
	public boolean HasDrinkOption(long id)
	{
		// Matches on either id, so an edit that changed the id is still found by both the old and
		// the new id.
		return new_option.id == id || old_option.id == id;
	}
	
	@Override
	public boolean GaTerug(Logboek logboek, Context c)
	{
		if (!super.GaTerug(logboek, c))
			return false;
		
		List<DrinkOption> opties = DrinkOption.AllDrinkOptions(c);
		for (int i = 0; i < opties.size(); ++i)
		{
			// The current option is located by the new id because after the edit that is the id
			// stored in the list.
			if (opties.get(i).id == new_option.id)
			{
				// Only name and price are compared; a difference in is_active alone does not block
				// the undo.
				if (!opties.get(i).name.equals(new_option.name))
					return false;
				if ( opties.get(i).price != new_option.price )
					return false;
				// Removing and inserting at the same index i restores the old option without
				// moving its position in the list.
				opties.remove(i);
				opties.add(i,old_option);
				DrinkOption.SaveDrinkOptionsList(opties,c);
				return true;
			}
		}
		return false;
	}
}
