/*
 * A Task2 that carries one BaseTexture; Factory subclasses create these, such as the load-task
 * factory that BaseTexture installs.
 */
package rs.lib.render;

import rs.lib.task.Task2;

public class TextureWrapper extends Task2 {

	public final BaseTexture myBaseTexture;

	protected TextureWrapper(BaseTexture texture) {
		myBaseTexture = texture;
	}

	public BaseTexture getTexture() {
		return myBaseTexture;
	}

	public abstract static class Factory {
		public abstract TextureWrapper create();
	}
}
