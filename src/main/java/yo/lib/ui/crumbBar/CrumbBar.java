/*
 * Lays out a row of page-indicator sprites: one shared sprite marks the selected position and a
 * pool of myCount-1 plain sprites fills the others. The setters only store a value and invalidate.
 * doLayout then trims or grows the pool, places every sprite centred on the bar and sets the bar's
 * height.
 */
package yo.lib.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.render.ImageSprite;
import rs.lib.render.TextureRegion;
import rs.lib.ui2.Container;

public class CrumbBar extends Container {
	private int myCount = 0;
	private int mySelectedIndex = 0;
	private ImageSprite mySelectedCrumb;
	private TextureRegion myCrumbTexture;
	/**
	 * Holds only the unselected crumbs, so its target size is myCount-1; the selected position
	 * always uses mySelectedCrumb.
	 */
	private ArrayList<ImageSprite> myCrumbs = new ArrayList<ImageSprite>();

	@Override
	protected void doLayout() {
		float scale = stage.getUiManager().scale;
		// Nothing is built until both textures are set, so the setters may be called in any order.
		if (myCrumbTexture == null || mySelectedCrumb == null) return;
		int n = myCrumbs.size();
		// Trims from the end down to myCount-1; with myCount 0 no trimming happens.
		if (myCount != 0 && (myCount - 1) < myCrumbs.size()) {
			while ((myCount - 1) < n) {
				ImageSprite crumb = myCrumbs.remove(n - 1);
				n--;
				removeChild(crumb);
			}
		}
		
		if (myCount <= 1) return;

		if ((myCount - 1) > n) {
			while(n < myCount - 1) {
				ImageSprite crumb = new ImageSprite(myCrumbTexture);
				myCrumbs.add(crumb);
				addChild(crumb);
				n++;
			}
		}

		// An out-of-range selection leaves the sprites where they were and keeps the old height.
		if (mySelectedIndex >= myCount) return;
		
		if (mySelectedCrumb.parent == null) {
			addChild(mySelectedCrumb);
		}
		
		float spacing = 16 * scale;
		float marginY = 4 * scale;
		
		int index = 0;
		for (int i = 0; i < myCount; i++) {
			ImageSprite crumb;
			if (mySelectedIndex == i)
				crumb = mySelectedCrumb;
			else {
				crumb = this.myCrumbs.get(index);
				index++;
			}
			// Centres the row; myCount 4 and spacing 16 puts centres at
			// width/2 -24, -8, 8, 24.
			float x = (float)Math.floor(getWidth() / 2.0f + (i - myCount / 2.0 + 0.5) * spacing - crumb.getWidth() / 2.0f);
			crumb.setX(x);
			// Centres each crumb vertically on marginY, so the row straddles the bar's top margin
			// line.
			float y = (float)Math.floor(marginY - crumb.getHeight() / 2.0f);
			crumb.setY(y);
		}
		
		float height = marginY + mySelectedCrumb.getHeight() + 2f;
		setSizeInternal(getWidth(), height, false);
	}
	
	public void setCount(int value) {
		if (myCount == value) return;
		myCount = value;
		invalidate();
	}

	public void setSelectedIndex(int value) {
		if (mySelectedIndex == value) return;
		mySelectedIndex = value;
		invalidate();
	}

	public void setSelectedCrumbTexture(TextureRegion value) {
		if (mySelectedCrumb != null) {
			removeChild(mySelectedCrumb);
		}
		// The new sprite has no parent, so the check in doLayout adds it on the next layout.
		mySelectedCrumb = new ImageSprite(value);
		invalidate();
	}

	public void setCrumbTexture(TextureRegion value) {
		myCrumbTexture = value;
		invalidate();
	}

}
