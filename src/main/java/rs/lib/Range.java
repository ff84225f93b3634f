/*
 * Holds a float start/end pair and derives a midpoint and uniform random values from it; a NaN end
 * collapses the range to its start.
 */
package rs.lib;

public class Range implements LevelRange {
	 public Range(float a_start, float a_end) {
		setRange(a_start, a_end);
	}
	
	 public void setRange(float a_start, float a_end) {
		 m_start = a_start;
		 // Example: setRange(3, NaN) gives start 3 and end 3, so getRandom always returns 3.
		 m_end = Float.isNaN(a_end) ? a_start : a_end;
	 }
	 
	public void set(float a_start, float a_end) {
		setRange(a_start, a_end);
	}

	public float getStart() {
		return m_start;
	}

	public float getEnd() {
		return m_end;
	}

	public float getMin() {
		return m_start;
	}

	public float getMax() {
		return m_end;
	}

	public float random() {
		return getRandom();
	}

	public float getMiddle() {
		// Example: start 2, end 6 gives 2 + 4/2 = 4.
		return getStart2() + (getEnd2()-getStart2())/2; 
	}

	public float getStart2() {
		return m_start;
	}
	
	public float getEnd2() {
		return m_end;
	}
	
	public float getRandom() {
		// Start plus Math.random() times the span; when end is below start, the result falls
		// between end and start.
		return (float) (getStart2() + Math.random()*(getEnd2()-getStart2()));
	}
	
	@Override
	public String toString() {
	 return "getStart()=" + getStart2() + ", getEnd()=" + getEnd2();
	}

	private float m_start;
	private float m_end;
}
