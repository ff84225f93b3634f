/*
 * An IOException that carries a reason message for running out of memory.
 */
package yo.lib.skyeraser.core;

import java.io.IOException;

public class NotEnoughMemoryException extends IOException {
	public NotEnoughMemoryException(String reason) {
		super(reason);
	}
}
