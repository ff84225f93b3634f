/*
 * Read-only view of one atlas region: a name, the corner values u0, v0, u1 and v1, and offsets x
 * and y. All are stored as strings, which TextureAtlasLoadTask turns into integers.
 */
package rs.lib.texture.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class AtlasRegion extends Table {
  public void __init(int _i, ByteBuffer _bb) {
    // the served flatbuffers Table reads its vtable through the fields that __reset sets
    __reset(_i, _bb);
  }
  /**
   * Rebinding through assign lets AtlasFile.getRegion(obj, j) reuse one object across vector
   * elements.
   */
  public AtlasRegion assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  /**
   * An absent field yields null, not an empty string.
   */
  public String getU0() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getV0() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getU1() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getV1() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getOffsetX() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getOffsetY() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null;  }
}
