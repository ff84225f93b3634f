// Stand-in for the skeletal animation runtime's (DragonBones) flatbuffers schema, written for this app: one animation.
package dragonBones.objects.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One animation: its name, its length in frames, how many times it plays (0 loops for ever) and
 * one timeline per animated bone.
 */
public final class FbAnimation extends Table {
	public FbAnimation __assign(int i, ByteBuffer buffer) { __reset(i, buffer); return this; }

	public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	public int duration() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
	public int playTimes() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
	public int timelinesLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
	/**
	 * Unlike flatc output, this gives no null when the vector is absent.
	 */
	public FbTimeline timelines(int j) {
		return new FbTimeline().__assign(__indirect(__vector(__offset(10)) + j * 4), bb);
	}

	public static int createFbAnimation(FlatBufferBuilder b, int name, int duration, int playTimes, int timelinesVector) {
		b.startTable(4);
		b.addOffset(3, timelinesVector, 0);
		b.addInt(2, playTimes, 0);
		b.addInt(1, duration, 0);
		b.addOffset(0, name, 0);
		return b.endTable();
	}
}
