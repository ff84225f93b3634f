/*
 * Shows a localized title with the moon phase percentage, next to an arrow whose direction tells
 * whether the moon is growing or shrinking. Both sit in one horizontal container, which is the
 * part's view.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObject;
import rs.lib.render.ImageSprite;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.layout.HorizontalLayout;

import yo.lib.YoApp;
import yo.lib.ui.ArrowControl;

public class MoonPhasePart extends PhoneInspectorPart {

    /**
     * Arrow angles are in degrees; update converts the chosen one to radians, so -155 becomes
     * about -2.705.
     */
    public static float ANGLE_GROWING = -155;
    public static float ANGLE_SHRINKING = -25;

    private TextField myTxt;
    private LayoutContainer myContainer;
    private ArrowControl myArrow;

    @Override
    public void doAttach() {

        // The container, the text and the arrow are built together once, so a null container means
        // none of them exists yet.
        if (myContainer==null) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setVerticalAlign(2);
            myContainer = new LayoutContainer(layout);
            myContainer.name = "moonPhase";

            myTxt = myHost.createSimpleTextField("[moonPhase]");
            myContainer.addChild(myTxt);

            ImageSprite arrowBm = YoApp.getInstance().uiAtlas.createImage("arrow1");
            arrowBm.filtering = 1;

            myArrow = new ArrowControl(arrowBm);
            myContainer.addChild(myArrow);
        }
    }

    @Override
    public void doDetach() {

    }

    @Override
    public void update() {

        final String MOON_PHASE = "Moon Phase";

        String title = RsLocale.get(MOON_PHASE);
        // The phase fraction is scaled to a rounded percent: 0.437 gives 43.7, which rounds to 44
        // and shows as "44%".
        String v = Math.round(myHost.getMomentModel().day.getMoonPhase()*100.0) + "%";
        String s = title + " " + v;
        myTxt.setText(s);

        float angleDeg = myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING;
        float angleRad = (float)(angleDeg*Math.PI / 180);
        myArrow.setDirection(angleRad);

        // The text width may have changed, so the container must lay out its children again.
        myContainer.invalidate();
        updateColor();
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    private void updateColor() {
        // Color and alpha are set on the container so the text and the arrow share them.
        myContainer.setColor(myHost.getTextColor());
        myContainer.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public DisplayObject getView() {
        return myContainer;
    }
}
