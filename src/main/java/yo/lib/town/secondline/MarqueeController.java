/*
 * Fills and lights the cinema marquee. setupPoster finds the day and night backgrounds in the
 * given container and adds a scaled, centred title label. updateLight switches between the two
 * backgrounds. setupPoster must be called before updateLight, which uses the fields it sets.
 */
package yo.lib.town.secondline;

import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.stage.YoStage;

public class MarqueeController {
	private DisplayObjectContainer marquee;
	private DisplayObject background;
	private DisplayObject backgroundNight;
	private TextField label;
	
	private CinemaPart owner;
	
	public MarqueeController(CinemaPart owner) {
		this.owner = owner;
	}
	
	public void setupPoster(DisplayObjectContainer marqueeElementsContainer, Poster p) {
		marquee = marqueeElementsContainer;
		background =  marqueeElementsContainer.getChildByName("background");
		backgroundNight =  marqueeElementsContainer.getChildByName("background_night");

		YoStage st = owner.getLandscape().getYoStage();
		TextStyle textStyle = st.mediumFontStyle;
    	label = new TextField(textStyle);
		
        float originalMaxDim = textStyle.fontSize;
        float sv = owner.getVectorScale();
        float targetMaxDim = 12 * sv;
 
        // Maps the stage font to a 12-unit glyph size; for a 24-point font at vector scale 1 the
        // scale is 0.5.
        float scale = targetMaxDim / originalMaxDim;

        label.setFiltering(1);
        
        label.setScaleX(scale);
        label.setScaleY(scale);
        label.setColor(0x555555);
        // Divided by scale because the label itself is scaled: at scale 0.5 this gives 5 label
        // units, which shows as 2.5 on screen.
        label.setLetterSpacing(2.5f * sv / scale);

        marquee.addChild(label);             
        
        // center the title inside the 160 x 20 marquee
        String t = p.title.toUpperCase();
        label.setText(t);
        label.setX(160 * sv / 2 - label.getWidth() * scale  / 2);
        label.setY(20 * sv  / 2 - label.getHeight() * scale  / 2);
		
	}

	public void updateLight(float[] dayMatrix, float[] nightMatrix, boolean night) {
		background.setVisible(!night);
		backgroundNight.setVisible(night);
		if (night) {
			backgroundNight.setColorTransform(nightMatrix);
		} else {
			background.setColorTransform(dayMatrix);
		}
		// The label always takes the day matrix, by day and by night.
		label.setColorTransform(dayMatrix);
	}
	

}
