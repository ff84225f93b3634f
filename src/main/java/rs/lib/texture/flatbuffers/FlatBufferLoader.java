/*
 * Task that reads a whole asset file into a byte array, hands it to a Parser to get a FlatBuffers
 * table, and then finishes. Opening, reading or parsing errors are only logged, and the table then
 * stays null.
 */
package rs.lib.texture.flatbuffers;

import android.os.Bundle;

import com.google.flatbuffers.Table;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.task.Task2;

public class FlatBufferLoader<T extends Table> extends Task2 {
	private Parser parser;
	private final String path;
	private T table;
	/**
	 * Free-form values attached through putExtraFloat; the loader itself never reads them.
	 */
	private Bundle extras;

	public FlatBufferLoader(String path, Parser parser) {
		this.path = path;
		this.parser = parser;
		this.extras = new Bundle();
	}

	@Override
	protected void doStart() {
		System.currentTimeMillis();
		InputStream is = null;
		try {
			is = AppContext.getInstance().getAssets().open(path);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			table = (T) parser.parse(ByteBuffer.wrap(bytes));

		} catch (Exception e) {
			Log2.error("doStart: error...\n" + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}

		// done() is reached on success and on failure alike, so callers must check getTable() for
		// null.
		done();
	}

	public T getTable() {
		return table;
	}

	public void putExtraFloat(String key, float value) {
		this.extras.putFloat(key, value);
	}

	public Bundle getExtras() {
		return extras;
	}

	public interface Parser<T extends Table> {
		T parse(ByteBuffer buffer);
	}
}
