/*
 * Shows a preference as a button from button_preference_layout. Each getView looks up the button,
 * puts the stored title on it and sets the click listener. setTitle keeps the title in a field and
 * also writes it to the button once a view exists, so a title set before or after binding is
 * shown.
 */
package rs.lib.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.Resources2;

public class ButtonPreference extends Preference {
	private Button buttonView;
	private View.OnClickListener clickListener;
	private CharSequence title;
	
	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonPreference(Context context) {
		super(context);
	}

	@Override
	public int getLayoutResource() {
		return Resources2.Layout.button_preference_layout;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		buttonView = (Button)v.findViewById(Resources2.Id.preference_button);
		// A null title leaves the button with the text the layout gives it.
		if (title != null) buttonView.setText(title);
		buttonView.setOnClickListener(clickListener);
		return v;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		if (buttonView != null) {
			buttonView.setText(title);
		}
	}
}
