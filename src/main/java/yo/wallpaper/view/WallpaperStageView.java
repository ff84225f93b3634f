/*
 * Builds the live wallpaper's stage from the engine's moment model, scene and sound manager, and
 * controls its parallax. createContent must run first, because it stores the stage in yoStage,
 * which updateParallax later reads.
 */
package yo.wallpaper.view;

import rs.lib.Constants2;

import yo.host.skins.StageView;
import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.config.prefs.WallpaperSettings;

public class WallpaperStageView extends StageView {
	private Wallpaper.WallpaperEngine wallpaper;

	public WallpaperStageView(Wallpaper.WallpaperEngine wallpaper) {
		this.wallpaper = wallpaper;
	}

	@Override
	protected YoStage createContent() {
		YoStage stage = new YoStage(wallpaper.getModel().getMomentModel(), wallpaper.getView().scene, wallpaper.getSoundManager());
		stage.name = "YoStage Wallpaper";
		stage.getModel().name = "YoStage Wallpaper";
		stage.getModel().clipDir = "clip";
		stage.getStageModel().appRole = 4;
		// The first parallax state comes from a global constant. Later calls to updateParallax
		// replace it with the user's wallpaper setting.
		stage.setParallaxEnabled(!Constants2.parallaxDisabled);
		setController(wallpaper.getController());
		yoStage = stage;
		return stage;
	}

	@Override
	protected void updateParallax() {
		yoStage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
	}
}
