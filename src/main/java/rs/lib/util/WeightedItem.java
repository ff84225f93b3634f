package rs.lib.util;

/**
 * Stores prescribed weight for every item.
 */
public class WeightedItem {
	public float weight = 0;
	public ItemFactory item;
	
	/**
	 * No check is made on the weight here; randomWeightedItem expects it to be positive.
	 */
	public WeightedItem(float weight, ItemFactory item) {
		this.weight = weight;
		this.item = item;
	}
}
