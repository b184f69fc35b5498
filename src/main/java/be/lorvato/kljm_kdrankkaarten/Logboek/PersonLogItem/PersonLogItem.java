/*
 * Base for log entries about one person: it marks them as person-related and reports "/" as the
 * name unless a subclass overrides AboutPersonName.
 */
package be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem;

import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;

public abstract class PersonLogItem extends LogboekItem{
    PersonLogItem(String[] itemArr)
    {
        super(itemArr);
    }
    PersonLogItem(String adminnaam)
    {
        super(adminnaam);
    }
    @Override
    public boolean IsAboutAPerson()
    {
        return true;
    }
    public String AboutPersonName()
    {
        return "/";
    }
}
