package be.lorvato.kljm_kdrankkaarten.Logboek.DrinkOptions;

/**
 * Interface voor alle logboek items die een drink option bevatten.
 * HasDrinkOption() geeft true terug als het item (vorige en/of nieuwe) drink option dezelfde ID heeft
 * als de drink option met het meegegeven id.
 */
public interface DrinkOptionItem
{boolean HasDrinkOption(long id);}
