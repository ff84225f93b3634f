/*
 * Draws the lit windows of a distant building scene over the "kupchino_mc" artwork and keeps their
 * tint in step with the stage model. On attach it creates a BuildingLights child, fills that
 * child's window sheet band by band, completes the sheet, and then applies the current moment,
 * location and color transforms. Detach removes, disposes and nulls the lights and sheet, so the
 * play and model-change handlers expect to run only while attached. A full model change reruns the
 * whole update, a light-only change reapplies just the color transforms, and play state is passed
 * straight to the lights.
 */
package yo.lib.building;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;

import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class KupchinoLandscape extends LandscapePart
{
  public static int counter = 0;
  private BuildingWindowSheet windows;
  private BuildingLights lights;

  public KupchinoLandscape()
  {
    super("kupchino_mc");
    // The same 1500 is the distance passed to every color transform below, so parallax and
    // distance tint refer to one depth.
    setParallaxDistance(1500F);
  }

  @Override
  protected void doAttach()
  {
    this.lights = new BuildingLights(2154);
    this.lights.name = "Kupchino";
    DisplayObjectContainer contentContainer = getContentContainer();
    contentContainer.addChild(this.lights);
    // The sheet belongs to the lights object just added to the container, so every band below
    // writes into that child.
    this.windows = this.lights.windowSheet;
    this.windows.name = this.lights.name;
    addWindowBand1();
    addWindowBand2();
    addWindowBand3();
    addWindowBand4();
    addWindowBand5();
    addWindowBand6();
    addWindowBand7();
    addWindowBand8();
    addWindowBand9();
    addWindowBand10();
    addWindowBand11();
    addWindowBand12();
    // complete() runs once, after all twelve bands have added their windows and before updateStage
    // pushes stage data into the lights.
    this.windows.complete();
    updateStage();
  }

  @Override
  protected void doDetach()
  {
    DisplayObjectContainer contentContainer = getContentContainer();
    contentContainer.removeChild(this.lights);
    this.lights.dispose();
    // With both fields nulled, doPlay or doStageModelChange would dereference null until the next
    // attach recreates them.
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
    // d.all takes precedence; a light-only change skips the moment and location update and redoes
    // just the tint.
    if (d.all)
      updateStage();
    else if (d.light)
      updateColorTransforms();
  }

  private void updateStage()
  {
    // Moment and location reach the lights before the color transforms are recalculated.
    this.lights.setMoment(this.stageModel.moment);
    this.lights.setLocationInfo(this.stageModel.getLocation().getInfo());
    updateColorTransforms();
  }

  private void updateColorTransforms()
  {
    DisplayObjectContainer contentContainer = getContentContainer();
    // When the artwork has a body_mc child, body and an optional snow_mc are tinted separately,
    // snow with the "snow" variant; otherwise the whole content container is tinted as one.
    DisplayObject displayObject = contentContainer.getChildByName("body_mc");
    if (displayObject != null)
    {
      DisplayObject snow = contentContainer.getChildByName("snow_mc");
      if (snow != null)
        setDistanceColorTransform(snow, 1500.0F, "snow");
    }
    else
    {
      displayObject = contentContainer;
    }
    setDistanceColorTransform(displayObject, 1500.0F);

    Stage stage = Stage.getCurrent();

    float[] viewMatrix = stage.viewMatrix;

    // The stage's shared view matrix array goes to findColorTransform first and then the same
    // array to the lights, so the lights read it only after the stage model has been called with
    // it.
    this.stageModel.findColorTransform(viewMatrix, 1500.0F, "light");

    this.lights.updateAirColorTransform(viewMatrix);
  }

  /**
   * Each band lays out a grid: the outer loop walks floors downward by h + hspace, the inner loop
   * walks rooms across. Each room adds one to currentRoomCount and takes one random color shared
   * by its two windows, and x advances two window slots per room. At scale 1, rooms start 9 apart
   * (2 × (3.5 + 1)) and floors 4.1 apart. Here 21 floors hold 3 rooms and 5 windows each. Unlike
   * the other bands, sizes are not rounded up.
   */
  private void addWindowBand1()
  {
    float scale = getVectorScale();
    float y = 35.9F * scale;
    float w = 3.5F * scale;
    float h = 2.0F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 21; i++)
    {
      // x is reset on each floor so every floor starts at the same left edge.
      float x = 308.9F * scale;
      for (int j = 0; j < 3; j++)
      {
        int color = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(color, x, y, w, h);
        // The last room (j == 2) gets only one window, so each floor ends on a single window.
        if (j != 2)
        {
          this.windows.addWindow(color, x + w + wspace, y, w, h);
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand2()
  {
    float scale = getVectorScale();
    float y = 76.65F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 12; i++)
    {
      float x = 458.05F * scale;
      for (int j = 0; j < 3; j++)
      {
        this.windows.currentRoomCount += 1;
        int rgb = BlFactory.randomiseDistantWindowColor();
        // Math.ceil rounds only the drawn size; positions still use the unrounded w. At scale 1 a
        // window is drawn 4 wide, but its partner starts 4.5 later, leaving a 0.5 gap.
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        if (j != 2)
        {
          this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand3()
  {
    float scale = getVectorScale();
    float y = 131.85F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 5; i++)
    {
      float x = 774.1F * scale;
      for (int j = 0; j < 6; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        // Only the height is rounded here, and every room has both windows, giving 12 windows per
        // floor over 5 floors.
        this.windows.addWindow(rgb, x, y, w, (float)Math.ceil(h));
        this.windows.addWindow(rgb, x + w + wspace, y, w, (float)Math.ceil(h));
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand4()
  {
    float scale = getVectorScale();
    float y = 123.5F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 18; i++)
    {
      float x = 951.4F * scale;
      for (int j = 0; j < 2; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, w, (float)Math.ceil(h));
        // The second room is single, so each of the 18 floors has 3 windows.
        if (j != 1)
        {
          this.windows.addWindow(rgb, x + w + wspace, y, w, (float)Math.ceil(h));
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand5()
  {
    float scale = getVectorScale();
    float y = 114.55F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 21; i++)
    {
      float x = 965.6F * scale;
      // This loop runs once, so each floor is one room of two windows, stacked into a 21-floor
      // column.
      for (int j = 0; j < 1; j++)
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

  private void addWindowBand6()
  {
    float scale = getVectorScale();
    // Starts at the same height as band 5, 10.3 units further right at scale 1.
    float y = 114.55F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 10; i++)
    {
      float x = 975.9F * scale;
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

  private void addWindowBand7()
  {
    float scale = getVectorScale();
    float y = 152.0F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 16; i++)
    {
      // Bands 7 and 8 share this height and floor count; band 8 starts 83.15 units further right
      // at scale 1.
      float x = 975.8F * scale;
      for (int j = 0; j < 9; j++)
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

  private void addWindowBand8()
  {
    float scale = getVectorScale();
    float y = 152.0F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 16; i++)
    {
      float x = 1058.95F * scale;
      for (int j = 0; j < 9; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        // The ninth room is single, giving 17 windows per floor.
        if (j != 8)
        {
          this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand9()
  {
    float scale = getVectorScale();
    float y = 24.55F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    // Narrow windows and their gap are two fifths of the normal ones: 1.4 and 0.4 at scale 1, with
    // the drawn width rounded up to 2.
    float w2 = 2.0F * w / 5.0F;
    float wspace = 1.0F * scale;
    float wspace2 = 2.0F * wspace / 5.0F;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 35; i++)
    {
      float x = 1003.0F * scale;
      for (int j = 0; j < 5.0F; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        x += (w + wspace) * 2.0F;
      }
      // After five normal rooms x sits 45 past the floor start at scale 1; this extra unit
      // separates the two groups.
      x += 1.0F * scale;
      // narrower windows right after the first group on the same floor
      for (float j = 0.0F; j < 5.0F; j += 1.0F)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w2), (float)Math.ceil(h));
        this.windows.addWindow(rgb, x + w2 + wspace2, y, (float)Math.ceil(w2), (float)Math.ceil(h));
        // Narrow rooms step (1.4 + 0.4) × 2 = 3.6 at scale 1, so each floor holds 10 rooms and 20
        // windows over 35 floors.
        x += (w2 + wspace2) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand10()
  {
    float scale = getVectorScale();
    float y = 160.0F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 15; i++)
    {
      float x = 1136.95F * scale;
      for (int j = 0; j < 4; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        // Four full rooms per floor, so 8 windows on each of the 15 floors.
        this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand11()
  {
    float scale = getVectorScale();
    float y = 138.4F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 22; i++)
    {
      float x = 1190.8F * scale;
      for (int j = 0; j < 6; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        // The sixth room is single, giving 11 windows per floor over 22 floors.
        if (j != 5)
        {
          this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        }
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }

  private void addWindowBand12()
  {
    float scale = getVectorScale();
    float y = 149.7F * scale;
    float w = 3.5F * scale;
    float h = 1.5F * scale;
    float wspace = 1.0F * scale;
    float hspace = 2.1F * scale;
    for (int i = 0; i < 21; i++)
    {
      float x = 1245.15F * scale;
      for (int j = 0; j < 3; j++)
      {
        int rgb = BlFactory.randomiseDistantWindowColor();
        this.windows.currentRoomCount += 1;
        this.windows.addWindow(rgb, x, y, (float)Math.ceil(w), (float)Math.ceil(h));
        // Three full rooms per floor give 6 windows on each of the 21 floors.
        this.windows.addWindow(rgb, x + w + wspace, y, (float)Math.ceil(w), (float)Math.ceil(h));
        x += (w + wspace) * 2.0F;
      }
      y += h + hspace;
    }
  }
}
