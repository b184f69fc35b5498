/*
 * Log entry for a change of the device id, keeping the old and new id joined by an underscore.
 * Undoing this entry is always refused.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

public class ToestelIDVeranderd extends LogboekItem
{
	public String vorig_id;
	public String nieuw_id;
	
	public ToestelIDVeranderd(String vorigID,String nieuwID,String text)
	{
		super(text);
		vorig_id = vorigID;
		nieuw_id = nieuwID;
	}
	
	public ToestelIDVeranderd(String[] split)
	{
		super(split);
		// Only the first two underscore pieces are read, so an id that itself holds "_" would not
		// be read back intact.
		vorig_id = split[3].split("_")[0];
		nieuw_id = split[3].split("_")[1];
	}
	
	@Override
	public String ItemData()
	{return vorig_id + "_" + nieuw_id;}
	
	@Override
	public String LogboekTextToShow(Context c)
	{return "vorig ID: "+vorig_id+", nieuw ID: "+nieuw_id;}
	
	@Override
	public String KindLong()
	{return "Toestel ID veranderd";}
	
	@Override
	public String Soort()
	{return "TIDV";}
	
	/**
	 * Returning false here means the id change can never be undone.
	 */
	@Override
	public boolean GaTerug(Logboek l, Context c)
	{return false;}
}
