/*
 * Log entry for deleting a drink option, keeping the removed option and the list index it had.
 * Undoing it inserts the option back at that index and saves the list.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.List;

public class DeleteDrinkOption extends LogboekItem implements DrinkOptionItem
{
	public DrinkOption deleted_option;
	public int option_index;
	
	public DeleteDrinkOption(int optieIndex, DrinkOption deleted, String text)
	{
		super(text);
		option_index = optieIndex;
		deleted_option = deleted;
	}
	
	public DeleteDrinkOption(String[] split)
	{
		super(split);
		// Layout is index_ followed by the option; only the three pieces after the index are
		// passed to DrinkOption, so the option is read as exactly three fields.
		String[] extra = split[3].split("_");
		option_index = Integer.parseInt(extra[0]);
		deleted_option = new DrinkOption(new String[]{extra[1], extra[2], extra[3]});
	}
	
	@Override
	public String ItemData()
	{return option_index + "_" + deleted_option;}
	
	@Override
	public String LogboekTextToShow(Context c)
	{return deleted_option.name + " (price: " + DrinkCard.BudgetToString(deleted_option.price) + ", id: " + deleted_option.id + ")";}
	
	@Override
	public String KindLong()
	{return "Deleted drink optie";}
	
	@Override
	public String Soort()
	{return "DDO";}
	
	@Override
	public boolean HasDrinkOption(long id)
	{return deleted_option.id == id;}
	
	@Override
	public boolean GaTerug(Logboek logboek, Context c)
	{
		if (!super.GaTerug(logboek, c))
			return false;
		
		List<DrinkOption> opties = DrinkOption.AllDrinkOptions(c);
		// An index equal to the list size is accepted, so with 3 options and index 3 the option is
		// added at the end.
		if (opties.size() < option_index)
			return false;
		
		opties.add(option_index,deleted_option);
		DrinkOption.SaveDrinkOptionsList(opties,c);
		return true;
	}
}
