/*
 * Shows the weather update status for a moment model: a label reading "updating", an error, an
 * expired warning or the last update time, plus a reload button, a change button and a details
 * label naming the provider or station. The panel listens for model changes and newly launched
 * weather tasks, and hooks the finish signal of the current composite task. When that task
 * finishes, a notification timer starts, and its ticks run update again. The update method picks
 * one text in a fixed order of precedence and fades the panel toward full or zero alpha. doInit
 * builds the buttons. doStageAdded and doStageRemoved add and remove every listener as a pair.
 * Touch events drive a pressed state, and a release inside the panel dispatches onAction.
 */
package yo.lib.ui.weather;

import java.util.List;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.AppContext;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.loader.NetworkLock;
import rs.lib.render.ImageSprite;
import rs.lib.render.MotionEventWrapper;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelegatingTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.ui2.Pressable;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.LinearLayout;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.lib.YoApp;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherStatePanel extends ContentControl {
	/**
	 * Selected in onWeatherTaskFinish when hasManualTask finds a manual run anywhere in the
	 * finished task tree.
	 */
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L;
	private static final long NOTIFICATION_DELAY = 1000L;
	private IconLabelButton myDetailsButton;
	private MomentModel myMomentModel;
	private Timer myNotificationTimer;
	private ImageSprite myPencilIcon;
	private ImageSprite mySmallPencilIcon;
	/**
	 * Controls whether the panel is interactive and whether the details button shows the small
	 * pencil icon.
	 */
	private boolean myIsEditable = false;
	/**
	 * The reload is posted to the app loader instead of being called inside the press callback.
	 */
	private EventListener onReloadAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			AppContext.getInstance().loader.post(new Runnable() {
				@Override
				public void run() {
					myMomentModel.location.weather.reload(true);
				}
			});
		}
	};
	/**
	 * Deltas that touch neither the weather nor everything are ignored, so unrelated model changes
	 * cause no relayout.
	 */
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta delta = (MomentModelDelta)((ValueEvent)event).value;
			if (delta.all || delta.weather) {
				WeatherStatePanel.this.update();
			}

		}
	};
	/**
	 * Only one task is tracked at a time, and a launch that arrives while a task is still tracked
	 * throws. The update call makes the panel show "Updating weather..." at once.
	 */
	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myCurrentWeatherTask != null) {
				throw new RuntimeException("myCurrentWeatherTask is not null");
			} else {
				CompositeTask task = (CompositeTask)((TaskEvent)event).getTask();
				myCurrentWeatherTask = task;
				task.onProgressSignal.add(onWeatherTaskProgress);
				task.onFinishSignal.add(onWeatherTaskFinish);
				update();
			}
		}
	};
	/**
	 * Set by doStageAdded or the launch listener, and cleared on finish or on stage removal. When
	 * it is non-null, the finish and progress listeners are attached to it.
	 */
	private CompositeTask myCurrentWeatherTask;
	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The task is read into a local first because the field is cleared below, and the
			// cancellation and manual checks still need it.
			CompositeTask task = WeatherStatePanel.this.myCurrentWeatherTask;
			WeatherStatePanel.this.myCurrentWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
			WeatherStatePanel.this.myCurrentWeatherTask.onProgressSignal.remove(onWeatherTaskProgress);
			// Clearing the field here lets the next launch pass the null check in
			// onLocationWeatherTaskLaunch.
			WeatherStatePanel.this.myCurrentWeatherTask = null;
			// A cancelled task starts no notification. Manual runs keep the result up for 3000 ms,
			// automatic ones for 1000 ms.
			if (!task.isCancelled()) {
				boolean manual = WeatherStatePanel.this.hasManualTask(task);
				WeatherStatePanel.this.myWasManualUpdate = manual;
				WeatherStatePanel.this.myNotificationTimer.setDelay(myWasManualUpdate?MANUAL_UPDATE_NOTIFICATION_DELAY:NOTIFICATION_DELAY);
				// Reset comes before start so that a timer still running from an earlier finish
				// counts its full delay again.
				WeatherStatePanel.this.myNotificationTimer.reset();
				WeatherStatePanel.this.myNotificationTimer.start();
				WeatherStatePanel.this.update();
			}
		}
	};
	private IconLabelButton myReloadButton;
	private IconLabelButton myLabelButton;
	private IconLabelButton myChangeButton;
	/**
	 * This listener does nothing, but it is added and removed together with the finish listener.
	 */
	private EventListener onWeatherTaskProgress = new EventListener() {
		@Override
		public void onEvent(Event event) {
		}
	};
	/**
	 * Each timer tick reruns update. Once the timer no longer reports running, the error and
	 * update-time branches stop applying and the text can fade out.
	 */
	private EventListener tickNotification = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherStatePanel.this.update();
		}
	};
	private LayoutContainer myHorizontalContainer;
	/**
	 * Every motion event is marked handled, then routed to the press handlers by phase.
	 */
	private EventListener handleMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MotionEventWrapper e = (MotionEventWrapper)event;
			e.handled = true;
			if (e.isDown()) {
				WeatherStatePanel.this.onTouchBegan(e);
			} else if (e.isMove()) {
				WeatherStatePanel.this.onTouchMove(e);
			} else if (e.isUp()) {
				WeatherStatePanel.this.onTouchEnd(e);
			}

		}
	};
	/**
	 * Dispatched with null when a press is released inside the panel on an event that is not
	 * consumed.
	 */
	public Signal onAction = new Signal();
	/**
	 * When false, the panel hides the reload button, the error text and the expired text.
	 */
	public boolean showWeatherErrorFeedback = true;
	private boolean myWasManualUpdate = false;
	
	private static LinearLayout createRootLayout() {
		LinearLayout layout = new LinearLayout();
		layout.setAlign(5);
		return layout;
	}

	/**
	 * The panel starts hidden at alpha 0, and update fades it in once there is text to show. The
	 * timer is created here so that doStageAdded can subscribe to it.
	 */
	public WeatherStatePanel(MomentModel momentModel) {
		super(new LayoutContainer(createRootLayout()));
		this.myMomentModel = momentModel;
		this.name = "weatherStatePanel";
		this.myNotificationTimer = new Timer(NOTIFICATION_DELAY, 1);
		this.setVisible(false);
		this.setAlpha(0.0F);
	}

	@Override
	public void doDispose() {
		// The timer is stopped and nulled, so it must not be used after dispose.
		this.myNotificationTimer.stop();
		this.myNotificationTimer = null;
		super.doDispose();
	}

	@Override
	protected void doInit() {
		// Builds the widgets in order. The label and reload buttons go into a horizontal
		// container, while the change and details buttons are added directly to the content and
		// start hidden.
		UiManager man = this.stage.getUiManager();
		this.myPencilIcon = YoApp.current().uiAtlas.createImage("pencil");
		this.myPencilIcon.setScaleX(1.0F);
		this.myPencilIcon.setScaleY(1.0F);
		this.mySmallPencilIcon = YoApp.current().uiAtlas.createImage("pencil");
		this.mySmallPencilIcon.setScaleX(0.8F);
		this.mySmallPencilIcon.setScaleY(0.8F);
		TextStyle style = new TextStyle();
		style.setAlign(2);
		this.myHorizontalContainer = new LayoutContainer(style);
		// Hidden children take no room, so the reload button leaves no gap while it is invisible.
		this.myHorizontalContainer.setSkipInvisible(true);
		this.getContent().addChild(this.myHorizontalContainer);
		IconLabelButton labelButton = new IconLabelButton();
		labelButton.motionFlag = true;
		labelButton.name = "yo-transparent-button";
		labelButton.setAlphaMode("alpha");
		labelButton.setColorMode("color");
		labelButton.init();
		// Placeholder text, which update replaces before the panel becomes visible.
		labelButton.getLabel().setText("Test...");
		labelButton.setInteractive(false);
		this.myLabelButton = labelButton;
		this.myHorizontalContainer.addChild(labelButton);
		labelButton.validate();
		IconLabelButton reloadButton = new IconLabelButton();
		reloadButton.motionFlag = true;
		reloadButton.setAlphaMode("alpha");
		reloadButton.setColorMode("color");
		this.myReloadButton = reloadButton;
		reloadButton.name = "yo-transparent-button";
		reloadButton.onPressed.add(this.onReloadAction);
		float density = man.scale;
		ImageSprite sprite = YoApp.current().uiAtlas.createImage("reload");
		reloadButton.setIcon(sprite);
		reloadButton.setPivotX(0.0F * density);
		reloadButton.setPivotY(0.0F * density);
		// The minimum touch size is 44 units scaled by density; for example, a density of 2 gives
		// 88.
		reloadButton.minTouchWidth = density * 44.0F;
		reloadButton.minTouchHeight = density * 44.0F;
		this.myHorizontalContainer.addChild(reloadButton);
		IconLabelButton changeButton = new IconLabelButton();
		changeButton.motionFlag = true;
		changeButton.name = "yo-transparent-button";
		changeButton.setAlphaMode("alpha");
		changeButton.setColorMode("color");
		changeButton.init();
		changeButton.setGap(0.0F);
		changeButton.setMinHeight(0.0F);
		changeButton.getLabel().setText(RsLocale.translate("Change"));
		changeButton.setIcon(this.myPencilIcon);
		changeButton.setIconAlign(IconLabelButton.ICON_ALIGN_RIGHT);
		changeButton.setInteractive(false);
		this.myChangeButton = changeButton;
		changeButton.validate();
		this.getContent().addChild(changeButton);
		changeButton.setVisible(false);
		IconLabelButton detailsButton = new IconLabelButton();
		detailsButton.name = "yo-transparent-button";
		detailsButton.motionFlag = true;
		detailsButton.setAlphaMode("alpha");
		detailsButton.setColorMode("color");
		detailsButton.init();
		detailsButton.setGap(0.0F);
		detailsButton.setMinHeight(0.0F);
		detailsButton.getLabel().setStyle(man.dispatcher.getTextFormat());
		detailsButton.setInteractive(false);
		detailsButton.setIconAlign(IconLabelButton.ICON_ALIGN_RIGHT);
		this.myDetailsButton = detailsButton;
		detailsButton.setVisible(false);
		detailsButton.validate();
		this.getContent().addChild(detailsButton);
	}

	@Override
	protected void doStageAdded() {
		// The container gap depends on the stage UI scale, so it is set here rather than in
		// doInit; a scale of 1.5 gives a gap of 15.
		super.doStageAdded();
		float scale = this.stage.getUiManager().scale;
		((TextStyle)this.myHorizontalContainer.getLayout()).setGap(scale * 10.0F);
		this.myNotificationTimer.tickDispatcher.add(this.tickNotification);
		this.onMotion.add(this.handleMotion);
		this.myMomentModel.onChange.add(this.onMomentModelChange);
		this.myMomentModel.location.weather.onNewTask.add(this.onLocationWeatherTaskLaunch);
		// Picks up a task that was already running before the panel joined the stage, so its
		// finish still starts the notification.
		this.myCurrentWeatherTask = this.myMomentModel.location.weather.getWeatherTask();
		if (this.myCurrentWeatherTask != null) {
			this.myCurrentWeatherTask.onFinishSignal.add(this.onWeatherTaskFinish);
			this.myCurrentWeatherTask.onProgressSignal.add(this.onWeatherTaskProgress);
		}

		// Runs once so the panel reflects the current state without waiting for an event.
		this.update();
	}

	@Override
	protected void doStageRemoved() {
		// Mirrors doStageAdded: the panel detaches from the tracked task and clears the field, so
		// a later stage add starts clean.
		if (this.myCurrentWeatherTask != null) {
			this.myCurrentWeatherTask.onFinishSignal.remove(this.onWeatherTaskFinish);
			this.myCurrentWeatherTask.onProgressSignal.remove(this.onWeatherTaskProgress);
			this.myCurrentWeatherTask = null;
		}

		this.myMomentModel.onChange.remove(this.onMomentModelChange);
		this.myMomentModel.location.weather.onNewTask.remove(this.onLocationWeatherTaskLaunch);
		this.myNotificationTimer.tickDispatcher.remove(this.tickNotification);
		super.doStageRemoved();
		this.onMotion.remove(this.handleMotion);
	}

	// Walks the task tree, unwrapping delegating tasks, and reports whether any weather task was started manually.
	private boolean hasManualTask(CompositeTask task) {
		
		List<Task2> children = task.getChildren();
		int n = children.size();
		boolean hasManualTask = false;

		for(int i = 0; i < n; ++i) {
			Task2 child = children.get(i);
			
			// A delegating child is replaced by its target before the composite check, so a
			// delegate that wraps a composite is searched recursively.
			if (child instanceof DelegatingTask) {
				child = ((DelegatingTask)child).getTarget();
			}
			
			if (child instanceof CompositeTask) {
				if (this.hasManualTask((CompositeTask)child)) {
					hasManualTask = true;
				}
			} else {
				if (child instanceof DelegatingTask) {
					child = ((DelegatingTask)child).getTarget();
				}

				// A non-composite child is read as a WeatherTask. The loop keeps going after a
				// match, so every child is visited.
				if (((WeatherTask)child).manual) {
					hasManualTask = true;
				}
			}
		}

		return hasManualTask;
	}

	/**
	 * Text precedence works as follows: a running task shows "Updating weather..."; otherwise an
	 * error shows while the timer runs (if feedback is on and the error id is not
	 * internetAccessLocked); otherwise an expired weather shows a warning; otherwise a running
	 * timer shows the update time; otherwise, in debug builds, the press state decides.
	 */
	public void update() {
		Task2 weatherTask = this.myMomentModel.location.weather.getWeatherTask();
		Weather weather = this.myMomentModel.weather;
		LocationInfo info = this.myMomentModel.location.getInfo();
		StationInfo stationInfo = null;
		// Station details are used only for the "current" source, falling back to the station in
		// the server info.
		if (CoreUtil.equalsNullSafe(weather.getSource(), "current")) {
			stationInfo = info.getStationInfo();
			if(stationInfo == null) {
				stationInfo = info.getServerInfo().getStationInfo();
			}
		}

		boolean isPws = stationInfo != null && stationInfo.isPws();
		// Offline or on error, the panel does not treat the station as a PWS. The expired text
		// then stays "Weather expired", and the change button stays hidden.
		if(isPws && (!AppContext.getInstance().isNetworkAvailable() || weather.getError() != null)) {
			isPws = false;
		}
		
		RsError weatherError = weather.getError();
		// The reload button appears only when no task exists, an error is present, feedback is on
		// and the error id is not internetAccessLocked.
		this.myReloadButton.setVisible(weatherTask == null && weatherError != null && this.showWeatherErrorFeedback && !CoreUtil.equalsNullSafe(weatherError.getId(), "internetAccessLocked"));
		this.myHorizontalContainer.invalidateAll();
		boolean taskRunning = weatherTask != null && !weatherTask.isFinished();
		String notificationError = weatherError != null?RsLocale.translate(weatherError.getMessage()):null;
		// An error whose message translates to null falls back to the generic "Update error" text.
		if(weatherError != null && notificationError == null) {
			notificationError = RsLocale.translate("Update error");
		}

		boolean textIsVisible = false;
		boolean isExpiredNotification = false;
		boolean isErrorNotification = false;
		if (taskRunning) {
			this.myLabelButton.getTextField().setText(RsLocale.translate("Updating weather") + "...");
			this.myLabelButton.setIcon(null);
			textIsVisible = true;
		} else if (weatherError != null && this.showWeatherErrorFeedback && !CoreUtil.equalsNullSafe(weatherError.getId(), "internetAccessLocked") && this.myNotificationTimer.isRunning()) {
			this.myLabelButton.getTextField().setText(RsLocale.translate(notificationError));
			textIsVisible = true;
			isErrorNotification = true;
		} else if (weather.isExpired() && this.showWeatherErrorFeedback && !NetworkLock.isInternetAccessLocked()) {
			TextField textField = this.myLabelButton.getTextField();
			String expiredText = RsLocale.translate("Weather expired");
			textField.setText(isPws ? RsLocale.translate("Station is out of order") : expiredText);
			textIsVisible = true;
			isExpiredNotification = true;
		} else if (this.myNotificationTimer.isRunning()) {
			this.myLabelButton.getTextField().setText(WeatherUtil.formatUpdateTime(weather));
			textIsVisible = true;
		} else if (Log2.debug) {
			textIsVisible = this.myIsPressed;
		}

		this.myLabelButton.setVisible(true);
		// Only a PWS with an error or expired notification offers the change button.
		this.myChangeButton.setVisible(isPws && (isErrorNotification || isExpiredNotification));
		// When there is no text and the panel is already hidden, the layout work below is skipped.
		if (textIsVisible || this.isVisible()) {
			if(this.myDetailsButton != null) {
				// && binds tighter than ||, so details show either when no task runs and a
				// "current" station exists, or whenever the expired notification is shown.
				boolean providerIsVisible = !taskRunning && CoreUtil.equalsNullSafe(weather.getSource(), "current") && stationInfo != null || isExpiredNotification;
				// The panel and its content are invalidated only when visibility actually flips.
				if (this.myDetailsButton.isVisible() != providerIsVisible) {
					this.myDetailsButton.setVisible(providerIsVisible);
					this.getContent().invalidate();
					this.invalidate();
				}

				if(providerIsVisible) {
					String providerName = WeatherManager.getProviderName(weather.providerId);
					// Example: a non-PWS station with id "X1" and name "Field" yields "Airport X1
					// - Field". A station without a name keeps the provider name.
					if (CoreUtil.equalsNullSafe(weather.getSource(), "current") && stationInfo != null && stationInfo.getName() != null) {
						providerName = stationInfo.getName();
						if(providerName != null) {
							String id = stationInfo.getCleanId();
							if(id != null) {
								providerName = id + " - " + providerName;
							}

							if (!stationInfo.isPws()) {
								providerName = RsLocale.translate("Airport") + " " + providerName;
							}
						}
					}

					String text = providerName;
					// The expired notification adds the update time on a second line below the
					// provider.
					if (isExpiredNotification) {
						 text = providerName + "\n" + WeatherUtil.formatUpdateTime(weather);
					}

					this.myDetailsButton.getLabel().setText(text);
					this.myDetailsButton.invalidate();
					this.invalidate();
				}

				// The small pencil is skipped when the change button already shows its larger
				// pencil.
				if (this.myIsEditable && !this.myChangeButton.isVisible()) {
					this.myDetailsButton.setIcon(this.mySmallPencilIcon);
				} else {
					this.myDetailsButton.setIcon(null);
				}
			}

			// Alpha is zeroed before the panel becomes visible, so it fades in from transparent
			// rather than flashing at its old alpha.
			if (textIsVisible && !this.isVisible()) {
				this.setAlpha(0.0F);
				this.setVisible(true);
			}

			// With no text, the target alpha drops to 0 while the panel itself stays visible.
			this.setTargetAlpha(textIsVisible?1.0F:0.0F);
			this.invalidate();
			this.myLabelButton.invalidate();
			this.myHorizontalContainer.invalidate();
			this.validate();
		}

	}

	public IconLabelButton getReloadButton() {
		return this.myReloadButton;
	}

	private void onTouchBegan(MotionEventWrapper e) {
		Log2.log("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		// Events already consumed by a child, such as the reload button, do not press the panel.
		if (!e.consumed) {
			this.setPressed(true);
		}

	}

	private void onTouchMove(MotionEventWrapper e) {
		this.reflectPress();
	}

	private void onTouchEnd(MotionEventWrapper e) {
		Log2.log("WeatherStatePanel.onTouchEnd()");
		// onAction fires only if the press began here, the pointer still hits the panel and the
		// event was not consumed. The press is cleared in every case.
		if (this.myIsPressed && this.isHit() && !e.consumed) {
			this.onAction.dispatch(null);
		}

		this.setPressed(false);
	}

	@Override
	public void setPressed(boolean isPressed) {
		// Acts only on change, and then updates the skin and reruns update. In debug builds, that
		// rerun shows the text while the panel is pressed.
		if (this.myIsPressed != isPressed) {
			this.myIsPressed = isPressed;
			this.reflectPress();
		}

	}

	public void cancelPress() {
		this.setPressed(false);
	}

	private void reflectPress() {
		// The skin looks pressed only while the press is held and the pointer stays within the hit
		// area.
		boolean flag = this.myIsPressed && this.isHit();
		if (this.mySkin instanceof Pressable) {
			((Pressable)this.mySkin).setPressed(flag);
		}

		this.update();
	}

	public void setEditable(boolean isEditable) {
		if (this.myIsEditable != isEditable) {
			this.myIsEditable = isEditable;
			this.setInteractive(isEditable);
			// myDetailsButton is null before doInit, so this may be called earlier. In that case
			// only the flag and interactivity change.
			if (this.myDetailsButton != null) {
				this.myDetailsButton.setIcon(isEditable? this.mySmallPencilIcon: null);
			}
		}

	}
}
