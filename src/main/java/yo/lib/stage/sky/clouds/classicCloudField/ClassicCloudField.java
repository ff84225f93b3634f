/*
 * Keeps a horizontally drifting field of cumulus cloud sprites. The number of clouds follows the
 * view size, a height ratio and a density, and the field cross-fades between a current state and a
 * next state. Setters only store values and clear validity flags; doValidate then either rebuilds
 * everything or rebalances the cloud set, applies the transition alpha and pushes the shared color
 * transform. A cache holds every cloud created, with the active ones in its leading slots, so a
 * removed cloud is reused before a new one is built. tick moves each active cloud by a speed
 * scaled to its pseudo depth.
 */
package yo.lib.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.RandomIndexPicker;
import rs.lib.Range;
import rs.lib.color.ColorTransform;
import rs.lib.ui3.ValidatedContainer;
import rs.lib.atlas.TextureAtlas;
import rs.lib.render.TextureRegion;
import rs.lib.util.CoreUtil;
import rs.lib.util.StringUtil;

public class ClassicCloudField extends ValidatedContainer {
	private boolean myLightingEnabled = false;
	/**
	 * Position in the fade from the current state to the next; reflectTransitionPhase turns it
	 * into the alpha of the transition clouds.
	 */
	private float myTransitionPhase = 1;
	/**
	 * Subset of myClouds whose alpha follows the phase; balanceClouds tops it up to the difference
	 * between the two cloud counts.
	 */
	private ArrayList<ClassicCumulusCloud> myTransitionClouds = new ArrayList<ClassicCumulusCloud>();
	private float myDensity = 0.5f;
	private float myHeightRatio = 0;
	private float myNextDensity = 0.5f;
	private float myNextHeightRatio = 0;
	private int myCount = 0;
	private int myNextCount = 0;
	/**
	 * Drift per second before depth scaling; a negative value moves clouds toward x = 0.
	 */
	private float mySpeed = -12.0f;
	/**
	 * Scale times z, so a cloud's scale falls in inverse proportion to its pseudo depth.
	 */
	private float myIdentityScaleZ = 1.0f;
	private boolean myIsAllValid = false;
	private boolean myIsTransitionValid = false;
	private boolean myIsCloudCountValid = false;
	private boolean myIsColorTransformValid = false;
	private float[] myColorTransformVector = ColorTransform.createIdentity();
	public boolean debugLayout = false;

	private TextureAtlas myAtlas;
	private String myTextureNamePrefix;
	private RandomIndexPicker myCloudRandomIndexPicker;
	/**
	 * Active clouds; the same clouds occupy the first myClouds.size() slots of myCloudCache, in
	 * any order.
	 */
	private ArrayList<ClassicCumulusCloud> myClouds;
	private ArrayList<ClassicCumulusCloud> myCloudCache;
	/**
	 * Pseudo-z range from which each newly placed cloud draws a random depth.
	 */
	private Range myZRange;
	private AmelieClouds myAmelieClouds;

	public ClassicCloudField(TextureAtlas atlas, String textureNamePrefix, int textureCount) {
		myAtlas = atlas;
		myTextureNamePrefix = textureNamePrefix;
		myCloudRandomIndexPicker = new RandomIndexPicker(textureCount, textureCount, textureCount);
		name = "ClassicCloudField";
		myClouds = new ArrayList<ClassicCumulusCloud>();
		myCloudCache = new ArrayList<ClassicCumulusCloud>();
		myZRange = new Range(1000.0f, 20000.0f);
		myAmelieClouds = new AmelieClouds(this);
	}

	@Override
	protected void doDispose () {
		myAmelieClouds.dispose();
		int n = myCloudCache.size();
		for (int i = 0; i < n; i++) {
			// The cache holds every cloud ever created, active ones first, so each is disposed once.
			ClassicCumulusCloud cloud = myCloudCache.get(i);
			cloud.dispose();
		}
		myCloudCache.clear();
		myCloudCache = null;
		myClouds.clear();
		myClouds = null;
		myTransitionClouds.clear();
		myTransitionClouds = null;
	}

	@Override
	public void setSize (float width, float height) {
		// A size change forces a full rebuild at the next validation, because cloud counts and
		// placement depend on width and height.
		if (myWidth != width || myHeight != height) {
			if (Log2.enabled && height < 0) Log2.error("height is less than zero, width=" + width + ", height=" + height);
			super.setSize(width, height);
			myIsAllValid = false;
		}
	}

