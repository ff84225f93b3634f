/*
 * Pairs direction codes 1 with 2 and 3 with 4 (any other code gives 0), and signs 1 and 3
 * negative, all others positive.
 */
package rs.lib;

public class DirectionUtils {

	  public static int pairDirection(int direction) {
	    return direction == 1? 2: 
	            direction == 2? 1: 
	                direction == 3? 4: 
	                    direction == 4? 3: 0;
	  }
	  
	  public static int directionSign(int direction) {
		return direction == 1 || direction == 3 ? -1 : 1;
	  }
}
