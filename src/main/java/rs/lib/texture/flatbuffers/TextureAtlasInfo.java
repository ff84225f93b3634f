/*
 * Read-only view of a texture atlas description table. It holds eight optional string fields, a
 * vector of child descriptions of the same type, one single meta table and a separate vector of
 * meta tables. fromBuffer switches the buffer to little-endian and locates the root table through
 * the offset stored at the buffer's position.
 */
package rs.lib.texture.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TextureAtlasInfo extends Table {
  public static TextureAtlasInfo fromBuffer(ByteBuffer _bb) { return fromBuffer(_bb, new TextureAtlasInfo()); }
  public static TextureAtlasInfo fromBuffer(ByteBuffer _bb, TextureAtlasInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }

  public void __init(int _i, ByteBuffer _bb) {
    // the served flatbuffers Table reads its vtable through the fields that __reset sets
    __reset(_i, _bb);
  }
  public TextureAtlasInfo assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  /**
   * Each string getter returns null when its slot is absent from the vtable.
   */
  public String getImagePath() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getFormat() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getVersion() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getChecksum() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getLabel() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getSource() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getDescription() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null;  }
  public String getAuthor() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null;  }
  /**
   * Allocates a new view; the two-argument form reuses obj.
   */
  public TextureAtlasInfo getChild(int j) { return getChild(new TextureAtlasInfo(), j); }
  /**
   * Children sit in vtable slot 20. Element j is found at vector start + j*4 and then followed to
   * its table; the method returns null when the vector is absent.
   */
  public TextureAtlasInfo getChild(TextureAtlasInfo obj, int j) { int o = __offset(20); return o != 0 ? obj.assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * Returns 0 when the child vector is absent.
   */
  public int getChildCount() { int o = __offset(20); return o != 0 ? __vector_len(o) : 0; }
  public AtlasMeta getMeta() { return getMeta(new AtlasMeta()); }
  /**
   * The single meta table sits in slot 22 and is reached through __indirect from the field's own
   * position.
   */
  public AtlasMeta getMeta(AtlasMeta obj) { int o = __offset(22); return o != 0 ? obj.assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * The overloads that take an index read a separate vector in slot 24, not the single meta in
   * slot 22.
   */
  public AtlasMeta getMeta(int j) { return getMeta(new AtlasMeta(), j); }
  public AtlasMeta getMeta(AtlasMeta obj, int j) { int o = __offset(24); return o != 0 ? obj.assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * Returns 0 when the slot-24 vector is absent.
   */
  public int getMetaCount() { int o = __offset(24); return o != 0 ? __vector_len(o) : 0; }
}
