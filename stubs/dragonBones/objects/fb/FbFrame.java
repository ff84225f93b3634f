// Stand-in for the skeletal animation runtime's (DragonBones) flatbuffers schema, written for this app: one keyframe.
package dragonBones.objects.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One keyframe: the frame it stands at and the bone's offset from its rest pose there (moves and
 * rotation add, scales multiply).
 */
public final class FbFrame extends Table {
	public FbFrame __assign(int i, ByteBuffer buffer) { __reset(i, buffer); return this; }

	public int position() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
	public float x() { int o = __offset(6); return o != 0 ? bb.getFloat(o + bb_pos) : 0; }
	public float y() { int o = __offset(8); return o != 0 ? bb.getFloat(o + bb_pos) : 0; }
	public float rotation() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0; }
	public float scaleX() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 1; }
	public float scaleY() { int o = __offset(14); return o != 0 ? bb.getFloat(o + bb_pos) : 1; }

	public static int createFbFrame(FlatBufferBuilder b, int position, float x, float y, float rotation, float scaleX, float scaleY) {
		b.startTable(6);
		b.addFloat(5, scaleY, 1);
		b.addFloat(4, scaleX, 1);
		b.addFloat(3, rotation, 0);
		b.addFloat(2, y, 0);
		b.addFloat(1, x, 0);
		b.addInt(0, position, 0);
		return b.endTable();
	}
}
