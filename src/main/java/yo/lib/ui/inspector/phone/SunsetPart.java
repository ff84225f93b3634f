/*
 * Shows the day's sunset time beside a sunset icon. The label is built once in doAttach. update
 * formats the set date from the host's moment model and recolours the label. onSchemeChange only
 * recolours it.
 */
package yo.lib.ui.inspector.phone;

import java.util.Date;
import java.util.Locale;

import rs.lib.AppContext;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.ui2.TextLabel;
import rs.lib.ui2.layout.TextStyle;

import yo.lib.YoApp;

public class SunsetPart extends PhoneInspectorPart {
	private TextLabel myLabel;


	@Override
	public void doAttach() {
		if (myLabel == null) {
			float scale = Stage.getCurrent().getUiManager().density;
			// A gap of four density units between the icon and the text.
			float spacing = 4 * scale;
			TextField tf = myHost.createSimpleTextField("[sunset]");
			ImageSprite icon = YoApp.getInstance().uiAtlas.createImage("sunset");
			myLabel = new TextLabel(icon, tf);
			myLabel.setSpacing(spacing);
			TextStyle textStyle = (TextStyle)myLabel.getLayout();
        	textStyle.setSize(2);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Date set = myHost.getMomentModel().day.getSunRiseSetTime().getSetDate();
		// A null set date, meaning no sunset that day, shows the translated word "Absent"
		// lowercased in the default locale.
		String t = set == null ? RsLocale.translate("Absent").toLowerCase(Locale.getDefault()) : AppContext.getInstance().getTimeFormatter().formatTime(set, false, true);
		myLabel.getTextField().setText(t);
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myLabel.setColor(myHost.getTextColor());
		myLabel.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

}
