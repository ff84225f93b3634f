/*
 * Animates hearts rising from a Man's head. start reads the head's base height, spawns one heart
 * and arms a 1500-unit timer. Each tick then moves every heart up, grows it, fades it out above
 * the head and removes it once fully faded, and spawns another heart when the timer runs out. tick
 * does nothing until start has set myIsRunning.
 */
package yo.lib.town.man;

import java.util.ArrayList;

import dragonBones.Bone;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.util.RandomUtil;

public class ManHeartsController {

	private Man myMan;

	private ArrayList<DisplayObject> myHearts = new ArrayList<DisplayObject>();
	private boolean myIsRunning = false;
	/**
	 * -1 means no spawn is pending.
	 */
	private float mySpawnTimer = -1;

	private float myBaseY;
	private float myYSpeed = 1;
	
	private float myScaleSpeed = 1;

	public ManHeartsController (Man man) 
	{
		myMan = man;
		// Rise speed is 0.015 per unit of deltaTime, scaled by the landscape's vector scale.
		myYSpeed = myMan.getLandscape().getVectorScale() * 0.01f * 1.5f;
		myScaleSpeed = 0.00005f;
	}
		

	public void dispose () 
	{
	}

	
	public void start () 
	{
		Bone headBone = myMan.getBody().getCurrentArmature().findBone("Head");
		DisplayObjectContainer headDisplay = (DisplayObjectContainer)headBone.getDisplay();
		// Element 5 of the head display's custom transform becomes the base Y for spawning and
		// fading.
		myBaseY = headDisplay.getCustomTransform()[5];

		myIsRunning = true;
		scheduleNextSpawn();
		spawn();
	}


	public void tick (float deltaTime) 
	{
		if (myIsRunning) {
			float scale = myMan.getLandscape().getVectorScale();
	
			for (int i = 0, count = myHearts.size(); i < count; i++) {
				DisplayObject heart = myHearts.get(i);
				heart.setY(heart.getY() - myYSpeed * deltaTime);
				float s = heart.getScaleX() + myScaleSpeed * deltaTime;
				heart.setScaleX(s);
				heart.setScaleY(s);
				// Fading begins 40*scale above the base and lasts 20*scale. With scale 1 and
				// myBaseY 100, dy is 60; a heart at y 50 gets alpha (20-10)/20 = 0.5, and a heart
				// above y 40 goes negative and is removed.
				float dy = myBaseY - 40 * scale;
				float a = 1;
				if (heart.getY() < dy) {
					float de = 20 * scale;
					a = (de - (dy - heart.getY())) / de;
				}
				if (a < 0) {
					// Removal shifts later hearts down, so i and count both drop by one, which
					// makes the loop visit the next heart.
					myHearts.remove(i);
					i--;
					myMan.getContainer().removeChild(heart);
					count--;
					a = 0;
				}
				
				heart.setAlpha(a);
			}
	
			if (mySpawnTimer != -1) {
				mySpawnTimer -= deltaTime;
				if (mySpawnTimer < 0) {
					spawn();
					mySpawnTimer = -1;
					scheduleNextSpawn();
				}
			}
		}
	}
	
	
	private void scheduleNextSpawn () 
	{
		mySpawnTimer = 1500;
	}

	
	private void spawn () 
	{
		float scale = myMan.getLandscape().getVectorScale();
		ImageSprite heart = (ImageSprite)myMan.getLandscape().getYoStage().getTextures().landscapeShareTask.getSpriteTree().buildDisplayObject("Heart");
		// A pivot at half the width centres the heart horizontally on its x.
		heart.setPivotX(heart.getWidth() / 2);
		float s = 0.8f * scale;
		heart.setScaleX(s);
		heart.setScaleY(s);
		myMan.getContainer().addChild(heart);
		myHearts.add(heart);
		heart.setAlpha(RandomUtil.randomInRange(0.5f, 1f));
		heart.setX(RandomUtil.randomInRange(-4f, 4f) * scale);
		heart.setY(myBaseY - scale * 4f);
	}
}
