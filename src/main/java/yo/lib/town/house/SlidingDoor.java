/*
 * Fakes a hinged door swinging open by scaling one display object along x around its left or right
 * edge. An angle from min to max is turned into an x scale. A 33 ms timer steps that angle toward
 * the target set by open or close, and stops once the target is reached. selectDob puts back the
 * old object's position and size, then records the new object's position and size for use in
 * update and for restoring it later.
 */
package yo.lib.town.house;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui3.DisplayUtil;
import rs.lib.render.DisplayObject;
import rs.lib.render.MatrixMath;
import rs.lib.render.MatrixUtils;
import rs.lib.render.Point2;
import rs.lib.util.Timer;

/**
 * A door that opens and closes by scaling its display object horizontally
 * around the left or right edge.
 */
public class SlidingDoor {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private int myPivotAxis = LEFT;
    private float myAngle = 0;
    private float myTargetAngle = 0;
    private float myMinAngle = 0;
    private float myMaxAngle = 180;
    private DisplayObject myDob;
    private Timer myTimer;
    /**
     * 90 * 360 / 60 gives 540 degrees per second, so each 33 ms tick moves about 17.8 degrees, and
     * a 0 to 180 swing takes 11 ticks.
     */
    private float mySpeedAnglePerSecond = 90 * 360 / 60;
    private Point2 myLocation;

    /**
     * The size measured when the object is selected; it is used to restore the object and as the
     * offset for a right-edge pivot.
     */
    private Point2 mySize = new Point2();

    public SlidingDoor() {
        this(null);
    }

    public SlidingDoor(DisplayObject dob) {
        selectDob(dob);
        myTimer = new Timer(33);
        myTimer.tickDispatcher.add(tick);
    }

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            float angle = ((float)myTimer.getDelay()) * mySpeedAnglePerSecond / 1000;
            if(myTargetAngle > myAngle) {
                myAngle += angle;
                // An overshoot is clamped to the target and stops the timer; for example, 176.2
                // plus 17.8 is pulled back to 180.
                if(myAngle > myTargetAngle) {
                    myTimer.stop();
                    myAngle = myTargetAngle;
                }
            } else if(myTargetAngle < myAngle) {
                myAngle -= angle;
                if(myAngle < myTargetAngle) {
                    myTimer.stop();
                    myAngle = myTargetAngle;
                }
            } else {
                // The timer is already at the target, so a running timer stops without moving the
                // door.
                myTimer.stop();
            }

            update();
        }
    };

    public void dispose() {
        myTimer.tickDispatcher.remove(tick);
        myTimer.stop();
    }

    public void setPivotAxis(int value) {
        if(myPivotAxis == value) return;
        myPivotAxis = value;
        if(myDob != null) update();
    }

    public void setDob(DisplayObject value) {
        if(myDob == value) return;
        selectDob(value);
        update();
    }

    private void selectDob(DisplayObject dob) {
        if(myDob == dob) return;
        // The previous object gets back the position and size recorded when it was selected.
        if(myDob != null) {
            // restore
            myDob.setX(myLocation.x);
            myDob.setY(myLocation.y);
            DisplayUtil.setWidth2(myDob, mySize.x);
            DisplayUtil.setHeight2(myDob, mySize.y);
        }
        myDob = dob;
        if(myDob != null) {
            // The custom transform is reset before measuring, so the stored location and size come
            // from the untransformed object.
            myDob.setCustomTransform(MatrixUtils.identityMatrix3());
            myLocation = new Point2(myDob.getX(), myDob.getY());
            DisplayUtil.measureMaxSize(myDob, mySize);
        }
    }

    public void setPlay(boolean value) {
        myTimer.setRunning(value);
    }

    public void setMinAngle(float value) {
        if(myMinAngle == value) return;
        myMinAngle = value;
        update();
    }

    public void setMaxAngle(float value) {
        if(myMaxAngle == value) return;
        myMaxAngle = value;
        update();
    }

    /**
     * Set speed (angle/sec) of door rotation
     */
    public void setSpeedAnglePerSecond(float value) {
        if(mySpeedAnglePerSecond == value) return;
        mySpeedAnglePerSecond = value;
    }

    public void open() {
        if(myAngle >= myMaxAngle) return;
        myTargetAngle = myMaxAngle;
        myTimer.start();
    }

    public void close() {
        if(myAngle <= myMinAngle) return;
        myTargetAngle = myMinAngle;
        myTimer.start();
    }

    public void instantOpen() {
        if(myAngle == myMaxAngle) return;
        myAngle = myMaxAngle;
        update();
    }

    public void instantClose() {
        if(myAngle == myMinAngle) return;
        myAngle = myMinAngle;
        update();
    }

    public boolean isOpen() {
        // Any angle above the minimum counts as open, including while the door is still moving.
        return myAngle > myMinAngle;
    }

    private void update() {
        if(myDob == null) return;
        float[] m = myDob.getCustomTransform();
        if(myPivotAxis == LEFT) {
            MatrixMath.setIdentity(m);
            MatrixMath.translate(m, 0, 0);
            // The angle maps to an x scale: 0 gives 1 (closed), 90 gives 0 (edge-on) and 180 gives
            // -1 (flipped open).
            MatrixMath.scale(m, -(myAngle - 90) / 90, 1);
            MatrixMath.translate(m, myLocation.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
        } else if(myPivotAxis == RIGHT) {
            MatrixMath.setIdentity(m);
            // Shifting by the width before scaling puts the right edge at the origin, and the
            // later shift adds the width back, so the door turns about that edge.
            MatrixMath.translate(m, -mySize.x, 0);
            MatrixMath.scale(m, -(myAngle - 90) / 90, 1);
            MatrixMath.translate(m, myLocation.x + mySize.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
        }
        myDob.customTransformUpdated();
    }
}
