/*
 * Draws snow or hail over the stage through a SnowSheet. The sheet is created the first time
 * content becomes visible. After that, a weather change re-reads precipitation, density and wind,
 * while a light-only change just recolours the sheet. The sheet is sized to the box and centred in
 * it.
 */
package yo.lib.stage.cover.snow;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.ValueEvent;
import rs.lib.util.CoreUtil;

import yo.lib.model.YoStyles;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModelDelta;

public class SnowBox extends StagePartBox {
	private SnowSheet mySheet;
	private float[] colorTransform = ColorTransform.createIdentity();
	
public SnowBox(YoStage stage) {
	super(stage);
}

@Override
protected void doDispose() {
	if (mySheet != null) {
		if (!mySheet.isDisposed()) mySheet.dispose();
		mySheet = null;
	}
}

@Override
protected void doStageChange(ValueEvent e) {
	// A full or weather delta reapplies every sheet setting; a light-only delta refreshes only the
	// colour.
	YoStageModelDelta delta = (YoStageModelDelta)e.value;
	if(delta.all || delta.weather){
		update();
	}
	else if(delta.light){
		reflectLight();
	}
}

@Override
protected void doLayout() {
	mySheet.setSize((int)getWidth(), (int)getHeight());
	mySheet.setX(getWidth() / 2);
	mySheet.setY(getHeight() / 2);
}

@Override
protected void doContentVisible(boolean value) {
	if (!value) {
		mySheet.setEnabled(false);
		return;
	}
	if (mySheet == null) {
		// The sheet starts hidden so that update() alone decides whether it appears.
		mySheet = new SnowSheet(myYoStage.getTextures().snowTextureTask.getTexture());
		mySheet.setVisible(false);
		mySheet.setEnabled(isContentVisible());
		mySheet.setPlay(myIsContentPlay);
		addChild(mySheet);
	}
	update();
	mySheet.setEnabled(true);
}

@Override
protected void doContentPlay(boolean value) {
	mySheet.setPlay(value);
}

private void update() {
	Precipitation precipitation = getModel().momentModel.weather.sky.precipitation;
	
	boolean isSnowOrHail = precipitation.isSnow() || precipitation.isHail();
	// Any other precipitation hides the sheet and leaves its earlier settings untouched.
	mySheet.setVisible(isSnowOrHail);
	if (!isSnowOrHail) return;
    
	String intensity = precipitation.intensity;
	// A missing or "unknown" intensity falls back to "regular". A name absent from SNOW_DENSITIES
	// throws, and a NaN density becomes 0.5.
	if(intensity == null){
		Log2.error("Snow intensity is missing");
		intensity = "regular";
	}
	if(CoreUtil.equalsNullSafe(intensity, "unknown")){
		intensity = "regular";
	}
	Float denstity = YoStyles.SNOW_DENSITIES.get(intensity);
    if(denstity == null) {
    	throw new RuntimeException("Unexpected intensiy, intensity=" + intensity);
    }
    if(Float.isNaN(denstity)){
    	Log2.error("SnowBox.update(), invalid intensity. intensity = \"" + intensity + "\"");
    	denstity = 0.5f;
    }
	
	mySheet.setDensity(denstity);
	mySheet.setMode(precipitation.mode);
	
	float v = findSnowWindSpeed();
	mySheet.setWindSpeedMs(v);
	reflectLight();
}

private void reflectLight() {
	getModel().findColorTransform(colorTransform, 0, "air_snow");
	// getColorVector returns the sheet's own array, so these writes change the colour used at the
	// next render; alpha is left as it was.
	float[] cv = mySheet.getColorVector();
	cv[0] = colorTransform[0];
	cv[1] = colorTransform[1];
	cv[2] = colorTransform[2];
}

private float findSnowWindSpeed(){
	float wsps = getModel().getWindSpeed2d();
	// Falls back to 5 m/s when the model has no 2D wind speed.
	if(Float.isNaN(wsps)){
		Log2.error("SnowView.findSnowWindSpeed(), wind speed is unknown.");
		wsps = 5f;
	}
	return wsps;
}

}
