/*
 * Queries a landscape answers: whether it wants sky and mist, and its sun shine-through level.
 */
package yo.lib.stage.model;

public interface ILandscapeModel {
	boolean wantSky();
	boolean wantMist();
	boolean wantSkyMist();
	float getSunShineThroughLevel(float latitude, float sunAltitude, float cloudiness);
}
