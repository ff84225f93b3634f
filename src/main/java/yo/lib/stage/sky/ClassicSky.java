/*
 * Assembles the classic sky view from layered boxes, added in this order: gradient sheet, stars,
 * moon, sun, planes, clouds, overcast and lightening. init hands the stage's sky texture atlas to
 * the boxes that draw from it and then initialises them, so it must run once that atlas is
 * available. Size and scale follow the sky model, both on a size delta and when content becomes
 * visible.
 */
package yo.lib.stage.sky;

import rs.lib.atlas.TextureAtlas;
import rs.lib.event.ValueEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.clouds.CloudsBox;
import yo.lib.stage.sky.clouds.OvercastBox;
import yo.lib.stage.sky.lightening.LighteningBox;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;
import yo.lib.stage.sky.planes.PlaneBox;
import yo.lib.stage.sky.planes.PlaneBoxContainer;
import yo.lib.stage.sky.space.MoonBox;
import yo.lib.stage.sky.space.SunBox;
import yo.lib.stage.sky.star.StarBox;

public class ClassicSky extends Sky {

	public SkySheetBox sheet;
	public StarBox starBox;
	public MoonBox moonBox;
	public SunBox sunBox;
	public PlaneBox planeBox;
	public CloudsBox cloudsBox;
	public OvercastBox overcastBox;
	public LighteningBox lightening;
	
	public ClassicSky(YoStage stage, SkyModel model) {
		super(stage, model);
		name = "ClassicSky";
		
		sheet = new SkySheetBox(this);
		addChild(sheet);

		starBox = new StarBox(this);
		addChild(starBox);
		
		moonBox = new MoonBox(this);
		addChild(moonBox);
		
		sunBox = new SunBox(this);
		addChild(sunBox);
		
		PlaneBoxContainer planeBoxContainer = new PlaneBoxContainer(this);
		addChild(planeBoxContainer);
		
		
		planeBox = new PlaneBox(this);
		planeBoxContainer.addChild(planeBox);
		
		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);

		overcastBox = new OvercastBox(this);
		addChild(overcastBox);
		
		lightening = new LighteningBox(this);
		addChild(lightening);
	}
	
	public void init() {
		TextureAtlas skyAtlas = getYoStage().getTextures().skyAtlasTask.getAtlas();
		if (sunBox != null) sunBox.setAtlas(skyAtlas);
		if (moonBox != null) moonBox.setAtlas(skyAtlas);
		cloudsBox.horizonClouds.atlas = skyAtlas;
		planeBox.atlas = skyAtlas;
		if (sunBox != null) sunBox.init();
		if (moonBox != null) moonBox.init();
		cloudsBox.init();
		overcastBox.init();
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
	}
	
	@Override
	protected void doLayout()
	{
		layoutExpandChildren();
	}

	@Override
	protected void doSkyModelChange(ValueEvent evt) {
		SkyModelDelta delta = (SkyModelDelta)evt.value;
		if (delta.size) {
			// Height is rounded up to a whole pixel, so a model height of 300.2 gives 301.
			setSize(myModel.getWidth(), (int)Math.ceil(myModel.getHeight()));
			setScale(myModel.getScale());
		}
	}
	
    @Override
    protected void doContentVisible(boolean value)
    {
    	if (value) {
            // The base class listens to model changes only while content is visible, so size and
            // scale are resynced here to pick up changes made while hidden.
            setSize(myModel.getWidth(), myModel.getHeight());
            setScale(myModel.getScale());
    	}
    }
}
