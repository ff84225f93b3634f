/*
 * Plain JUnit tests, with no Robolectric runner, for the value interpolators. They check
 * per-channel colour blending and holding at the end stops, integer versus float results from
 * keyframes, and gradient lists blended point by point into fresh copies.
 */
package rs.lib.color;

import org.junit.Test;

import java.util.ArrayList;

import rs.lib.ColorStop;
import rs.lib.FloatInterpolator;
import rs.lib.Interpolator;
import rs.lib.InterpolationPoint;
import rs.lib.InterpolatorPoint;
import rs.lib.gradient.ColorPoint;
import rs.lib.gradient.GradientPointsInterpolator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class InterpolationTest {
    @Test
    public void colorsBlendPerChannelAndHoldOutsideTheStops() {
        ColorInterpolator water = new ColorInterpolator(new ColorStop[] {new ColorStop(0, 0x000000), new ColorStop(20, 0xC86432)});
        // 10 is halfway from 0 to 20, so each channel is halved: 0xC8 gives 0x64, 0x64 gives 0x32,
        // 0x32 gives 0x19.
        assertEquals(0x643219, (int) water.get(10));
        // Keys before the first stop or after the last one hold that stop's colour.
        assertEquals(0x000000, (int) water.get(-5));
        assertEquals(0xC86432, (int) water.get(25));
    }

    @Test
    public void integerKeyframesGiveRoundedIntegersAndMixedOnesGiveFloats() {
        Interpolator counts = new Interpolator(new InterpolationPoint[] {new InterpolationPoint(0, 1), new InterpolationPoint(8, 8)});
        // 4.5 of 8 from 1 to 8 is 1 + 7 * 4.5 / 8 = 4.9375, expected rounded to 5 because both
        // keyframes are integers.
        assertEquals(5, counts.get(4.5f));
        // The float keyframe 0.5 makes the results floats: 0 at key 0 and 0.25 at key 4.
        Interpolator density = new Interpolator(new InterpolationPoint[] {new InterpolationPoint(0, 0), new InterpolationPoint(8, 0.5f)});
        assertEquals(0f, density.get(0));
        assertEquals(0.25f, density.get(4));
        FloatInterpolator alpha = new FloatInterpolator(new InterpolatorPoint[] {new InterpolatorPoint(-4, 0), new InterpolatorPoint(-2, 1)});
        // -3 is halfway from -4 to -2, so alpha is 0.5.
        assertEquals(0.5f, alpha.get(-3), 0);
    }

    @Test
    public void gradientsBlendPointByPointAndCopiesAreNotTheKeyframes() {
        ArrayList<ColorPoint> night = new ArrayList<>();
        night.add(new ColorPoint(0x000000, 0));
        night.add(new ColorPoint(0x000040, 255));
        ArrayList<ColorPoint> day = new ArrayList<>();
        day.add(new ColorPoint(0x0080FF, 0));
        day.add(new ColorPoint(0x80C0FF, 255));
        GradientPointsInterpolator sky = new GradientPointsInterpolator(new InterpolatorPoint[] {
            new InterpolatorPoint(-6, night), new InterpolatorPoint(6, day)});

        // Key 0 is halfway from -6 to 6, so each point's colour blends at 0.5 while the ratio of
        // 255, the same in both lists, stays.
        ArrayList<ColorPoint> dawn = (ArrayList<ColorPoint>) sky.getCopy(0);
        assertEquals(2, dawn.size());
        assertEquals(ColorUtil.blend(0x000000, 0x0080FF, 0.5f), dawn.get(0).color);
        assertEquals(255, dawn.get(1).ratio, 0);

        ArrayList<ColorPoint> noon = (ArrayList<ColorPoint>) sky.getCopy(10);
        // Key 10 lies past the last keyframe, so day's colours hold; the copy must be a new
        // ColorPoint, not day's own object.
        assertEquals(0x80C0FF, noon.get(1).color);
        assertNotSame(day.get(1), noon.get(1));
    }
}
