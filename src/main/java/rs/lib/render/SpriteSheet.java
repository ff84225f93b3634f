/*
 * An ImageSprite that shows one frame from a fixed array of texture regions. While playing, it
 * advances frameStep frames on each doUpdateTransform call, wrapping around when looping.
 */
package rs.lib.render;

public class SpriteSheet extends ImageSprite {
	
	private int currentFrame;
	private final TextureRegion[] textures;
	private boolean playing;
	private final int frameStep;
	private final boolean looping;
	
	public SpriteSheet(TextureRegion[] textures) {
		// textures must be non-empty, since frame 0 becomes the initial texture.
		super(textures[0]);

		myUpdateIsEnable = true;

		this.textures = textures;
		this.currentFrame = 0;
		this.frameStep = 1;
		this.looping = true;
		this.playing = false;
	}

	public void stop() {
		playing = false;
	}

	public void gotoAndStop(final int frame) {
		playing = false;
		currentFrame = frame;
		// The index wraps by the array length for display, but currentFrame keeps the raw value:
		// gotoAndStop(7) on 5 frames shows frame 2 while getCurrentFrame returns 7.
		final TextureRegion texture = textures[currentFrame % textures.length];
		setTexture(texture);
	}

	@Override
	protected void doUpdateTransform() {
		if (playing) {
			// With looping, currentFrame keeps growing and only the modulo picks the texture.
			// Without looping, reaching the end stops on the last frame.
			currentFrame = currentFrame + frameStep;

			if (!looping && currentFrame >= textures.length) {
				if (currentFrame > textures.length - 1) {
					gotoAndStop(textures.length - 1);
				}
			} else {
				final TextureRegion texture = textures[currentFrame % textures.length];
				setTexture(texture);
			}
		}
	}
	
	public int getCurrentFrame() {
		return currentFrame;
	}

	public TextureRegion[] getTextures() {
		return textures;
	}

	public int getFrameCount(){
		return textures == null ? 0 : textures.length;
	}

	public void setFrame(int frame) {
		gotoAndStop(frame);
	}

	public TextureRegion[] getFrames() {
		return textures;
	}

	/**
	 * A new sheet over the same frames.
	 */
	public SpriteSheet createInstance() {
		return new SpriteSheet(textures);
	}
}
