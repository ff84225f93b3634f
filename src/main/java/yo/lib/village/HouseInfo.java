package yo.lib.village;

/**
 * Placement and lighting data for one village house; kind is null except for special houses such
 * as "tower".
 */
public class HouseInfo {
	public float posX;
	public float posY;
	public boolean hasGarland;
	public String kind;
	public String name;
	public HouseInfo (String name, float posX, float posY)
	{
		// Defaults to no garland and no kind.
		this(name, posX, posY, false);
	}

	public HouseInfo (String name, float posX, float posY, boolean hasGarland)
	{
		this(name, posX, posY, hasGarland, null);
	}
	
	public HouseInfo (String name, float posX, float posY, boolean hasGarland, String kind)
	{
		this.name = name;
		this.posX = posX;
		this.posY = posY;
		this.hasGarland = hasGarland;
		this.kind = kind;
	}
}
