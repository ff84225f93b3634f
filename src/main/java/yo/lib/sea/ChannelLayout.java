package yo.lib.sea;

/**
 * One boat channel of the sea: its x span and z range in vector units, and the name of the steep
 * layer that the channel goes right below (null: on top).
 */
public class ChannelLayout {
	public final float startX;
	public final float endX;
	public final float startY;
	public final float endY;
	public final float minZ;
	public final float maxZ;
	public final String layerName;

	public ChannelLayout(float startX, float endX, float startY, float endY, float minZ, float maxZ, String layerName) {
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		this.minZ = minZ;
		this.maxZ = maxZ;
		this.layerName = layerName;
	}
}
