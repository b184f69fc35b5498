/*
 * Log entry recording that a drink option was added, keeping the added option and writing it into
 * the entry's fourth stored field. Undoing it removes that option from the saved list, but only if
 * the option is still there unchanged.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.List;

public class AddNewDrinkOption extends LogboekItem implements DrinkOptionItem
{
	public DrinkOption new_option;
	
	public AddNewDrinkOption(DrinkOption nieuweOptie, String text)
	{
		super(text);
		new_option = nieuweOptie;
	}
	
	public AddNewDrinkOption(String[] split)
	{
		super(split);
		// The option is rebuilt from its underscore-separated pieces, so this round-trips only if
		// DrinkOption.toString, which ItemData writes, uses the same separator.
		new_option = new DrinkOption(split[3].split("_"));
	}
	
	@Override
	public String ItemData()
	{return new_option.toString();}
	
	@Override
	public String LogboekTextToShow(Context c)
	{return "Toegevoegd: " + new_option.name + " (price: " + DrinkCard.BudgetToString(new_option.price) + ", id: " + new_option.id + ")";}
	
	@Override
	public String KindLong()
	{return "Nieuwe drank";}
	
	@Override
	public String Soort()
	{return "NDO";}
	
	@Override
	public boolean HasDrinkOption(long id)
	{return new_option.id == id;}
	
	@Override
	public boolean GaTerug(Logboek logboek, Context c)
	{
		// The base class check must pass first; then the option is found by id and is removed only
		// if its name and price still equal those logged, so a later edit blocks the undo.
		if (!super.GaTerug(logboek, c))
			return false;
		
		List<DrinkOption> opties = DrinkOption.AllDrinkOptions(c);
		for (int i = 0; i < opties.size(); ++i)
		{
			if (opties.get(i).id == new_option.id)
			{
				if (!opties.get(i).name.equals(new_option.name))
					return false;
				if ( opties.get(i).price != new_option.price )
					return false;
				opties.remove(i);
				DrinkOption.SaveDrinkOptionsList(opties,c);
				return true;
			}
		}
		// Reached when no saved option has the logged id, for example when it was already deleted.
		return false;
	}
}
