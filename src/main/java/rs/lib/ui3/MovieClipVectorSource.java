/*
 * Hands out SpriteSheet arrays while counting holders: the first acquire gets the original array,
 * and each further acquire while the count is above zero gets a fresh clone. release only lowers
 * the count, and dispose2 disposes the originals, after which acquire throws.
 */
package rs.lib.ui3;

import rs.lib.Log2;

public class MovieClipVectorSource {
	private rs.lib.render.SpriteSheet[] original;
	private int counter = 0;

	public MovieClipVectorSource(rs.lib.render.SpriteSheet[] original) {
		this.original = original;
		if (this.original == null) throw new RuntimeException("myOriginal is null");
	}

	public void dispose2() {
		counter = 0;
		if (original == null) return;
		for (int i = 0; i < original.length; i++)
			original[i].dispose();
		original = null;
	}

	public rs.lib.render.SpriteSheet[] acquire() {
		counter++;
		if (original == null) throw new RuntimeException("myOriginal is null");
		return (counter == 1) ? original : MovieClipArrayCopier.cloneArray(original);
	}

	public void release() {
		if (counter == 0) {
			Log2.log("MovieClipVectorSource.release(), myCounter = 0");
			return;
		}
		counter--;
	}


	public interface ReadyListener {
		void onReady(MovieClipVectorSource source);
	}
}
