package rs.lib;

import java.util.ArrayList;

/**
 * Implements "shuffle bag" algorithm using RandomGenerator and specified size to fill the bag.
 * Picks random results from the fixed set placing each pick into "drawn" array.
 */
public class ShuffleBag {
	
	 /** 
	  * Specify fill size and limit of random picks to draw before "reshuffle".
	  */
	 public ShuffleBag(int aSize, int aLimit) {
		 // Cooldown -1 means no cooldown.
		 this(aSize, aLimit, -1);
	 }
	 
	 /**
	  * Specify "size" - the amount of items to start with.
	  * "limit" means how many draws are done before reshuffle.
	  * "cooldown" is the number of iterations to make before  avoiding repetition of recent results. Use -1 fro "no delay".
	  */
	 public ShuffleBag(int aSize, int aLimit, int aCooldown) {
	   this(aSize, aLimit, aCooldown, Float.NaN);
	 }
	 
	 /**
	  * Specify "size" - the amount of items to start with.
	  * "limit" means how many draws are done before reshuffle.
	  * "cooldown" is the number of iterations to make before  avoiding repetition of recent results. Use -1 fro "no delay".
	  * "seed" value to initiate RandomGenerator, specify NaN if it is unimportant.
	  */
	 public ShuffleBag(int aSize, int aLimit, int aCooldown, float aSeed) {
	   mySize = aSize;
	   myLimit = aLimit;
	   // A limit of -1, or one above size, is clamped to size.
	   if (myLimit == -1 || myLimit > mySize) myLimit = mySize;
	   myCooldown = aCooldown;
	   // A cooldown that does not exceed the limit has no effect, so it is turned off.
	   if (myLimit != -1 && myCooldown <= myLimit) myCooldown = -1;
	   myDrawn = new ArrayList();
   	 myRefilling = true;
	   myRandom = new RandomGenerator(aSeed);
     refill();
	 }
	 
	 public int next() {
	   int result;
	   // A bag of size -1 always yields -1. A bag of size 0 throws here, because there is nothing
	   // to pick.
	   if (mySize == -1) result = -1;
	   else {
	     int resultIndex = (int)Math.floor(myRandom.nextFloat()*myAvailable.size());
	     result = myAvailable.get(resultIndex);
	     int drawLimit = myLimit;
	     // During the first fill, the cooldown (if set) replaces the limit as the point at which
	     // drawn items start coming back.
	     if (myRefilling && myCooldown != -1) drawLimit = myCooldown;
	     if (drawLimit != -1) {
	       myAvailable.remove(resultIndex);
	       myDrawn.add(result);
	       if (myDrawn.size() >=  drawLimit) {
	         if (myRefilling) {
	           // On the first overflow, the oldest drawn items are returned until fewer than limit
	           // remain. Example: limit 3 leaves the last 2 results unavailable.
	           while (myDrawn.size() != 0 && (myLimit == -1 || myDrawn.size() >= myLimit)) {
	             int index;
	             index = myDrawn.remove(0);
	             myAvailable.add(index);
	           }
	           myRefilling = false;
	         }
	         else {
	           // Steady state: each draw returns the oldest drawn item, so a result cannot repeat
	           // within the next limit-1 draws.
	           int index;
	           index = myDrawn.remove(0);
	           myAvailable.add(index);
	         }
	       }
	     }
	   }
	   
	   return result;
	 }
	 
	 private void refill() {
	   myAvailable = new ArrayList(Math.max(mySize, 0));
	   for (int i = 0 ; i < mySize ; i++) myAvailable.add(i);
	 }
	 
	 private ArrayList<Integer> myAvailable;
	 private ArrayList<Integer> myDrawn;
	 private int mySize;
	 private int myLimit;
	 private int myCooldown;
	 private boolean myRefilling;
	 private RandomGenerator myRandom;
}
