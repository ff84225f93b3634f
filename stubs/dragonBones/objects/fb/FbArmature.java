// Stand-in for the skeletal animation runtime's (DragonBones) flatbuffers schema, written for this app: root table of an armature file.
package dragonBones.objects.fb;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root of an armature file: the frame rate its animations count in and the armatures it holds.
 */
public final class FbArmature extends Table {
	public FbArmature __assign(int i, ByteBuffer buffer) { __reset(i, buffer); return this; }

	public static FbArmature getRootAsFbArmature(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return new FbArmature().__assign(bb.getInt(bb.position()) + bb.position(), bb);
	}

	public int frameRate() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 24; }
	public int armaturesLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
	/**
	 * Unlike flatc output, this gives no null when the vector is absent.
	 */
	public FbArmatureData armatures(int j) {
		return new FbArmatureData().__assign(__indirect(__vector(__offset(6)) + j * 4), bb);
	}

	public static int createFbArmature(FlatBufferBuilder b, int frameRate, int armaturesVector) {
		b.startTable(2);
		b.addOffset(1, armaturesVector, 0);
		b.addInt(0, frameRate, 24);
		return b.endTable();
	}
}
