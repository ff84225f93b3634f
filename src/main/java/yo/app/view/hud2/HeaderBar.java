/*
 * Lays out a full-height header: an optional background, two transparent icon buttons packed
 * against the trailing edge (the right in left-to-right locales, the left in right-to-left ones),
 * and a title stretched over the width the buttons leave. The buttons must be placed before the
 * title, since the title's span depends on where they stop. Button size is fixed once from the
 * stage's UI scale, and interactivity set on the bar is pushed to its children.
 */
package yo.app.view.hud2;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.font.TextStyle;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.ui2.Container;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui3.DisplayUtil;

import yo.app.AppController;

public class HeaderBar extends Container {
	public float sideInset = 0;
	public int buttonSize;
	public IconLabelButton startButton;
	public IconLabelButton endButton;
	public IconLabelButton[] buttons;
	private Container title;
	private IconLabelButton leftIcon;
	private DisplayObject background;
	public TextStyle label;

	public HeaderBar(AppController app) {
		float density = app.getViewHolder().stageView.stage.getUiManager().scale;
		// The side is 50 times the UI scale, or 70 in large-UI mode, so a scale of 2 gives 100 or
		// 140.
		this.buttonSize = (int)(50 * density);
		if (Constants2.largeUi) this.buttonSize = (int)(70 * density);
		this.startButton = new IconLabelButton();
		startButton.name = "yo-transparent-button";
		addChild(startButton);
		this.endButton = new IconLabelButton();
		endButton.name = "yo-transparent-button";
		addChild(endButton);
		this.buttons = new IconLabelButton[]{startButton, endButton};
	}

	@Override
	protected void doInit() {
	}

	@Override
	protected void doLayout() {
		// Density is read from the stage's UI manager, so no layout runs before the bar is on a
		// stage.
		if (this.stage == null) {
			return;
		}
		boolean rtl = RsLocale.rightToLeft;
		float density = this.stage.getUiManager().scale;
		float sign;
		if (this.background != null) {
			this.background.setX(0);
			this.background.setY(0);
			DisplayUtil.setSize2(this.background, this.getWidth(), this.getHeight());
		}

		float margin = (float)(rtl ? this.getWidth() - this.sideInset : Math.floor(this.sideInset));
		int left;
		int spaceTaken;
		if (rtl) {
			left = (int) this.getWidth();
			sign = -1.0F;
		} else {
			left = 0;
			sign = 1.0F;
		}

		int i;
		Container button;
		if (this.leftIcon != null && this.leftIcon.isVisible()) {
			button = this.leftIcon;
			button.validate();
			button.setHeight(this.getHeight());
			button.setX((int)margin);
			button.setY((int)Math.floor(this.getHeight() / 2.0F - button.getHeight() / 2.0F));
			spaceTaken = (int)(margin + button.getWidth() * sign);
		}

		// The cursor starts at the trailing edge: the full width in left-to-right, 0 in
		// right-to-left. The buttons array is walked backwards, so endButton lands nearest that
		// edge.
		spaceTaken = (int)(rtl ? 0.0F : this.getWidth());
		i = (int)(density * 0.0F);
		int n = this.buttons.length;

		int y;
		for(y = 0; y < n; ++y) {
			button = this.buttons[n - 1 - y];
			if (button != null && button.isVisible()) {
				button.validate();
				button.setHeight(this.getHeight());
				// In left-to-right the cursor moves left before placing, so x is the button's left
				// edge. In right-to-left the button sits at the cursor and the cursor then moves
				// right past it.
				if (!rtl) {
					spaceTaken = (int)(spaceTaken - button.getWidth());
				}

				button.setX(spaceTaken);
				if (rtl) {
					spaceTaken = (int)(spaceTaken + button.getWidth());
				}

				spaceTaken = (int)(spaceTaken - sign * i);
				button.setY(0.0F);
			}
		}

		// Example: width 400, end button 50 wide, start button 60 wide. In left-to-right the
		// buttons sit at 350 and 290, and the title gets x 0 and width 290. In right-to-left they
		// sit at 0 and 50, and the title gets x 110 and width 290.
		if (this.title != null) {
			button = this.title;
			button.validate();
			button.setWidth(Math.abs(spaceTaken - left));
			button.setHeight(this.getHeight());
			button.validate();
			button.setX(Math.min(spaceTaken, left));
			button.setY((float)Math.floor(this.getHeight() / 2.0F - button.getHeight() / 2.0F));
		}

	}

	@Override
	public void setInteractive(boolean value) {
		super.setInteractive(value);
		if (this.leftIcon != null) {
			this.leftIcon.setInteractive(value);
		}

		int i = 0;

		for(int n = this.buttons.length; i < n; ++i) {
			this.buttons[i].setInteractive(value);
		}

	}

	public void setBackground(DisplayObject value) {
		if (this.background != null) {
			this.removeChild(this.background);
		}

		this.background = value;
		// Index 0 keeps the background beneath the buttons and the title. Any earlier background
		// is removed first.
		this.addChildAt(value, 0);
		this.invalidate();
	}

	public void setTitle(Container title) {
		// Only one title can be attached; a second call logs an error and keeps the first.
		if (this.title != null) {
			Log2.error("title is already added");
		} else {
			this.title = title;
			this.addChild(title);
			this.invalidate();
		}
	}
}
