/*
 * Shows a cinema whose poster changes each week. On attach it picks one entry of POSTERS and hands
 * it to a MarqueeController, which writes the film title. It then places the matching poster
 * graphic in the poster frame. Light updates go to both the marquee and the poster, so doAttach
 * must have run before them.
 */
package yo.lib.town.secondline;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.time.DateUtils;

import yo.lib.town.house.SimpleHousePart;

public class CinemaPart extends SimpleHousePart {
	static private final Poster[]  POSTERS = {
		new Poster("American Sniper", "PosterAmericanSniper"),
		new Poster("Avatar", "PosterAvatar"),
		new Poster("Star Wars", "PosterStarWars"),
		new Poster("85 Minutes", "Poster85Minutes"),
		new Poster("Anchorman", "PosterAnchorman"),
		new Poster("Pulp Fiction", "PosterPulpFiction"),
		new Poster("Legend", "PosterLegend"),
		new Poster("Casablanca", "PosterCasablanca"),
		new Poster("Pulp Fiction", "PosterPulpFiction2"),
		new Poster("Terminator", "PosterTerminator"),
		new Poster("Some Like It Hot", "PosterSomeLikeItHot"),
		new Poster("Rocky", "PosterRocky"),
		new Poster("Forrest Gump", "PosterForrestGump"),
		new Poster("Jaws", "PosterJaws")};
	/**
	 * Index into POSTERS used instead of the weekly pick in debug or test builds; 7 selects
	 * Casablanca.
	 */
	static private int falbackPosterIndex = 7;// for debugging 
	
	private DisplayObject poster;
	private MarqueeController marquee = new MarqueeController(this);
	
	public CinemaPart (String id, float radius) {
		super(id, radius);
	}
	
	@Override
	protected void doAttach () {
		// Changes once every seven days and cycles through all 14 posters; for example day 700
		// gives 100 % 14 = 2, which is Star Wars.
		int index = DateUtils.daysSinceEpoch(stageModel.getDay().getDate()) / 7 % POSTERS.length;
		if (Log2.debug || Log2.test) {
			index = falbackPosterIndex;
		}

		Poster p = POSTERS[index];
		
		DisplayObjectContainer marqueeContainer = (DisplayObjectContainer)getContentContainer().getChildByName("marquee");
		marquee.setupPoster(marqueeContainer, p);
		
		DisplayObjectContainer posterContainer =  (DisplayObjectContainer)getContentContainer().getChildByName("posterFrame_container");
		poster = getLandscape().getLand().buildDobForKey(p.symbol);
		if (poster == null) {
			Log2.warn("myPoster is null, symbol=" + p.symbol);
			return;
		}
		posterContainer.addChild(poster);
		super.doAttach();
	}

	@Override
	protected void doUpdateLight(float[] dayMatrix, float[] nightMatrix, boolean night) {
		marquee.updateLight(dayMatrix, nightMatrix, night);
		// Uses the day matrix in daytime and the night matrix otherwise, the same switch the
		// marquee applies to its backgrounds.
		poster.setColorTransform(!night ? dayMatrix : nightMatrix);
	}	
	
}
