/*
 * Log entry for a reset of the consumption counters, keeping the previous reset time and the
 * per-option counts as they were before the reset. The data is stored as the time followed by
 * id_count pairs, separated by semicolons. The entry can list the counts by option name, and
 * undoing it writes the old time and counts back, only while the current counters are still empty.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions;

import android.content.Context;
import android.text.format.Time;

import be.lorvato.kljm_kdrankkaarten.DrinkOptions.DrinkOption;
import be.lorvato.kljm_kdrankkaarten.GegevensBeheren;
import be.lorvato.kljm_kdrankkaarten.Logboek.Logboek;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumedResetData extends LogboekItem
{
	public long prev_reset_time;
	/**
	 * Maps a drink option id to its consumed count; id 0 is shown as "Overig".
	 */
	public Map<Long,Long> prev_consumed_count;
	
	public ConsumedResetData(long prev_reset_tijd,Map<Long,Long> prev_consumed,String text)
	{
		super(text);
		prev_reset_time = prev_reset_tijd;
		prev_consumed_count = prev_consumed;
	}
	
	public ConsumedResetData(String[] split)
	{
		super(split);
		String[] extra = split[3].split(";");
		prev_reset_time = Long.parseLong(extra[0]);
		prev_consumed_count = new HashMap<Long, Long>();
		// Starts at 1 because piece 0 holds the reset time; with no pairs the map stays empty.
		for (int i = 1; i < extra.length; ++i)
		{
			String[] tmp = extra[i].split("_");
			prev_consumed_count.put(Long.parseLong(tmp[0]),Long.parseLong(tmp[1]));
		}
	}
	
	@Override
	public String ItemData()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Long.toString(prev_reset_time));
		// HashMap iteration order is not fixed, so the pairs can come out in any order, which the
		// parser does not mind.
		for (long long_id : prev_consumed_count.keySet())
		{
			sb.append(";" + long_id + "_" + prev_consumed_count.get(long_id));
		}
		return  sb.toString();
	}
	
	@Override
	public String LogboekTextToShow(Context c)
	{
		long tot = 0;
		for (Long count : prev_consumed_count.values())
		{
			tot += count;
		}
		// A total of exactly 1 gives "1 consumptie"; any other total, including 0, adds the plural
		// "s".
		return "van " + Datum(prev_reset_time) + ": "+tot+" consumptie" + (tot == 1 ? "" : "s");
	}
	
	@Override
	public String LogboekExtraTextToShow(Context c)
	{
		StringBuilder sb = new StringBuilder();
		List<DrinkOption> opties = DrinkOption.AllDrinkOptions(c);
		for (Long key : prev_consumed_count.keySet())
		{
			long long_id = key;
			// Lines are joined with newlines, so the first line gets no leading separator.
			if (sb.length() != 0)
				sb.append("\n");
			if (long_id == 0)
			{
				sb.append("   Overig (id: 0): " + String.valueOf(prev_consumed_count.get(0L)));
			}
			else
			{
				String optie = "?";

				for (DrinkOption opt : opties)
				{
					if (opt.id == long_id)
					{
						optie = opt.name;
						break;
					}
				}

				sb.append("   " + optie + " (id: " + long_id + "): " + String.valueOf(prev_consumed_count.get(long_id)));
			}
		}
		return sb.toString();
	}
	
	private String Datum(long date)
	{
		Time time = new Time();
		time.set(date);
		// Time.month counts from 0, hence the +1; for example month 0 in 2020 on day 5 shows as
		// 5/1/2020.
		return Integer.toString(time.monthDay) + "/" + Integer.toString(time.month+1) + "/" + Integer.toString(time.year);
	}
	
	@Override
	public String KindLong()
	{return "Consumpties Reset data";}
	
	@Override
	public String Soort()
	{return "CRD";}
	
	@Override
	public boolean GaTerug(Logboek logboek, Context c)
	{
		if (!super.GaTerug(logboek, c))
			return false;
		
		// check of er in mijn archief nog geen consumpties zitten
		if (!GegevensBeheren.GegevensHalen("drink_options_consumed",c).isEmpty())
			return false;
		
		Long vorige_tijd = Long.parseLong(GegevensBeheren.GegevensHalen("consumed_data_from",c));
		// The stored start time must lie within 1000 of the entry's inherited tijd in either
		// direction, or the undo is refused.
		if ( vorige_tijd - tijd > 1000 || tijd - vorige_tijd > 1000)
			return false;
		
		// Putting back the old start time and the old counts together restores the counters to
		// their state before the reset.
		GegevensBeheren.GegevensOpslaan(Long.toString(prev_reset_time), "consumed_data_from", c);
		DrinkOption.SaveConsumedNumberOfDrinks(prev_consumed_count,c);
		
		return true;
	}
}
