package yo.host.core;

import yo.host.ambient.TiltSensor;

/**
 * The wallpaper's tilt sensor: while active it reads the accelerometer for parallax and shakes.
 */
public class SleepLock extends TiltSensor {
}
