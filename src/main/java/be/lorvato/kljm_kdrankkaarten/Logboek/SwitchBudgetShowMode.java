/*
 * Log entry for switching how the remaining budget is displayed, either as an amount ("bedrag") or
 * as a count ("aantal"). It keeps only the previous mode, as "t" or "f", and undoing it stores
 * that mode again.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;

public class SwitchBudgetShowMode extends LogboekItem
{
	public boolean prev_mode_is_budget;
	
	public SwitchBudgetShowMode(boolean mode_is_bedrag,String text)
	{
		super(text);
		prev_mode_is_budget = mode_is_bedrag;
	}
	
	public SwitchBudgetShowMode(String[] split)
	{
		super(split);
		prev_mode_is_budget = split[3].equals("t");
	}
	
	@Override
	public String ItemData()
	{return prev_mode_is_budget ? "t" : "f";}
	
	@Override
	public String LogboekTextToShow(Context c)
	{
		// The new mode is always taken as the opposite of the previous one.
		return "Oude mode: "+(prev_mode_is_budget ? "bedrag" : "aantal") + ", nieuwe mode: " +
				(prev_mode_is_budget ? "aantal" : "bedrag");
	}
	
	@Override
	public String Soort()
	{return "RBWM";}
	
	@Override
	public String KindLong()
	{return "Resterend budget weergave modus";}
	
	@Override
	public boolean GaTerug(Logboek l, Context c)
	{
		// Stores "t" when the previous mode was the amount mode and an empty value otherwise; it
		// returns true without calling super.GaTerug.
		GegevensBeheren.GegevensOpslaan(prev_mode_is_budget ? "t" : "","number_or_budget_is_budget",c );
		return true;
	}
}