	@Override
	protected void doValidate () {
		if (!myIsAllValid) {
			myIsAllValid = true;
			totalUpdate();
		} else {
			// A count change alters the transition list, so the phase is re-applied here too,
			// which is why the transition-only branch is an else.
			if (!myIsCloudCountValid) {
				myIsCloudCountValid = true;
				balanceClouds();
				reflectTransitionPhase();
				updateLight();
			} else if (!myIsTransitionValid) {
				myIsTransitionValid = true;
				reflectTransitionPhase();
			}
			if (!myIsColorTransformValid) {
				myIsColorTransformValid = true;
				updateLight();
			}
		}
	}

	public void setTransitionPhase (float value) {
		if (myTransitionPhase != value) {
			myTransitionPhase = value;
			myIsTransitionValid = false;
			invalidate();
		}
	}

	private void totalUpdate () {
		clear();
		balanceClouds();
		reflectTransitionPhase();
		updateLight();
	}

	private void clear () {
		int n = myClouds.size();
		for (int i = 0; i < n; i++) {
			// Index 0 is taken each pass because removeCloud shrinks the list; n is read before
			// the loop starts.
			ClassicCumulusCloud cloud = myClouds.get(0);
			removeCloud(cloud);
		}
		myTransitionClouds.clear();
		myCount = 0;
		myNextCount = 0;
	}

