/*
 * Blends two packed color integers with ColorUtil.blend at the given fraction; a null value fails
 * when unboxed.
 */
package rs.lib.animation2;

import rs.lib.color.ColorUtil;

public class ColorEvaluator implements Evaluator<Integer> {

	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		int start = startValue;    
		int end = endValue;    
		return ColorUtil.blend(start, end, fraction);
	}

}
