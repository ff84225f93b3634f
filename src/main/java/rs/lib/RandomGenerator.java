/*
 * Multiplicative congruential generator with multiplier 16807 and modulus 2^31. A seed in [0,1) is
 * scaled to an integer state, and each draw multiplies the state, reduces it and scales it back
 * down.
 */
package rs.lib;

public class RandomGenerator {

    /**
     * Constructor
     */
    public RandomGenerator() {
      // A NaN seed makes setSeed take its seed from Math.random.
      this(Float.NaN);
    }
    
    /**
     * Constructor
     */
    public RandomGenerator(float a_seed) {
      setSeed(a_seed);
    }
    
    /**
     * Set seed after integer (read from state parameter).
     */
    public void setState(float a_state) {
      // An out-of-range state is replaced by Math.random(), a value below 1, which the +1 below
      // turns into state 1.
      if (a_state < 0 || a_state > MODULUS) {
        Log2.warning("RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + a_state + ", seed is assigned random value");
        a_state = (float)Math.random();
      }

      m_seed = a_state+1;
      // The +1 keeps a state of 0 from staying 0, since a zero state would make every later draw
      // 0.
      m_state = (long)a_state+1;
    }
    
    /**
     * Set seed as float between 0 and 1.
     */
    public void setSeed(float a_seed) {
      if (Float.isNaN(a_seed)) a_seed = (float)Math.random();
      
      if (a_seed < 0 || a_seed >= 1.0f) {
        Log2.error("RandomGenerator.setSeed(). Unexpected seed value. seed=" + a_seed + ", seed instanceof assigned random value");
        a_seed = (float)Math.random();
      }
      
      // Example: seed 0.5 gives floor(0.5*2^31) = 1073741824, which is stored as state 1073741825.
      setState((int)Math.floor(a_seed*MODULUS));
    }
    
    /**
     * Get random number between 0 (inclusive) and 1 (exclusive). 
     */
    public float nextFloat() {
      // Scales the new state down by 2^31.
      return advance()/2147483648f;
    }
    
    /**
     * Get random number between 0 (inclusive) and 1 (exclusive). 
     */
    public float nextRandom() {
      return nextFloat();
    }
    
    private float advance() {
      // The product fits in a long because the state is below 2^31 and the multiplier is 16807;
      // the mod keeps the state below 2^31.
      m_state = (16807L*m_state)%2147483648L;
      m_seed = m_state;
      return m_seed;       
    }

    public static float MODULUS = (float)Math.pow(2, 31);
    
    private float m_seed;

    private long m_state;
  }
