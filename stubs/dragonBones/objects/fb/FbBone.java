// Stand-in for the skeletal animation runtime's (DragonBones) flatbuffers schema, written for this app: one bone.
package dragonBones.objects.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One bone: its name, its parent's name (none for a root bone), the sprite tree symbol that it
 * shows, and its rest pose relative to the parent (rotation in radians).
 */
public final class FbBone extends Table {
	public FbBone __assign(int i, ByteBuffer buffer) { __reset(i, buffer); return this; }

	public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	public String parent() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
	public String display() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
	public float x() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0; }
	public float y() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 0; }
	public float rotation() { int o = __offset(14); return o != 0 ? bb.getFloat(o + bb_pos) : 0; }
	public float scaleX() { int o = __offset(16); return o != 0 ? bb.getFloat(o + bb_pos) : 1; }
	public float scaleY() { int o = __offset(18); return o != 0 ? bb.getFloat(o + bb_pos) : 1; }

	public static int createFbBone(FlatBufferBuilder b, int name, int parent, int display,
			float x, float y, float rotation, float scaleX, float scaleY) {
		b.startTable(8);
		b.addFloat(7, scaleY, 1);
		b.addFloat(6, scaleX, 1);
		b.addFloat(5, rotation, 0);
		b.addFloat(4, y, 0);
		b.addFloat(3, x, 0);
		b.addOffset(2, display, 0);
		b.addOffset(1, parent, 0);
		b.addOffset(0, name, 0);
		return b.endTable();
	}
}
