/*
 * Shows the weather provider as a transparent button that opens the provider's link when pressed.
 * The button is built and styled in the constructor. doAttach sets the label font and subscribes
 * onAction, and doDetach unsubscribes it, so the two calls must stay paired. update shows the
 * Wunderground logo with an empty label for that provider, and otherwise the short provider name
 * with an antenna icon. The press opens the link URL through an Android view intent posted to the
 * main thread.
 */
package yo.lib.ui.inspector.phone;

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
import yo.lib.model.weather.model.WeatherLink;

public class ProviderPart extends PhoneInspectorPart {
	private Button myButton;
	private ImageSprite myAntennaImage;
	private ImageSprite myWundergroundImage;

	public ProviderPart () {
		float density = Stage.getCurrent().getUiManager().density;
		myButton = new Button();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.setClickable(true);
		myButton.setStyle("yo-transparent-button");
		myButton.setAlphaProperty("alpha");
		myButton.setColorProperty("color");
		
		// Padding of one density unit on each side, with minimum sizes of zero so the button
		// shrinks to its content. minTouchHeight keeps the touch target at 50 density units tall.
		float padding = 1 * density;
		myButton.setPaddingLeft(padding);
		myButton.setPaddingTop(padding);
		myButton.setPaddingRight(padding);
		myButton.setPaddingBottom(padding);

		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = 50 * density;
	}

	@Override
	public void doAttach() {
		myButton.labelFormat = myHost.smallFontStyle;
		myButton.onPressed.add(onAction);
	}

	@Override
	public void doDetach() {
		myButton.onPressed.remove(onAction);
	}

	@Override
	public void update() {
		String providerId = myHost.getMomentModel().weather.providerId;
		WeatherLink link = myHost.getMomentModel().weather.link;
		String linkUrl = link == null ? null : link.getUrl();
		// Presses are accepted only while the current link has a URL.
		myButton.setClickable(linkUrl != null);
		if ("wunderground".equals(providerId)) {
			myButton.ensureLabel().setText("");
			setImage(requestWundergroundImage());
		}
		else {
			String providerName = WeatherManager.getShortProviderName(providerId);
			// A provider without a short name shows the translated "Unknown".
			providerName = providerName == null ? RsLocale.translate("Unknown") : providerName;
			myButton.ensureLabel().setText(providerName);
			ImageSprite image = requestAntennaImage();
			myButton.setImage(image);
			myButton.validate();
		}
	}

	@Override
	public rs.lib.render.DisplayObject getView() {
		return myButton;
	}

	/**
	 * Clears the old image first, so a null argument leaves the button with no image and skips
	 * validation.
	 */
	private void setImage (ImageSprite image)
	{
		myButton.setImage(null);
		if (image != null) {
			myButton.setImage(image);
			myButton.validate();
		}
	}

	/**
	 * Ignores presses while the host is not interactive or when no link exists. The URL is read at
	 * press time, not at update time.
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
					if (url == null) {
						Log2.warn("url missing");
					}
					else {
						// FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is
						// called from a context that is not an Activity.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(url));
						AppContext.getInstance().getContext().startActivity(i);
					}
					
				}
			});
		}

	};
	
	/**
	 * Created once from the UI atlas and reused on later updates.
	 */
	private ImageSprite requestAntennaImage () {
		if (myAntennaImage == null) {
			myAntennaImage = YoApp.getInstance().uiAtlas.createImage("antenna");
			myAntennaImage.filtering = 1;
		}
		return myAntennaImage;
	}

	private ImageSprite requestWundergroundImage () {
		if (myWundergroundImage == null) {
			myWundergroundImage = YoApp.getInstance().uiAtlas.createImage("wunderground_logo");
			myWundergroundImage.keepAspectRatio = true;
			myWundergroundImage.filtering = 1;
		}
		return myWundergroundImage;
	}
}
