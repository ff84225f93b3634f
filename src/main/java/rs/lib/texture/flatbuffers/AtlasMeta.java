/*
 * Read-only view of a meta table with four optional string fields, key, value, type and unit, each
 * read from its own vtable slot.
 */
package rs.lib.texture.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class AtlasMeta extends Table {
  public void __init(int _i, ByteBuffer _bb) {
    // the served flatbuffers Table reads its vtable through the fields that __reset sets
    __reset(_i, _bb);
  }
  public AtlasMeta assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  /**
   * Each getter returns null when its slot is absent from the vtable; otherwise the string is read
   * through its offset relative to bb_pos.
   */
  public String getKey() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getValue() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getType() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getUnit() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null;  }
}
