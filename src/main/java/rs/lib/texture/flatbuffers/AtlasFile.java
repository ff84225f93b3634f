/*
 * Reads an atlas table from a little-endian FlatBuffers buffer and exposes its vector of regions,
 * each wrapped as an AtlasRegion view over the same buffer.
 */
package rs.lib.texture.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AtlasFile extends Table {
  public static AtlasFile fromBuffer(ByteBuffer _bb) { return fromBuffer(_bb, new AtlasFile()); }
  /**
   * Switches the buffer to little-endian, then reads the root offset stored at the current
   * position and adds that position to find the table start; getInt with an index leaves the
   * position unchanged.
   */
  public static AtlasFile fromBuffer(ByteBuffer _bb, AtlasFile obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }

  public void __init(int _i, ByteBuffer _bb) {
    // the served flatbuffers Table reads its vtable through the fields that __reset sets
    __reset(_i, _bb);
  }
  public AtlasFile assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  public AtlasRegion getRegion(int j) { return getRegion(new AtlasRegion(), j); }
  /**
   * Reads vtable slot 10 and returns null when it is absent. Each vector element is a 4-byte
   * offset, so element j sits at vector start + j*4 and is followed to its table through
   * __indirect.
   */
  public AtlasRegion getRegion(AtlasRegion obj, int j) { int o = __offset(10); return o != 0 ? obj.assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * 0 when the region vector is absent.
   */
  public int getRegionCount() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
}
