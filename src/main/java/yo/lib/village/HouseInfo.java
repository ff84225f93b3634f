package yo.lib.village;

/**
 * Wake and sleep hours and lighting data for one village house; kind is null except for special
 * houses such as "tower".
 */
public class HouseInfo {
	public float wakeHour;
	public float sleepHour;
	public boolean hasGarland;
	public String kind;
	public String name;
	public HouseInfo (String name, float wakeHour, float sleepHour)
	{
		// Defaults to no garland and no kind.
		this(name, wakeHour, sleepHour, false);
	}

	public HouseInfo (String name, float wakeHour, float sleepHour, boolean hasGarland)
	{
		this(name, wakeHour, sleepHour, hasGarland, null);
	}
	
	public HouseInfo (String name, float wakeHour, float sleepHour, boolean hasGarland, String kind)
	{
		this.name = name;
		this.wakeHour = wakeHour;
		this.sleepHour = sleepHour;
		this.hasGarland = hasGarland;
		this.kind = kind;
	}
}
