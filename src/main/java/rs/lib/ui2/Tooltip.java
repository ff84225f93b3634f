/*
 * A tooltip showing wrapped text in a Callout bubble placed below an anchor rectangle. Text and
 * text style can be set before init, and doInit builds the text label with scaled padding and
 * wraps it to the max width. positionAt validates to get the size, centres the tooltip under the
 * anchor, clamps it inside the stage by a scaled margin and aims the bubble's pointer at the
 * anchor centre. setBubbleColor and positionAt use the bubble given to setBubble.
 */
package rs.lib.ui2;

import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.render.IntRect;

public class Tooltip extends ContentControl {
	private int padding;
	private int margin;
	private Callout bubble;
	private TextStyle textFormat;
	private String text;
	private TextLabel content;
	private IntRect anchor;
	
	public Tooltip() {
		padding = 8;
		margin = 8;
	}

	@Override
	protected void doInit() {
		super.doInit();
		
		float scale = stage.getUiManager().scale;

		TextField tf = new TextField(this.textFormat);
		content = new TextLabel(tf);
		
		if (text != null)
			content.setText(text);
		
		content.getLayout().setPadding(padding * scale);
		
		this.setContent(content);
		
		if (!Float.isNaN(myMaxWidth)) {
			// Wrap width leaves room for padding on both sides. Example: max width 200 with
			// padding 8 at scale 1 gives 184.
			content.getTextField().setWrapWidth(myMaxWidth - padding * 2 * scale);
		}
	}
	
	public void setTextFormat(TextStyle value) {
		this.textFormat = value;
	}
	
	public void setBubbleColor(int color) {
		this.bubble.setColor(color);
	}
	
	public void setText(String value) {
		this.text = value;
		if (this.content != null)
			content.setText(value);
	}
	
	public void setBubble(Callout bubble) {
		this.bubble = bubble;
		this.setDefaultSkin(bubble);
	}
	
	public void positionAt(IntRect bounds) {
		this.anchor = bounds;
		// Validation comes first so that getWidth and getHeight reflect the current text before
		// they are used for placement.
		this.validate();
		
		int x = (int)(bounds.x + bounds.width / 2 - this.getWidth() / 2);
		int y = (int)(bounds.y + bounds.height);
			
		float scale = stage.getUiManager().scale;
		// The tooltip moves down by the pointer sprite's height, so the pointer, which sits above
		// the bubble, lands below the anchor.
		y = (int)(y + this.bubble.getContent().getHeight());	
		
		int m = (int)(this.margin * scale);

		if (x < m) x = m;
		if (x > stage.getWidth() - this.getWidth() - m) x = (int)(stage.getWidth() - this.getWidth() - m);
		
		if (y < m) y = m;
		if (y > stage.getHeight() - this.getHeight() - m) y = (int)(stage.getHeight() - this.getHeight() - m);
		
		// Pointer X is the anchor centre relative to the clamped tooltip X. Example: anchor x 10,
		// width 20 and tooltip x clamped to 8 give 12. Callout then clamps it inside its own
		// width.
		this.bubble.setPointerX(bounds.x + bounds.width / 2 - x);
		
		this.setX(x);
		this.setY(y);
	}
	
}
