/*
 * Holder pairing frame width and height with glyphs keyed by int.
 */
package rs.lib.render;

import android.util.SparseArray;

import rs.lib.font.Glyph;

public class SlotTable {
    public int frameWidth;
    public int frameHeight;
    public SparseArray<Glyph> frames;
}
