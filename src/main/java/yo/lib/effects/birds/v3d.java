package yo.lib.effects.birds;

/**
 * Mutable 3D vector for the bird flight paths; the methods named "New" leave this vector as it is
 * and return a fresh one, the others change it in place.
 */
public class v3d
{
	public float x;
	public float y;
	public float z;
	
	public v3d()
	{
	}
	
	public v3d(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public v3d subNew(v3d v)
	{
		return new v3d(x - v.x, y - v.y, z - v.z);
	}
	
	public v3d cloneVecNew()
	{
		return new v3d(x, y, z);
	}
	
	public float getLengthSquared()
	{
		return x * x + y * y + z * z;
	}
	
	/**
	 * A zero vector stays zero.
	 */
	public void normalize()
	{
		float length = (float)Math.sqrt(getLengthSquared());
		if (length == 0) return;
		x /= length;
		y /= length;
		z /= length;
	}
	
	public float dot(v3d v)
	{
		return x * v.x + y * v.y + z * v.z;
	}
	
	public void scale(float factor)
	{
		x *= factor;
		y *= factor;
		z *= factor;
	}
	
	public void addVec(v3d v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}
}
