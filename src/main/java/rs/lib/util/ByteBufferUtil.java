/*
 * Declares native routines that allocate, fill from an app asset, and release byte buffers, and
 * report memory use, with bodies supplied through JNI.
 */
package rs.lib.util;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtil {
    public static native ByteBuffer createBuffer(int size);
    public static native void load(AssetManager assetManager, Buffer buffer, String assetPath);
    public static native void releaseBuffer(Buffer buffer);
    public static native long getUsedMemory();
}
