// Stand-in for the skeletal animation runtime's (DragonBones) flatbuffers schema, written for this app: keyframes of one bone.
package dragonBones.objects.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * The keyframes of one bone in one animation, in frame order.
 */
public final class FbTimeline extends Table {
	public FbTimeline __assign(int i, ByteBuffer buffer) { __reset(i, buffer); return this; }

	public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	public int framesLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
	/**
	 * Unlike flatc code, no null for absent vectors.
	 */
	public FbFrame frames(int j) {
		return new FbFrame().__assign(__indirect(__vector(__offset(6)) + j * 4), bb);
	}

	public static int createFbTimeline(FlatBufferBuilder b, int name, int framesVector) {
		b.startTable(2);
		b.addOffset(1, framesVector, 0);
		b.addOffset(0, name, 0);
		return b.endTable();
	}
}