	private void balanceClouds () {
		// Both counts are derived from current size, so a resize between validations also changes
		// them.
		int count = computeCloudCount(myDensity, myHeightRatio);
		int nextCount = computeCloudCount(myNextDensity, myNextHeightRatio);
		// Unchanged counts mean the current set already fits, so no cloud is moved.
		if (myCount == count && myNextCount == nextCount) return;
		myCount = count;
		myNextCount = nextCount;
		int maxCount = Math.max(count, nextCount);
		int minCount = Math.min(count, nextCount);
		int transitionCount = maxCount - minCount;
		int n;
		n = myTransitionClouds.size();
		// A transition cloud at alpha 1 is fully shown, so it leaves the list and stays as a
		// regular cloud.
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = myTransitionClouds.get(i);
			if (!myClouds.contains(cloud)) throw new RuntimeException("cloud is missing in myClouds");
			if (cloud.getAlpha() == 1) {
				myTransitionClouds.remove(i);
				i--;
				n--;
			}
		}
		// Clouds beyond the larger count are removed, first from the end of the transition list,
		// then from the end of myClouds.
		int removeCount = Math.max(0, myClouds.size() - maxCount);
		n = myTransitionClouds.size();
		for (int i = 0; i < n; i++) {
			if (removeCount == 0) break;
			removeCount--;
			ClassicCumulusCloud cloud = myTransitionClouds.remove(myTransitionClouds.size() - 1);
			if (!myClouds.contains(cloud)) throw new RuntimeException("cloud is missing in myClouds");
			removeCloud(cloud);
			cloud.setAlpha(1);
		}
		if (removeCount > myClouds.size()) {
			throw new RuntimeException("Unexpected removeCount=" + removeCount + ", myClouds.size()=" + myClouds.size());
		}
		for (int i = 0; i < removeCount; i++) {
			removeCloud(myClouds.get(myClouds.size() - 1));
		}
		// New clouds spread over the height band of whichever state has more clouds, since that
		// state shows all of them.
		float heightRatio = myCount > myNextCount ? myHeightRatio : myNextHeightRatio;
		if (maxCount > myClouds.size()) {
			int addCount = maxCount - myClouds.size();
			for (int i = 0; i < addCount; i++) {
				ClassicCumulusCloud cloud = requestCloud();
				if (cloud == null) {
					Log2.warn("Cloud was not generated");
					// A missing texture ends the loop, leaving fewer than maxCount clouds.
					break;
				}
				addChild(cloud);
				myClouds.add(cloud);
				// setPseudoZ must run before placement, because it sets the scale that
				// randomiseCloudLocation reads through getWidth and getHeight.
				cloud.setPseudoZ(myZRange.getMin() + (float) Math.random() * (myZRange.getMax() - myZRange.getMin()));
				cloud.setAlpha(1);
				cloud.setVisible(true);
				cloud.setColorTransform(myColorTransformVector);
				randomiseCloudLocation(cloud, heightRatio);
				// New clouds fill the transition list first, until it holds transitionCount
				// clouds.
				if (myTransitionClouds.size() < transitionCount) {
					myTransitionClouds.add(cloud);
				}
			}
		}
		if (myTransitionClouds.size() < maxCount - minCount) {
			int addCount = maxCount - minCount - myTransitionClouds.size();
			for (int i = 0; i < addCount; i++) {
				// Each extra transition cloud is found by scanning circularly from a random start
				// for one not yet listed; if every cloud is listed, none is added.
				int index = (int) (myClouds.size() * Math.random());
				n = myClouds.size();
				for (int j = 0; j < n; j++) {
					ClassicCumulusCloud cloud = myClouds.get((index + j) % n);
					if (!myTransitionClouds.contains(cloud)) {
						myTransitionClouds.add(cloud);
						break;
					}
				}
			}
		}
	}

	private void reflectTransitionPhase () {
		// Clouds fade out instead of in when the cloud count decreases
		float phase = myTransitionPhase;
		// Example: count 8 and next 5 give 3 transition clouds, which are opaque at phase 0 and
		// fully transparent at phase 1; with 5 and 8 the reverse holds.
		if (myNextCount < myCount) phase = 1 - myTransitionPhase;
		int n = myTransitionClouds.size();
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = myTransitionClouds.get(i);
			cloud.setAlpha(phase);
			// Phase 0 only sets alpha to zero and never hides a cloud; a hidden cloud is shown
			// again, with the current color transform, once its alpha is non-zero.
			if (phase != 0 && !cloud.isVisible()) {
				cloud.setVisible(true);
				cloud.setColorTransform(myColorTransformVector);
			}
		}
	}

	private int computeCloudCount (float density, float heightRatio) {
		int count = 0;
		// NaN gets past the range check in the setters, because comparisons with NaN are false,
		// and then yields zero here with a warning.
		if (density != 0) {
			if (Float.isNaN(density)) {
				Log2.warn("MaggieCloudField.createClouds(), density is NaN");
			} else {
				// Example: width 1000, height 500, ratio 0.4, density 0.5 give 1000 * 500 * 0.4 /
				// 20000 * 0.5 = 5; fractions are truncated.
				count = (int) (myWidth * myHeight * heightRatio / 20000 * density);
			}
		}
		return count;
	}

	private void removeCloud (ClassicCumulusCloud cloud) {
		int index = myClouds.indexOf(cloud);
		myClouds.remove(index);
		// Keep active clouds at the front of the cache, move the removed one right after them
		index = myCloudCache.indexOf(cloud);
		int n = myClouds.size();
		// Example: with active A, B, C in slots 0 to 2, removing A leaves n = 2, so C moves to
		// slot 0 and A to slot 2, just past the active prefix.
		myCloudCache.set(index, myCloudCache.get(n));
		myCloudCache.set(n, cloud);
		removeChild(cloud);
	}

	private void randomiseCloudLocation (ClassicCumulusCloud cloud, float heightRatio) {
		// x lies between -width and myWidth, so a cloud may start partly or fully beyond either
		// edge.
		float x = (float) (-cloud.getWidth() + (myWidth + cloud.getWidth() * 2) * Math.random());
		// y lies between -2h/3 and -2h/3 + max(0, myHeight * heightRatio - h/3); for height 500,
		// ratio 0.4 and h 60 that is -40 to 140.
		float y = (float) (-cloud.getHeight() * 2 / 3 + Math.max(0, (myHeight * heightRatio + cloud.getHeight() * 2 / 3 - cloud
			.getHeight()) * Math.random()));
		cloud.setX(x);
		cloud.setY(y);
	}

	private ClassicCumulusCloud requestCloud () {
		ClassicCumulusCloud cloud;
		int activeLength = myClouds.size();
		// Slot activeLength holds the first inactive cloud, if any.
		if (myCloudCache.size() > activeLength) {
			cloud = myCloudCache.get(activeLength);
			cloud.setVisible(true);
		} else {
			cloud = createCloud();
			if (cloud == null) {
				return null;
			}
			// Names follow creation order, so the third cloud built is cloud_3.
			cloud.name = "cloud_" + (myCloudCache.size() + 1);
			myCloudCache.add(cloud);
		}
		cloud.setColorTransform(myColorTransformVector);
		return cloud;
	}

	private ClassicCumulusCloud createCloud () {
		int index = myCloudRandomIndexPicker.nextIndex();
		// The region name joins the prefix to the picked index through StringUtil.twoDigits; a
		// missing region makes this method return null.
		String name = myTextureNamePrefix + StringUtil.twoDigits(index);
		TextureRegion texture = myAtlas.getRegion(name);
		ClassicCumulusCloud cloud = null;
		if (texture == null) {
			Log2.warn("ClassicCloudField.createCloud(), texture is null, skipped");
		} else {
			cloud = new ClassicCumulusCloud(this, texture);
		}
		return cloud;
	}

	public AmelieClouds getAmelieClouds () {
		return myAmelieClouds;
	}

	public void tick (float deltaMs) {
		int n = myClouds.size();
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = myClouds.get(i);
			tickCloud(cloud, deltaMs);
		}
	}

	private void tickCloud (ClassicCumulusCloud cloud, float deltaMs) {
		// Example: scale 0.5, 16 ms and speed -12 give dx = 0.5 * 0.016 * -12 = -0.096.
		float dx = getScaleForZ(cloud.getPseudoZ()) * (deltaMs / 1000f * mySpeed);
		float newX = cloud.getX() + dx;
		// A cloud whose right edge would pass x = 0 jumps to x = myWidth, and one whose left edge
		// would pass myWidth jumps to -width, so the drift wraps around.
		if (cloud.getX() + cloud.getWidth() + dx < 0) {
			newX = myWidth;
		} else if (cloud.getX() + dx > myWidth) {
			newX = -cloud.getWidth();
		}
		if (newX != cloud.getX()) {
			cloud.setX(newX);
		}
	}

	public float getScaleForZ (float zvalue) {
		// Example: after coupleScaleAndZ(1, 2000), z = 4000 gives a scale of 0.5.
		return myIdentityScaleZ / zvalue;
	}

	public void coupleScaleAndZ (float scale, float zvalue) {
		// Existing clouds keep their size until setPseudoZ is called again, but their drift
		// changes at once, because tickCloud calls getScaleForZ every frame.
		myIdentityScaleZ = scale * zvalue;
	}

	public ArrayList<ClassicCumulusCloud> getClouds () {
		return myClouds;
	}

	public float getSpeed () {
		return mySpeed;
	}

	public void setSpeed (float value) {
		// No invalidation is needed, because tickCloud reads mySpeed on the next tick.
		if (mySpeed != value) {
			mySpeed = value;
		}
	}

	public void setHeightRatio (float value) {
		if (myHeightRatio != value) {
			myHeightRatio = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	public void setDensity (float value) {
		if (value < 0 || value > 1) {
			Log2.warn("Illegal argument value, density = " + value);
			return;
		}
		if (myDensity != value) {
			myDensity = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	public void setNextHeightRatio (float value) {
		if (myNextHeightRatio != value) {
			myNextHeightRatio = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	public void setNextDensity (float value) {
		if (value < 0 || value > 1) {
			Log2.warn("Illegal argument value, density = " + value);
			return;
		}
		if (myNextDensity != value) {
			myNextDensity = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	public void setZRange (Range value) {
		if (!CoreUtil.equalsNullSafe(myZRange, value)) {
			// Only clouds placed after this call draw from the new range.
			myZRange = value;
		}
	}

	private void updateLight () {
		int n = myClouds.size();
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = myClouds.get(i);
			cloud.setColorTransform(myColorTransformVector);
		}
	}

	public float[] getColorTransformVector () {
		// Returns the live array, not a copy; edits reach the clouds after
		// invalidateColorTransform leads to updateLight.
		return myColorTransformVector;
	}

	@Override
	public void invalidateColorTransform () {
		myIsColorTransformValid = false;
		invalidate();
	}

	public boolean getLightingEnabled () {
		return myLightingEnabled;
	}

	public void setLightingEnabled (boolean value) {
		// Re-applies the transform at once rather than waiting for validation.
		myLightingEnabled = value;
		updateLight();
	}

	public TextureAtlas getAtlas () {
		return myAtlas;
	}

}
