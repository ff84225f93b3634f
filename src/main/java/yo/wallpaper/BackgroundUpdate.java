/*
 * Requests a new frame on each moment-model change, but only while listening is on; the controller
 * turns listening on when animations are off, so a still wallpaper keeps up with time. The enabled
 * flag makes repeated setListening calls with the same value do nothing.
 */
package yo.wallpaper;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;

import yo.lib.model.location.moment.MomentModel;

public class BackgroundUpdate
{
	private WallpaperController controller;
	private boolean enabled = false;

	public BackgroundUpdate (WallpaperController controller)
	{
		this.controller = controller;
	}

	public void disable ()
	{
		setListening(false);
	}

	public void setListening (boolean value)
	{
		if (enabled == value) return;
		enabled = value;
		MomentModel momentModel = controller.getEngine().getModel().getMomentModel();
		if (!value)
		{
			momentModel.onChange.remove(momentListener);
		}
		else
		{
			momentModel.onChange.add(momentListener);
		}
	}

	private EventListener momentListener = new EventListener()
	{
		@Override
		public void onEvent (Event e)
		{
			Log2.debug("BackgroundUpdate.onMomentModelChange()");
			ThreadController tc = ThreadManager.getCurrent();
			// Deferred work is flushed first so that the requested frame includes it.
			tc.getDeferrer().flush();
			controller.getEngine().requestRender();
		}
	};

}
