/*
 * Overlays one shaped sprite on a cumulus cloud for a limited life. A 15 fps timer updates elapsed
 * time, crossfades between the sprite and the cloud image, and sways and bobs the overlay. For the
 * first 2 s the sprite fades in while the cloud image fades out. After 30 s it fades back over 2
 * s, then disposes, which stops the timer and clears the cloud's reference to it.
 */
package yo.lib.stage.sky.clouds.classicCloudField;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.SpriteSheet;
import rs.lib.util.NumberUtil;
import rs.lib.util.Timer;

public class AmelieCloud extends DisplayObjectContainer {
	private EventListener playTick = new EventListener() {
		@Override
		public void onEvent (Event event) {
			long now = System.currentTimeMillis();
			myMs = now - myStartMs;
			updateLight();
			float scaleX = myFlipX ? -1 : 1;
			float scaleY = myFlipY ? -1 : 1;
			// Scales the overlay so its unscaled height matches the cloud image height.
			float s = myCloud.image.getHeight() / myHeight;
			setScaleX(scaleX * s);
			setScaleY(scaleY * s);
			setPivotX(myWidth / 2);
			setPivotY(myHeight / 2);
			float x = myWidth / 2;
			float y = myHeight / 2;
			// Swing in degrees follows a sine of elapsed seconds, and the vertical bob is 2 pixels
			// at twice that frequency.
			float a = (float)(myAngleAmplitude * Math.sin((float)myMs / 1000));
			setRotation((float)(a * Math.PI / 180));
			y = (float)(y + 2 * Math.sin(2 * (float)myMs / 1000));
			setX(x);
			setY(y);
		}
	};
	private float[] colorTransform = ColorTransform.createIdentity();
	private ClassicCumulusCloud myCloud;
	private SpriteSheet myClipSet;
	private float myLifeIntervalMs = 30000;
	private float myWidth;
	private float myHeight;
	private boolean myFlipX = false;
	private boolean myFlipY = false;
	private long myStartMs = 0;
	private long myMs = -1;
	private float myAngleAmplitude = 0;
	private Timer myPlayTimer = new Timer(1000 / 15);

	public AmelieCloud (ClassicCumulusCloud c, SpriteSheet clipSet) {
		myPlayTimer.tickDispatcher.add(playTick);
		myCloud = c;
		myClipSet = clipSet;
		addChild(myClipSet);
		// Dividing out the clip scale gives the clip's unscaled size.
		myWidth = myClipSet.getWidth() / myClipSet.getScaleX();
		myHeight = myClipSet.getHeight() / myClipSet.getScaleY();

		float s = c.getSpeed();
		// Speed is floored at 40, so the swing amplitude is at least 2 degrees; e.g. speed 60
		// gives 3.
		if (s < 40) s = 40;
		myAngleAmplitude = s / 20;
		myPlayTimer.start();
		myStartMs = System.currentTimeMillis();
	}

	@Override
	protected void doDispose () {
		myPlayTimer.stop();
		myPlayTimer.tickDispatcher.remove(playTick);
		myCloud.setAmelieCloud(null);
	}

	public void updateLight () {
		if (myMs < 2000) {
			myClipSet.setVisible(true);
			// e.g. 500 ms elapsed gives sprite alpha 0.25 and cloud image alpha 0.75.
			float alpha = NumberUtil.interpolate(myMs, 0, 2000, 0, 1);
			myClipSet.setAlpha(alpha);
			myCloud.image.setAlpha(1 - alpha);
		}
		else if (myMs > myLifeIntervalMs) {
			float tail = myMs - myLifeIntervalMs;
			if (tail < 2000) {
				float alpha = NumberUtil.interpolate(tail, 0, 2000, 0, 1);
				myClipSet.setAlpha(1 - alpha);
				myCloud.image.setAlpha(alpha);
			}
			else {
				myCloud.image.setAlpha(1);
				dispose();
			}
		}
		else {
			myClipSet.setColorTransform(colorTransform);
			myCloud.image.setAlpha(0);
		}
	}

	public void setFlipX (boolean value) {
		myFlipX = value;
	}

	public void setFlipY (boolean value) {
		myFlipY = value;
	}

	public SpriteSheet getClipSet () {
		return myClipSet;
	}

}
