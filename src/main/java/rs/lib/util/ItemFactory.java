package rs.lib.util;

/**
 * Used to create item according to requirements (when retrieving instances from WeightedItem).
 * See: rs.lib.util.RandomUtil.randomWeightedItem
 */
public interface ItemFactory {
    Object produce();
}
