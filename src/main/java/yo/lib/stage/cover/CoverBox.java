/*
 * Stacks a hidden color film, a rain layer and a snow layer in that child order, and sizes them to
 * this box on each layout.
 */
package yo.lib.stage.cover;

import rs.lib.render.ColorRect;

import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.cover.rain.RainBox;
import yo.lib.stage.cover.snow.SnowBox;

public class CoverBox extends StagePartBox {
	public ColorRect film;
	
	public RainBox rainBox;
	public SnowBox snowBox;

	public CoverBox(YoStage stage) {
		super(stage);
		film =new ColorRect();
		film.setVisible(false);
		addChild(film);
		
		rainBox= new RainBox(stage);
		addChild(rainBox);

		snowBox= new SnowBox(stage);
		addChild(snowBox);
	}

	@Override
	protected void doDispose() {
		rainBox = null;
		snowBox = null;
	}

	@Override
	protected void doLayout() {
		// The film is resized only while visible, so after showing it another layout is needed to
		// give it the box size.
		if (film.isVisible()) {
			film.setSize(getWidth(), getHeight());
		}
		snowBox.setSize(getWidth(), getHeight());
		rainBox.setSize(getWidth(), getHeight());
	}
}
