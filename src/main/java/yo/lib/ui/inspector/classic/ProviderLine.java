/*
 * Shows the weather provider as a tappable button that opens the provider's link in a browser. The
 * button is built in the constructor, its action listener is added on attach and removed on
 * detach. update chooses between a logo image with no label for the "wunderground" provider, and a
 * short provider name with an antenna icon for any other. The button is hidden when there is no
 * weather or it has expired, and disabled when no link URL is known. Both images are created
 * lazily from the UI atlas and cached in fields.
 */
package yo.lib.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.ui2.Button;

import yo.lib.YoApp;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class ProviderLine extends TabletInspectorLine {
	private Button myButton;
	private ImageSprite myAntennaImage;
	private ImageSprite myWundergroundImage;
	/**
	 * Tap handler: it does nothing when the host is not interactive or the weather has no link.
	 * The URL is read at tap time and the browser intent is started on the main thread.
	 */
	private EventListener onAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (!myHost.isInteractive()) return;
			WeatherLink link = myHost.getMomentModel().weather.link;
			if (link == null) return;
			final String url = link.getUrl();
			AppContext.getInstance().mainThread.post(new Runnable() {
				@Override
				public void run() {
					// A link without a URL is only logged; update also disables the button in that
					// case.
					if (url == null) {
						Log2.log("url missing");
						return;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					// FLAG_ACTIVITY_NEW_TASK lets startActivity open the browser even when the
					// context used is not an activity.
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					browserIntent.setData(Uri.parse(url));
					AppContext.getInstance().getContext().startActivity(browserIntent);
				}
			});
		}
	};

	
	public ProviderLine() {
            // Built in the constructor, so Stage.getCurrent() must already exist when the line is
            // created. Padding is one dpi unit on each side, and minTouchHeight keeps a 50-unit
            // tap target even though the minimum sizes are zero.
            float c = Stage.getCurrent().getUiManager().dpiScale;
            myButton = new Button();
            myButton.name = "yo-transparent-button";
            myButton.init();
            myButton.autoSize = true;
            myButton.setAlignment(Button.ALIGN_LEFT);
            myButton.setAlphaStyle("alpha");
            myButton.setColorStyle("color");
            myButton.setPaddingLeft(c);

            myButton.setPaddingRight(c);
            myButton.setPaddingTop(c);
            myButton.setPaddingBottom(c);
            myButton.setMinHeight(0);
            myButton.setMinWidth(0);
            myButton.minTouchHeight = 50 * c;
		
	}
	
	@Override
	public void doAttach() {
            // labelFormat comes from the host, so it can only be set once a host is present, not
            // in the constructor.
            myButton.actionSignal.add(onAction);
            myButton.labelFormat = myHost.smallFontStyle;
	}
	
	@Override
	public void doDetach() {
            // Removes the same listener added in doAttach, so repeated attach and detach cycles
            // leave one registration at most.
            myButton.actionSignal.remove(onAction);
	}

	@Override
	public void update() {
		Weather weather = myHost.getMomentModel().weather;
		boolean visible = weather.have && !weather.isExpired();
		if (visible) {
			String providerId = weather.providerId;
			String url = null;
			WeatherLink link = myHost.getMomentModel().weather.link;
			if (link != null) {
				url = link.getUrl();
			}
			// A missing link or URL leaves the button visible but disabled.
			boolean link_visible = url != null;
			myButton.setEnabled(link_visible);
			boolean wunderground = "wunderground".equals(providerId);
			
			// This branch returns early, so it sets the visibility itself before skipping
			// setVisible below.
			if (wunderground) {
                                // The label is cleared so only the logo shows for this provider.
                                myButton.ensureLabel().setText("");
				setImage(requestWundergroundImage());
				myButton.setVisible(visible);
				return;
			}
			else {
    			// A provider without a short name falls back to the translated "Unknown".
    			String name = WeatherManager.getShortProviderName(providerId);
    			if (name == null) name = RsLocale.translate("Unknown");
                    myButton.ensureLabel().setText(name);
    			ImageSprite antennaImage = requestAntennaImage();
                    myButton.setIcon(antennaImage);
                    myButton.validate();
			}	
		}
		myButton.setVisible(visible);
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}
	
	/**
	 * Clears the icon first, so passing null leaves the button with no icon at all.
	 */
	private void setImage(ImageSprite image) {
            myButton.setIcon(null);
            if (image != null) {
                myButton.setIcon(image);
                myButton.validate();
            }
	}
	
	/**
	 * Created on the first request and reused afterwards, so repeated updates don't create new
	 * sprites.
	 */
	private ImageSprite requestAntennaImage() {
            if (myAntennaImage == null) {
                myAntennaImage = YoApp.getInstance().uiAtlas.createImage("antenna");
                myAntennaImage.filtering = 1;
            }

            return myAntennaImage;
	}
	
	private ImageSprite requestWundergroundImage() {
            if (myWundergroundImage == null) {
                myWundergroundImage = YoApp.getInstance().uiAtlas.createImage("wunderground_logo");
                myWundergroundImage.keepAspectRatio = true;
                myWundergroundImage.filtering = 1;
            }

            return myWundergroundImage;
	}
}
