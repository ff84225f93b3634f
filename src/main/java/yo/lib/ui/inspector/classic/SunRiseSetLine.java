/*
 * Shows sunrise and sunset times for the host's current moment as two icon-plus-text labels side
 * by side. doAttach builds the container and both labels once, on the first attach, and later
 * attaches reuse them. update formats each date with the app time formatter, invalidates the
 * layout and reapplies colours. onSchemeChange only reapplies the host text colour and alpha to
 * both labels.
 */
package yo.lib.ui.inspector.classic;

import java.util.Date;
import java.util.Locale;

import rs.lib.AppContext;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.ui2.layout.TextStyle;
import rs.lib.ui2.TextLabel;
import rs.lib.font.TextField;
import rs.lib.ui2.FlowContainer;

import yo.lib.YoApp;

public class SunRiseSetLine extends TabletInspectorLine {
	private FlowContainer myContainer;
	private TextLabel mySunriseLabel;
	private TextLabel mySunsetLabel;

	public SunRiseSetLine () {
		
	}
	
	@Override
	public void doAttach() {
		if (myContainer == null) {
			float c = Stage.getCurrent().getUiManager().dpiScale;
			TextStyle style = new TextStyle();
			// This 10-unit gap separates the two labels; the smaller gap dx below sits between
			// each icon and its text.
			style.setGap(10 * c);
			myContainer = new FlowContainer(style);
			
	       float dx = 4 * c;
            TextField textSunrise = new TextField(myHost.fontStyle);
            textSunrise.alignOverride = 0;
            // Both time fields get the same fixed width of 75 dpi-scaled units, e.g. 150 at scale
            // 2.
            textSunrise.setWidth(75 * c);

            ImageSprite sunriseImage = YoApp.getInstance().uiAtlas.createImage("sunrise");
            TextLabel l;
            l = new TextLabel(sunriseImage, textSunrise);
            mySunriseLabel = l;
            myContainer.addChild(l);
            l.setGap(dx);
            ((TextStyle) l.getLayout()).setAlign(2);

            TextField textSunset = new TextField(myHost.fontStyle);
            textSunset.alignOverride = 0;
            textSunset.setWidth(75 * c);

            ImageSprite sunsetImage = YoApp.getInstance().uiAtlas.createImage("sunset");
            TextLabel tl = new TextLabel(sunsetImage, textSunset);
            mySunsetLabel = tl;
            myContainer.addChild(tl);
            tl.setGap(dx);
            ((TextStyle) tl.getLayout()).setAlign(2);
		}
	}
	
	@Override
	public void doDetach() {
		
	}

	@Override
	public void update() {
		// text is reused for both labels, each time overwritten before it is set.
		String text = null;
   		// The rise date feeds the sunrise label and the set date the sunset label; a null date shows the
   		// translated "Absent" in lower case using the default locale.
   		Date date = myHost.getMomentModel().day.getSunRiseSetTime().getRiseDate();
   		text = date != null
   		    ? AppContext.getInstance().getTimeFormatter().format(date, false, true)
   		    : RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
   		mySunriseLabel.setText(text);
   		date = myHost.getMomentModel().day.getSunRiseSetTime().getSetDate();
   		text = date != null
   		    ? AppContext.getInstance().getTimeFormatter().format(date, false, true)
   		    : RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
       	mySunsetLabel.setText(text);
       	
		// The label texts may have changed, so the container layout is invalidated before the
		// colours are reapplied.
		myContainer.invalidate();
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}
	
	/**
	 * Both labels share the host text colour and alpha, read once per call.
	 */
	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		mySunriseLabel.setColor(color);
		mySunriseLabel.setAlpha(alpha);
		mySunsetLabel.setColor(color);
		mySunsetLabel.setAlpha(alpha);
	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

}
