/*
 * Shows a dimmed box offering widgets, with a "tap to continue" line and a close button, and fades
 * the box out over time. Tapping the box opens a separate activity and records that the offer was
 * made. The close button and the end of the fade both switch the box off in wallpaper settings.
 * Settings writes and activity launches run on the app main thread. View invalidation is posted
 * back to this view's own thread and skipped once the view is disposed.
 */
package yo.wallpaper.view;

import android.content.Intent;

import rs.lib.AppContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.font.TextField;
import rs.lib.render.ColorRect;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.Button;
import rs.lib.ui2.Container;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.ContentLayout;
import rs.lib.ui2.Skin;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.LayoutParams;
import rs.lib.render.MotionEventWrapper;
import rs.lib.util.Timer;

import yo.host.skins.WidgetStyler;
import yo.lib.YoApp;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.config.prefs.WallpaperSettings;

public class WidgetsOfferView extends Container {
	private Wallpaper.WallpaperEngine wallpaper;
	private ContentControl skinContainer;
	private TextField offerText;
	public TextField continueText;
	private Button closeButton;
	private Timer fadeTimer;
	/**
	 * Stays 0 until the first timer tick. It becomes 1 once the timer has switched from its
	 * one-minute wait to fast fade ticks.
	 */
	private int fadeStarted = 0;

	public WidgetsOfferView(Wallpaper.WallpaperEngine wallpaper) {
		super();
		this.wallpaper = wallpaper;
		UiManager uiManager = wallpaper.getView().getStageInfo().getUiManager();
		float scale = uiManager.scale;

		LayoutParams layoutParams = new LayoutParams();
		layoutParams.setGap(5);
		ContentLayout layout = new ContentLayout(layoutParams);
		skinContainer = new ContentControl(layout);
		skinContainer.init();
		addChild(skinContainer);

		ColorRect backgroundShape = new ColorRect();
		Skin skinBackground = new Skin(backgroundShape);
		skinBackground.name = "skin";
		skinBackground.setAlphaProperty("backgroundAlpha");
		skinBackground.setColorProperty("darkBackgroundColor");

		skinContainer.setDefaultSkin(skinBackground);

		Button offerBox = new Button();
		offerBox.init();
		offerBox.setInteractive(false);
		offerBox.setAlphaProperty("alpha");
		offerBox.setColorProperty("color");
		// Padding scales with UI density, so at scale 2 each side gets 50 pixels.
		int offerBorder = (int)(25 * scale);
		offerBox.setPaddingLeft(offerBorder);
		offerBox.setPaddingRight(offerBorder);
		offerBox.setPaddingTop(offerBorder);
		offerBox.setPaddingBottom(offerBorder);
		offerText = offerBox.ensureLabel();
		offerText.setText(RsLocale.translate("Add YoWindow widgets - watch the weather forecast with comfort"));
		layout.addChild(offerBox);

		WidgetStyler widgetStyler = (WidgetStyler) uiManager.dispatcher;
		continueText = new TextField(widgetStyler.getTextFormat());
		continueText.setText(RsLocale.translate("Tap to continue"));
		continueText.setColor(0xffffff);
		layout.addChild(continueText);

		skinContainer.onMotion.add(motionListener);
		skinContainer.setInteractive(true);
		skinContainer.buttonMode = true;

		Button closeButton1 = new Button();
		closeButton1.init();
		closeButton1.setIcon((ImageSprite) null);
		// Gives the close button a touch area of at least 50 scaled units, for example 100 pixels
		// at scale 2, even if its image is smaller.
		closeButton1.minTouchWidth = closeButton1.minTouchHeight = 50 * scale;
		closeButton = closeButton1;
		closeButton.setSkin(YoApp.getInstance().uiAtlas.createImage("close-button"));
		addChild(closeButton);

		closeButton.onClick.add(closeButtonListener);

		// The first tick comes after 60000 ms. The listener then switches this same timer to 40 ms
		// ticks for the fade.
		fadeTimer = new Timer(60000);
		fadeTimer.tickDispatcher.add(fadeTimerListener);
		fadeTimer.start();
	}

	@Override
	protected void doDispose() {
		// Detaches every listener added in the constructor and stops the timer, so no tick reaches
		// the view after disposal.
		skinContainer.onMotion.remove(motionListener);
		closeButton.onClick.remove(closeButtonListener);
		fadeTimer.tickDispatcher.remove(fadeTimerListener);
		fadeTimer.stop();
	}

	@Override
	protected void doLayout() {
		skinContainer.apply();
		float contentWidth = skinContainer.getWidth();
		float contentHeight = skinContainer.getWidth();
		setSize(contentWidth, contentHeight);

		// The close button shows only once the offer has been tapped. It is centred on the
		// content's top-right corner, so half of it lies outside.
		boolean needOffer = WallpaperSettings.isWereWidgetsOffered();
		closeButton.setVisible(needOffer);
		if (needOffer) {
			closeButton.apply();
			closeButton.setX((float) Math.floor(contentWidth - closeButton.getWidth() / 2));
			closeButton.setY((float) Math.floor(-closeButton.getHeight() / 2));
		}
	}

	private EventListener closeButtonListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Persists hiding the box on the main thread. It then asks the wallpaper view to
			// redraw on this view's thread, unless the view was disposed in between.
			AppContext.get().mainThread.post(new Runnable() {
				@Override
				public void run() {
					WallpaperSettings.setShowWidgetsBox(false);
				}
			});
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					if (!isDisposed()) {
						wallpaper.getView().viewController.invalidate();
					}
				}
			});
		}
	};

	private EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MotionEventWrapper eventWrapper = (MotionEventWrapper) event;
			// Only taps count; other motion events on the box are ignored.
			if (eventWrapper.isTap()) {
				AppContext.get().mainThread.post(new Runnable() {
					@Override
					public void run() {
						launchWidgetsOffer();
						WallpaperSettings.setWereWidgetsOffered(true);
						getThreadController().post(new Runnable() {
							@Override
							public void run() {
								if (!isDisposed()) {
									invalidate();
								}
							}
						});
					}
				});
			}
		}
	};

	private EventListener fadeTimerListener =  new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (fadeStarted == 0) {
				fadeStarted = 1;
				fadeTimer.setDelay(40);
				fadeTimer.reset();
				fadeTimer.start();
			}
			// Alpha falls linearly from 1 to 0 over 5 × 60000 ms of the restarted timer's elapsed
			// time. For example, at 150000 ms it is 0.5.
			float alpha = 1 - (fadeTimer.getElapsedTime()) / (5 * 60000.0F);
			// Once the box is fully transparent, the timer stops and the box is switched off in
			// settings, the same way the close button does it.
			if (alpha < 0) {
				alpha = 0;
				fadeTimer.stop();
				AppContext.get().mainThread.post(new Runnable() {
					@Override
					public void run() {
						WallpaperSettings.setShowWidgetsBox(false);
						getThreadController().post(new Runnable() {
							@Override
							public void run() {
								if (!isDisposed()) {
									wallpaper.getView().viewController.invalidate();
								}
							}
						});

					}
				});
			}
			skinContainer.setAlpha(alpha);
		}
	};


	private void launchWidgetsOffer() {
		Intent intent = new Intent();
		// Starting an activity from a context that is not an activity requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(wallpaper.getContext(), WidgetsOfferActivity.class);
		wallpaper.getContext().startActivity(intent);
	}

	public TextField getOfferText() {
		return offerText;
	}
}
