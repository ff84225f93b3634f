package yo.lib.skyeraser.util;

/**
 * The sky eraser's log switch under the name the host sets it by; it is Logger2's.
 */
public class Logger extends Logger2 {
}
