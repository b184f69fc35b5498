/*
 * Log entry for a password change, which stores no extra data and whose undo succeeds without
 * restoring the old password, as its text tells the user.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek;

import android.content.Context;

public class VeranderDefaultPas extends LogboekItem
{
	public VeranderDefaultPas(String[] split)
	{super(split);}
	
	public VeranderDefaultPas(String text)
	{super(text);}
	
	@Override
	public String ItemData()
	{return "";}
	
	@Override
	public String LogboekTextToShow(Context c)
	{return "Wachtwoord veranderd\n(zal NIET naar het oude veranderd worden bij het teruggaan)";}
	
	@Override
	public String KindLong()
	{return "Verander pas";}
	
	@Override
	public String Soort()
	{return "VDP";}
	
	/**
	 * Returns true without calling super.GaTerug, so the undo goes ahead while the password stays
	 * as it is.
	 */
	@Override
	public boolean GaTerug(Logboek logboek, Context c)
	{
		return true;
	}
}
