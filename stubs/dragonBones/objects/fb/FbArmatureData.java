// Stand-in for the skeletal animation runtime's (DragonBones) flatbuffers schema, written for this app: one armature.
package dragonBones.objects.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One armature: its name, its bones (parents before children, in drawing order) and its
 * animations.
 */
public final class FbArmatureData extends Table {
	public FbArmatureData __assign(int i, ByteBuffer buffer) { __reset(i, buffer); return this; }

	public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
	public int bonesLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
	/**
	 * Unlike flatc output, these accessors give no null when a vector is absent.
	 */
	public FbBone bones(int j) {
		return new FbBone().__assign(__indirect(__vector(__offset(6)) + j * 4), bb);
	}
	public int animationsLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
	public FbAnimation animations(int j) {
		return new FbAnimation().__assign(__indirect(__vector(__offset(8)) + j * 4), bb);
	}

	public static int createFbArmatureData(FlatBufferBuilder b, int name, int bonesVector, int animationsVector) {
		b.startTable(3);
		b.addOffset(2, animationsVector, 0);
		b.addOffset(1, bonesVector, 0);
		b.addOffset(0, name, 0);
		return b.endTable();
	}
}
