/*
 * Overlays lit windows on the "ozerki_mc" artwork at a depth of 1000 and keeps their tint in step
 * with the stage model. Attach builds a BuildingLights child, fills its window sheet from four
 * bands, completes it, and applies the moment, location and color transforms. Detach removes,
 * disposes and nulls the lights and sheet, so the play and model-change handlers rely on being
 * attached. A full model change reruns the whole update, while a light-only change reapplies just
 * the color transforms.
 */
package yo.lib.building;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;

import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.model.location.LocationInfo;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class OzerkiLandscape extends LandscapePart
{
  private BuildingWindowSheet windows;
  private BuildingLights lights;

  public OzerkiLandscape()
  {
    super("ozerki_mc");
    setParallaxDistance(1000.0F);
  }

  @Override
  protected void doAttach() {
    this.lights = new BuildingLights(302);
    this.windows = this.lights.windowSheet;
    this.lights.name = "Ozerki";
    DisplayObjectContainer contentContainer = getContentContainer();
    contentContainer.addChild(this.lights);
    addWindowBand1();
    addWindowBand2();
    addWindowBand3();
    addWindowBand4();
    // complete() is called after all four bands have added their windows and before updateStage.
    this.windows.complete();
    this.windows.name = this.lights.name;
    updateStage();
  }

  @Override
  protected void doDetach()
  {
    DisplayObjectContainer contentContainer = getContentContainer();
    contentContainer.removeChild(this.lights);
    this.lights.dispose();
    this.lights = null;
    this.windows = null;
  }

  @Override
  protected void doPlay(boolean isPlay)
  {
    this.lights.setPlay(isPlay);
  }

  @Override
  protected void doStageModelChange(YoStageModelDelta d)
  {
    // d.all wins over d.light; a light-only change leaves moment and location untouched.
    if (d.all)
      updateStage();
    else if (d.light)
      updateColorTransforms();
  }

  private void updateStage()
  {
    this.lights.setMoment(this.stageModel.moment);
    LocationInfo locationInfo = this.stageModel.getLocation().getInfo();
    this.lights.setLocationInfo(locationInfo);
    updateColorTransforms();
  }

  private void updateColorTransforms()
  {
    DisplayObjectContainer contentContainer = getContentContainer();
    // A body_mc child means body and an optional snow_mc are tinted separately, snow with its own
    // "snow" variant; without it the whole container takes the 1000-distance tint.
    DisplayObject displayObject = contentContainer.getChildByName("body_mc");
    if (displayObject != null)
    {
      DisplayObject snow = contentContainer.getChildByName("snow_mc");
      if (snow != null)
        setDistanceColorTransform(snow, 1000.0F, "snow");
    }
    else
    {
      displayObject = contentContainer;
    }
    setDistanceColorTransform(displayObject, 1000.0F);

    Stage stage = Stage.getCurrent();
    float[] viewMatrix = stage.viewMatrix;
    // The same shared array is passed to findColorTransform and then to the lights, so this call
    // order decides what the lights read.
    this.stageModel.findColorTransform(viewMatrix, 1000.0F, "light");

    this.lights.updateAirColorTransform(viewMatrix);
  }

  /**
   * Each floor lays out rooms of two windows sharing one random color, and each room adds one to
   * currentRoomCount. At scale 1, rooms start 11 apart (2 × (4.5 + 1)), drawn windows round up to
   * 5 × 3, and floors are 4.9 apart. This band is 12 floors of 2 rooms.
   */
  private void addWindowBand1()
  {
    float scale = getVectorScale();
    float y = 90.0F * scale;
    float w = 4.5F * scale;
    float h = 2.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.4F * scale;
    for (int i = 0; i < 12; i++)
    {
      float x = 308.9F * scale;
      for (int j = 0; j < 2; j++)
      {
        int color = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(color, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        this.windows.addWindow(color, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand2()
  {
    float scale = getVectorScale();
    // Begins just 0.5 below band 1 at scale 1; 8 floors of 3 full rooms give 6 windows per floor.
    float y = 90.5F * scale;
    float w = 4.5F * scale;
    float h = 2.7F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 8; i++)
    {
      float x = 453.95F * scale;
      for (int j = 0; j < 3; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand3()
  {
    float scale = getVectorScale();
    float y = 36.6F * scale;
    float w = 4.5F * scale;
    float h = 2.7F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 19; i++)
    {
      float x = 496.0F * scale;
      for (int j = 0; j < 3; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        // The third room gets one window, so each of the 19 floors ends on a single window and has
        // 5 in all.
        if (j != 2)
        {
          this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand4()
  {
    float scale = getVectorScale();
    float y = 116.6F * scale;
    float w = 4.5F * scale;
    float h = 2.7F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 10; i++)
    {
      float x = 767.3F * scale;
      for (int j = 0; j < 6; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        // The sixth room is single, giving 11 windows per floor over 10 floors.
        if (j != 5)
        {
          this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }
}
