/*
 * Shows an optional icon and a text field in a row arranged by a BoxLayout in mode 2. The text
 * setters go to the field, and padding, gap and spacing go to the layout.
 */
package rs.lib.ui2;

import rs.lib.font.TextField;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.layout.BoxLayout;
import rs.lib.util.CoreUtil;

public class TextLabel extends LayoutContainer {
	private TextField label;

	public TextLabel (TextField label) {
		this(null, label);
	}
	
	public TextLabel (ImageSprite icon, TextField label) {
		// The label's style is the row layout that places its icon and text.
		super(new rs.lib.ui2.layout.TextStyle());
		((BoxLayout)layout).setMode(2);
		// The icon is added before the label, so it is the first child.
		if (icon != null) addChild(icon);
		addChild(label);
		this.label = label;
	}
	
	public void setPadding (float value) {
		((BoxLayout)layout).setPadding(value);
	}
	
	public void setLabelText (String value) {
		// Invalidates only when the text actually changes, so repeated equal text triggers no
		// relayout.
		if (!CoreUtil.equalsNullSafe(label.getText(), value)) {
			label.setText(value);
			invalidate();
		}
	}
	
	public TextField getLabel () {
		return label;
	}

	public void setText (String value) {
		setLabelText(value);
	}

	public TextField getTextField () {
		return label;
	}

	public void setGap(float value) {
		((BoxLayout)layout).setGap(value);
	}

	public void setSpacing(float value) {
		((BoxLayout)layout).setSpacing(value);
	}
}
