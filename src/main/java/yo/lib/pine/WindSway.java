/*
 * Animates one pine branch group. The wrap's children become leaf items, except block_mc and p_mc,
 * and a trunk item is made from block_mc or, without one, the wrap itself. Each item starts at a
 * random phase. On every timer tick, advance moves each phase forward by a wind-scaled speed and
 * rotates by the sine of the phase times an amplitude. setWindSpeed derives the amplitudes and
 * speeds from the stage model's wind speed, and colours are recomputed on weather or light
 * changes.
 */
package yo.lib.pine;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class WindSway {

	private float scale = 1;
	private float windSpeed = 0;
	private float swayAmplitude = 0;// in radians
	private float leafAmplitude = 0;//in radians
	private float swaySpeed = 1; // speed of angle change
	private float leafSpeed = 1; // speed of angle change
	
	private float[] snowTransform = ColorTransform.createIdentity();
	
	private YoStageModel stageModel;
	private ArrayList<SwayItem> items;
	private SwayItem trunk;
	public WindSway(YoStageModel stageModel, DisplayObjectContainer wrap, float scale){
		this.stageModel = stageModel;
		this.scale = scale;
		
		items = new ArrayList<SwayItem>();
		
		ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();
		
		DisplayObject block = wrap.getChildByName("block_mc");
		
		for(int i=0, n = wrap.children.size(); i<n; i++){
			DisplayObject ch = wrap.getChildAt(i);
			if (ch == block) continue;
			
			if (ch != null && !CoreUtil.equalsNullSafe(ch.name, "p_mc")){
				children.add(ch);
			}
		}
		
		for(int i=0, n = children.size(); i<n; i++){
			DisplayObject ch = children.get(i);
			SwayItem item = new SwayItem(ch);
			item.angle = (float)(Math.random() * Math.PI * 2);
			this.items.add(item);
		}
		
		DisplayObjectContainer trunkWrap = (DisplayObjectContainer)block;
		// Without block_mc the trunk rotation is applied to the whole wrap, leaves included.
		if (trunkWrap == null) trunkWrap = wrap;
		
		this.trunk = new SwayItem(trunkWrap);
		this.trunk.angle = (float)(Math.random() * Math.PI * 2);
		
		applyWind();
	}
	
	public void release(){
		// After release, neither advance nor applyColors may be called, because both iterate
		// items.
		items = null;
	}
	
	public void advance (){
		float windAbs = Math.abs(this.windSpeed);
		// Phases advance in proportion to the absolute wind speed, so the tree sways faster in
		// stronger wind and not at all in calm.
		float timeScale = windAbs/Log2.timeScale;
		
		// Example: with a wind of 10, a timeScale of 1 and a swaySpeed of 0.75, the phase advances
		// 7.5 degrees, about 0.131 rad, per tick.
		this.trunk.angle += this.swaySpeed * timeScale * Math.PI/180; // angle change 
		
		float trunkAngle = (float)(Math.sin(this.trunk.angle) * this.swayAmplitude);
		this.trunk.rotate(trunkAngle);
		
		float da = (float)((timeScale * this.leafSpeed * Math.PI)/180);
		for(int i=0, n = items.size(); i<n; i++){
			SwayItem item = items.get(i);
			item.angle += da; 
			float leafAngle = (float)(Math.sin(item.angle) * this.leafAmplitude);
			item.rotate(leafAngle);
		}
	}
	
	public void onModelChange(YoStageModelDelta delta){
		if (delta.all || delta.weather) {
			applyWind();
		}
		else if (delta.light) {
			applyColors();
		}
	}
	
	private void applyWind(){
		float windSpeed = this.stageModel.getWindSpeed2d();
		setWindSpeed(windSpeed);
		
		applyColors();
	}
	
	private void applyColors(){
		// The current stage's viewMatrix array is filled for distance 400 and then applied to the
		// trunk and every item.
		float[] matrix = Stage.getCurrent().viewMatrix; 
		
		stageModel.findColorTransform(matrix, 400);
		// Outside winter, snowTransform keeps its previous value, which starts as the identity.
		if (CoreUtil.equalsNullSafe(this.stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			stageModel.findColorTransform(this.snowTransform, 400, "snow");
		}
		
		trunk.applyColors(matrix, snowTransform);
		
		for (int i = 0, n = items.size(); i < n; i++){
			items.get(i).applyColors(matrix, snowTransform);
		}
	}
	
	public void setWindSpeed(float windSpeed){
		// The wind speed starts at 0, so a zero wind at construction leaves the amplitudes at 0
		// and the speeds at 1.
		if (this.windSpeed != windSpeed) {
			this.windSpeed = windSpeed;
			float abs = Math.abs(this.windSpeed);
			// Below an absolute speed of 5 the trunk does not sway; from 5 to 10 the speed is
			// interpolated onto 0 to 2 degrees, then scaled.
			this.swayAmplitude = (float)((abs < 5 ? 0 : NumberUtil.interpolate(abs, 5, 10, 0, 2)) * Math.PI / 180 * this.scale);
			// The leaf amplitude is a fixed 5 degrees times the scale, whatever the wind.
			this.leafAmplitude = (float)(5f * Math.PI / 180 * this.scale);
			this.swaySpeed = NumberUtil.interpolate(abs, 5, 10, 0.5f, 0.75f) * this.scale;
			this.leafSpeed = NumberUtil.interpolate(abs, 5, 10, 1, 1.5f) * this.scale;
		}
	}
}
