/*
 * A solid-color quad built on ImageSprite with no texture. Its size comes from the spread of its
 * four vertex positions. Each vertex's color lives in two float arrays: myLights is always zeroed,
 * and myCovers holds red, green, blue and alpha. Setting a vertex color drops the own color
 * transform. updateColorTransform combines the own and parent transforms and writes the result
 * into all four vertices.
 */
package rs.lib.render;

import rs.lib.color.ColorTransform;

public class ColorRect extends ImageSprite {

	public ColorRect() {
		super(null);
		setColor(0xffffff);
		setSize(1, 1);
	}

	@Override
	public float getWidth() {
		// x values sit at the even indices 0, 2, 4 and 6, so the width is the span of their
		// bounding box and stays positive for a flipped or rotated quad.
		float min = MatrixUtils.min4(
			myVertices[0],
			myVertices[2],
			myVertices[4],
			myVertices[6]
		);
		float max = MatrixUtils.max4(
			myVertices[0],
			myVertices[2],
			myVertices[4],
			myVertices[6]
		);

		return max - min;
	}

	@Override
	public void setWidth(float value) {
		// The current height is read back from the vertices, so only the width changes.
		setSize(value, getHeight());
	}

	@Override
	public float getHeight() {
		// Same as getWidth, over the y values at the odd indices 1, 3, 5 and 7.
		float min = MatrixUtils.min4(
			myVertices[1],
			myVertices[3],
			myVertices[5],
			myVertices[7]
		);
		float max = MatrixUtils.max4(
			myVertices[1],
			myVertices[3],
			myVertices[5],
			myVertices[7]
		);

		return max - min;
	}

	@Override
	public void setHeight(float value) {
		setSize(getWidth(), value);
	}

	@Override
	public void setVertexColor(int vId, int color) {
		setVertexColor(vId, color, 1);
	}

	public void setVertexColor(int vId, int color, float alpha) {
		myColorTransform = null;
		// Each vertex owns four consecutive floats, so vertex 2 starts at index 8.
		int id = vId * 4;

		// Channels scale from 0..255 to 0..1. For 0xff8000: r = 1, g = 128/255 ≈ 0.502, b = 0.
		float r = (color >>> 16 & 0xff) / 255.0f;
		float g = (color >> 8 & 0xff) / 255.0f;
		float b = (color & 0xff) / 255.0f;
		float light = 0;
		float cover = alpha;

		myLights[id + 0] = light;
		myLights[id + 1] = light;
		myLights[id + 2] = light;
		myLights[id + 3] = light;

		myCovers[id + 0] = r;
		myCovers[id + 1] = g;
		myCovers[id + 2] = b;
		myCovers[id + 3] = cover;
	}

	public void setVertexColor24(int vId, int color) {
		myColorTransform = null;
		int id = vId * 4;

		// Unlike setVertexColor, alpha comes from the top byte of color, so 0x80ffffff gives alpha
		// 128/255 ≈ 0.502.
		float a = (color >>> 24 & 0xff) / 255.0f;
		float r = (color >>> 16 & 0xff) / 255.0f;
		float g = (color >> 8 & 0xff) / 255.0f;
		float b = (color & 0xff) / 255.0f;
		float light = 0;
		float cover = a;

		myLights[id + 0] = light;
		myLights[id + 1] = light;
		myLights[id + 2] = light;
		myLights[id + 3] = light;

		myCovers[id + 0] = r;
		myCovers[id + 1] = g;
		myCovers[id + 2] = b;
		myCovers[id + 3] = cover;
	}

	public void setQuadVertexTransform(int vId, float[] colorTransform) {
		int id = vId * 4;

		// Indices 4, 5 and 6 of the transform array become red, green and blue, and index 3
		// becomes alpha. myColorTransform is left as it is.
		float r = 1.0f * colorTransform[4];
		float g = 1.0f * colorTransform[5];
		float b = 1.0f * colorTransform[6];
		float a = 1.0f * colorTransform[3];
		float light = 0;
		float cover = a;

		myLights[id + 0] = light;
		myLights[id + 1] = light;
		myLights[id + 2] = light;
		myLights[id + 3] = light;

		myCovers[id + 0] = r;
		myCovers[id + 1] = g;
		myCovers[id + 2] = b;
		myCovers[id + 3] = cover;
	}

	@Override
	public void updateColorTransform() {
		float[] colorTransform;
		// With no parent transform, the own one is used, and it may be null. With no own
		// transform, the parent's is reused. With both, they are concatenated into
		// myCompositeColorTransform, which is created once and reused.
		float[] parentColorTransform = parent != null ? parent.getCompositeColorTransform() : null;

		if (parentColorTransform == null) {
			colorTransform = myColorTransform;
			myCompositeColorTransform = null;
		} else if (myColorTransform == null) {
			myCompositeColorTransform = null;
			colorTransform = parentColorTransform;
		} else {
			if (myCompositeColorTransform == null) {
				myCompositeColorTransform = ColorTransform.createIdentity();
			}
			colorTransform = ColorTransform.concatInto(myColorTransform, parentColorTransform, myCompositeColorTransform);
		}

		// The flag is cleared even when no transform applies; in that case the vertex colors keep
		// their current values.
		myColorTransformInvalid = false;
		if (colorTransform != null) {
			setQuadVertexTransform(0, colorTransform);
			setQuadVertexTransform(1, colorTransform);
			setQuadVertexTransform(2, colorTransform);
			setQuadVertexTransform(3, colorTransform);
		}

	}

}
