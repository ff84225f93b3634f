/*
 * Animates a wind sock from the stage model's 2D wind speed and recolours it for day or night.
 * doAttach builds the sock sprite sheet and the WindSock animator; if no sprite sheet comes back,
 * no animator exists and wind updates do nothing. A weather or full change updates the wind and
 * then the colours, while a light-only change updates just the colours.
 */
package yo.lib.airport;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.SpriteSheet;
import rs.lib.render.Stage;

import yo.lib.effects.windSock.WindSock;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WindSockPart extends LandscapePart {

	private WindSock windSock;

	public WindSockPart() {
		super("windSock_mc");
	}

	@Override 
	protected void doAttach()
	{
		float sc = getVectorScale();
		// The pivot (0, 6) and position (0, -112) are vector units multiplied by the vector scale,
		// so with a scale of 2 the sheet sits at y = -224.
		SpriteSheet sockSpriteSheet = (SpriteSheet)buildDobForKey("Sock");
		
		if (sockSpriteSheet != null)
		{
			sockSpriteSheet.setPivotX(0 * sc);
			sockSpriteSheet.setPivotY(6 * sc);
			sockSpriteSheet.setX(0 * sc);
			sockSpriteSheet.setY(-112 * sc);

			DisplayObjectContainer dobContainer = getContentContainer();
			
			windSock = new WindSock(dobContainer, sockSpriteSheet);
			windSock.setPlay(isPlay());
			updateWind();
		}
	}
	
	@Override
	protected void doDetach()
	{
		if (windSock != null) windSock.dispose();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta)
	{
		// A weather or full change also reaches updateLight through updateWind, so the else branch
		// handles only light-only deltas.
		if (delta.all || delta.weather)
		{
			updateWind();
		}
		else if (delta.light)
		{
			updateLight();
		}
	}
	
	@Override
	protected void doPlay(boolean value)
	{
		if (windSock != null)
		{
			windSock.setPlay(value);
		}
	}
	
	private void updateWind()
	{
		if (windSock != null)
		{
			float windSpeed = stageModel.getWindSpeed2d(); 
			windSock.setWindSpeed(windSpeed);
			updateLight();
		}
	}
	
	private void updateLight()
	{
		DisplayObjectContainer dobContainer = getContentContainer();
		
		DisplayObject sock = dobContainer.getChildByName("sock_mc");
		DisplayObject pole = dobContainer.getChildByName("pole_mc");
		DisplayObject light = dobContainer.getChildByName("poleLight_mc");
		DisplayObject grass = dobContainer.getChildByName("grass_mc");

		boolean isNight = stageModel.light.isDarkForHuman();
		
		light.setVisible(isNight);
		float denseSpread = 100;
		
		// The stage's view, projection and world matrices are used here as colour buffers. vm is
		// passed to findColorTransform and becomes the day transform.
		float vm[] = Stage.getCurrent().viewMatrix;
		stageModel.findColorTransform(vm, denseSpread);
		
		float ct[];
		// At night, pm carries a fixed multiplier and wm the light-mode transform. Their
		// concatenation colours the pole light as well as the sock and pole.
		if (isNight)
		{
			float pm[] = Stage.getCurrent().projectionMatrix;
			ColorTransform.setMultiplier(pm, 0xEEFFBB);

			float wm[] = Stage.getCurrent().worldMatrix;
			stageModel.findColorTransform(wm, denseSpread, "light");
			ct = ColorTransform.concat(pm, wm);
			
			ColorTransform.applyColorTransform(light, ct);
		}
		else
		{
			ct = vm;
		}
		
		ColorTransform.applyColorTransform(sock, ct);
		ColorTransform.applyColorTransform(pole, ct);
		
		// Grass always takes the day transform vm, even at night.
		if (grass != null)
		{
			ColorTransform.applyColorTransform(grass, vm);
		}
	}
}
