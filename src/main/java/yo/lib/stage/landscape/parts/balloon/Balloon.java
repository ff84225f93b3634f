/*
 * Balloon is a draggable hot-air balloon actor that drifts sideways with the stage model's wind
 * and rises or falls as gravity is balanced against burner heat. The constructor wires the
 * listeners, hides the fire flash, and sizes the actor from its measured symbol. doAdded and
 * doRemoved attach and detach the stage-model and motion listeners in matching pairs. Each tick
 * optionally floats the depth toward random targets from the host part, moves x by xSpeed, and
 * runs a heat controller that sets the vertical acceleration. It then integrates ySpeed and y and
 * disposes the balloon once it leaves the host bounds. updateLight builds colour transforms for
 * the body, sign, fire, glow and flash at the current depth.
 */
package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.NumberUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModel;

public class Balloon extends LandscapeActor {
    public static String SYMBOL_ID;
    public static float SYMBOL_SCALE;
    /**
     * Lower bound for myHeatA in the controller's steady branches. In the falling case it is
     * scaled by the vector scale.
     */
    private static final float COOLEST_HEAT = 4.0f;
    private static final int TOP_SCREEN_LIMIT_VECTOR = 200;
    private static final float WARNING_SCREEN_ALTITUDE_VECTOR = 150.0f;
    private static float GRAVITY_A_VECTOR;
    private static float FIRE_PERIOD;
    private static float VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR;
    private static long ourCounter;
    /**
     * Registered on onMotion only while the balloon is added.
     */
    private EventListener onMotionSignal;
    private EventListener onStageModelChange;
    public boolean autoZFloat;
    public boolean autoHeatControl;
    public boolean fiestaLaunch;
    /**
     * Depth used for the last lighting update. tick relights once getZ() drifts more than 100 away
     * from it.
     */
    private float myAirZ;
    /**
     * A scratch transform that updateLight reuses, first for the fire overlay and then for the
     * "light" transform.
     */
    private float[] colorTransform;

    /**
     * Offset from the touch point to the balloon's screen position; it is null when no drag is in
     * progress.
     */
    private Point2 myDragStart;
    private float myFireLifeSec;
    /**
     * Upward acceleration from heat. The net vertical acceleration is gravity times the vector
     * scale minus this value.
     */
    private float myHeatA;
    private Point2 myIdentitySize;
    private float myLastTime;
    /**
     * NaN means no depth target has been chosen yet.
     */
    private 	float myTargetZ;
    private float myYAcceleration;
    /**
     * A shared scratch point reused by hitTest, the touch handlers and the constructor, so its
     * contents never survive between calls.
     */
    private Point2 myTempPoint;
    private 	BalloonsPart myHost;

    static {
        Balloon.SYMBOL_ID = "YoBalloon";
        Balloon.SYMBOL_SCALE = 1.0f;
        Balloon.GRAVITY_A_VECTOR = 4.9f;
        Balloon.FIRE_PERIOD = 1000.0f;
        Balloon.VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR = 20.0f;
        Balloon.ourCounter = 0L;
    }

    public Balloon(final BalloonsPart part, final DisplayObject dob) {
        super(part.getLandscape(), dob);
        // A stage model change can alter both wind and light, so the balloon refreshes its drift
        // speed, tilt and colours on every change.
        this.onStageModelChange = new EventListener() {
            @Override
            public void onEvent(final Event e) {
                Balloon.this.reflectWindSpeed();
                Balloon.this.updateLight();
            }
        };
        this.onMotionSignal = new EventListener() {
            @Override
            public void onEvent(final Event event) {
                final MotionEventWrapper e = (MotionEventWrapper)event;
                // Leaves the event unconsumed and dispatches by action code to the began, end and
                // moved handlers; other codes are ignored.
                e.consumed = false;
                switch (e.getAction()) {
                    case 0: {
                        Balloon.this.onTouchBegan(e);
                        break;
                    }
                    case 1: {
                        Balloon.this.onTouchEnd(e);
                        break;
                    }
                    case 2: {
                        Balloon.this.onTouchMoved(e);
                        break;
                    }
                }
            }
        };
        this.autoZFloat = false;
        this.autoHeatControl = false;
        this.fiestaLaunch = false;
        this.colorTransform = ColorTransform.createIdentity();
        this.myYAcceleration = 0.0f;
        this.myHeatA = 0.0f;
        this.myIdentitySize = new Point2();
        this.myFireLifeSec = 0.0f;
        this.myTempPoint = new Point2();
        this.myHost = part;
        // The name counter is incremented before use, so the first balloon is named balloon_1.
        this.myTargetZ = Float.NaN;
        ++Balloon.ourCounter;
        this.name = "balloon_" + Balloon.ourCounter;
        final DisplayObject flashMc = this.getContainer().getChildByName("fireFlash_mc");
        flashMc.setVisible(false);
        this.setZOrderUpdateEnabled(true);
        this.setScale(this.myHost.getVectorScale());
        DisplayUtil.measureMaxSize(dob, this.myTempPoint);
        this.setWidth(this.myTempPoint.x);
        this.setHeight(this.myTempPoint.y);
        this.myLastTime = System.currentTimeMillis();
        this.reflectWindSpeed();
        this.setInteractive(true);
    }

    @Override
    protected void doDispose() {
        if (this.isDisposed()) {
            Log2.warn("Balloon.dispose(), already disposed, skipped");
            return;
        }
        super.doDispose();
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        this.myLandscape.getStageModel().onChange.add(this.onStageModelChange);
        this.onMotion.add(this.onMotionSignal);
        this.updateLight();
    }

    @Override
    protected void doRemoved() {
        this.myLandscape.getStageModel().onChange.remove(this.onStageModelChange);
        this.onMotion.remove(this.onMotionSignal);
        super.doRemoved();
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }

    @Override
    public boolean hitTest(final float globalX, final float globalY) {
        if (this.myHitRect == null) {
            this.myHitRect = new IntRect();
        }
        // The rectangle runs from the screen position to the global position of the local (width,
        // height) corner. Each coordinate of that far corner is raised to at least 0.5·dpiScale
        // before the width and height are taken. If the point is not inside, the inherited hit
        // test decides.
        this.myHitRect.x = this.getScreenX();
        this.myHitRect.y = this.getScreenY();
        this.myTempPoint.x = this.getWidth();
        this.myTempPoint.y = this.getHeight();
        DisplayUtil.localToGlobal(this, this.myTempPoint);
        final float hit = 0.5f * Constants2.dpiScale;
        this.myTempPoint.x = Math.max(hit, this.myTempPoint.x);
        this.myTempPoint.y = Math.max(hit, this.myTempPoint.y);
        this.myHitRect.width = this.myTempPoint.x - this.myHitRect.x;
        this.myHitRect.height = this.myTempPoint.y - this.myHitRect.y;
        if (this.myHitRect.containsPoint(globalX, globalY)) {
            return true;
        }
        return super.hitTest(globalX, globalY);
    }

    private void onTouchBegan(final MotionEventWrapper e) {
        this.myTempPoint.x = e.getX();
        this.myTempPoint.y = e.getY();
        DisplayUtil.globalToLocalInto(this.parent, this.myTempPoint, this.myTempPoint);
        // Stores the offset between the balloon and the touch in the parent's space, so a drag
        // keeps the grab point under the finger.
        this.myDragStart = new Point2(this.getScreenX() - this.myTempPoint.x, this.getScreenY() - this.myTempPoint.y);
    }

    private void onTouchMoved(final MotionEventWrapper e) {
        if (this.myDragStart != null) {
            this.myTempPoint.x = e.getX();
            this.myTempPoint.y = e.getY();
            DisplayUtil.globalToLocalInto(this.parent, this.myTempPoint, this.myTempPoint);
            this.setScreenX(this.myTempPoint.x + this.myDragStart.x);
            // This value is actually a maximum y: the bottom of the host bounds plus the balloon's
            // scaled height. Because y grows downward, the clamp stops the balloon being dragged
            // below that line.
            float topY = this.getHeight() * this.getDobScale();
            float y = this.myTempPoint.y + this.myDragStart.y;
            topY += this.myHost.getBounds().y + this.myHost.getBounds().height;
            if (y > topY) {
                y = topY;
            }
            this.setScreenY(y);
        }
    }

    private void onTouchEnd(final MotionEventWrapper e) {
        this.myDragStart = null;
    }

    public void done() {
        this.dispose();
    }

    @Override
    public void tick(final float dtMs) {
        super.tick(dtMs);
        // The tick arrives in milliseconds, and all speeds and accelerations below are applied per
        // second.
        final float dt = dtMs / 1000.0f;
        final float vs = this.myLandscape.getVectorScale();
        this.myLastTime = System.currentTimeMillis();
        if (this.autoZFloat) {
            // On the first tick with autoZFloat on, only a target is chosen; motion starts on the
            // next tick.
            if (Float.isNaN(this.myTargetZ)) {
                this.myTargetZ = this.myHost.randomiseTargetZ();
            }
            else {
                // zSpeed moves by 5 per tick, regardless of dt, toward the magnitude of the
                // horizontal speed.
                final float maxSpeed = Math.abs(this.xSpeed);
                if (this.zSpeed < maxSpeed) {
                    this.zSpeed += 5.0f;
                }
                else if (this.zSpeed > maxSpeed) {
                    this.zSpeed -= 5.0f;
                }
                if (this.getZ() < this.myTargetZ) {
                    this.setZ(this.getZ() + this.zSpeed * dt);
                    // Once the depth passes its target, a new random target is drawn from the
                    // host, so the balloon keeps wandering in depth.
                    if (this.getZ() > this.myTargetZ) {
                        this.myTargetZ = this.myHost.randomiseTargetZ();
                    }
                }
                else if (this.getZ() > this.myTargetZ) {
                    this.setZ(this.getZ() - this.zSpeed * dt);
                    if (this.getZ() < this.myTargetZ) {
                        this.myTargetZ = this.myHost.randomiseTargetZ();
                    }
                }
                if (Math.abs(this.getZ() - this.myAirZ) > 100.0f) {
                    this.myAirZ = this.getZ();
                    this.updateLight();
                }
            }
        }
        final float dx = this.xSpeed * dt * this.getZScale();
        this.setX(this.getX() + dx);
        final IntRect home = this.myHost.getBounds();
        if (this.fiestaLaunch) {
            // During a fiesta launch the acceleration is zero, so the balloon keeps its current
            // vertical speed.
            this.myYAcceleration = 0.0f;
        }
        else {
            // Negative ySpeed means rising. When the balloon rises near the top, the heat is set
            // so the net acceleration is -ySpeed/3.125, which cancels the climb in about 3.125 s.
            // For example, with vs 1 and ySpeed -10, myHeatA = -3.2 + 4.9 = 1.7, which gives a
            // downward acceleration of 3.2.
            if (this.getScreenY() < TOP_SCREEN_LIMIT_VECTOR * vs && this.ySpeed < -0.1 * vs) {
                this.myHeatA = this.ySpeed / (2.5f * 2.5f / 2.0f) + Balloon.GRAVITY_A_VECTOR * vs;
            }
            else if (this.ySpeed > 0.1 * vs) {
                this.myHeatA = (float)(this.myHeatA + 0.1 * vs * dt);
            }
            else if (this.ySpeed < -1.0f * vs) {
                this.myHeatA = (float)(this.myHeatA - 0.1 * vs * dt);
            }
            else if (this.myHeatA > COOLEST_HEAT) {
                this.myHeatA = (float)(this.myHeatA - 0.1 * vs * dt);
            }
            // The checks after the chain override it. Above 40·vs of climb, heat equals gravity,
            // so the climb stops accelerating. A falling balloon never has less than
            // COOLEST_HEAT·vs.
            if (this.ySpeed < -40.0f * vs) {
                this.myHeatA = Balloon.GRAVITY_A_VECTOR * vs;
            }
            if (this.ySpeed > 0.0f && this.myHeatA < COOLEST_HEAT * vs) {
                this.myHeatA = COOLEST_HEAT * vs;
            }
            // Within 150·vs of the bottom of the host bounds, unless the balloon is rising faster
            // than 1·vs, heat is raised to at least 5·vs. With vs 1, that gives a net acceleration
            // of 4.9 - 5 = -0.1, a gentle lift.
            if (home.y + home.height - this.getScreenY() < WARNING_SCREEN_ALTITUDE_VECTOR * vs && this.ySpeed > -1.0f * vs && this.myHeatA < 5.0f * vs) {
                this.myHeatA = 5.0f * vs;
            }
            final float heatA = -this.myHeatA;
            this.myYAcceleration = Balloon.GRAVITY_A_VECTOR * vs + heatA;
        }
        // The acceleration is scaled by depth, but the position update uses ySpeed directly.
        this.ySpeed += this.myYAcceleration * dt * this.getZScale();
        this.setY(this.ySpeed * dt + this.getY());
        final float extra = this.getWidth() * this.getDobScale();
        // The balloon is removed once half of its scaled width has passed the side of the host
        // bounds it is moving toward.
        if ((dx < 0.0f && this.getScreenX() + extra / 2.0f < home.x) || (dx > 0.0f && this.getScreenX() - extra / 2.0f > home.x + home.width)) {
            this.onHorizontalOutScreen();
        }
        else if (this.fiestaLaunch && this.getScreenY() < home.y) {
            this.onVerticalOutScreen();
        }
        else if (this.myFireLifeSec != 0.0f) {
            this.myFireLifeSec -= dt;
            if (this.myFireLifeSec < 0.0f) {
                this.myFireLifeSec = 0.0f;
            }
            this.updateLight();
        }
    }

    private void onHorizontalOutScreen() {
        this.done();
    }

    private void onVerticalOutScreen() {
        if (this.parent == null) {
            Log2.warn("parent is missing");
        }
        this.done();
    }

    private void reflectWindSpeed() {
        float s = this.getLandscape().getStageModel().getWindSpeed2d();
        // Wind slower than 2 in magnitude is pushed to ±2, so the balloon always drifts; exactly 0
        // becomes -2.
        if (Math.abs(s) < 2) {
            s = ((s > 0) ? 2 : -2);
        }
        // The speed grows with the square of the wind and is capped at 130·vs. For example, s = 5
        // gives 5 + 25 = 30. The sign then follows the wind.
        this.xSpeed = Math.abs(s) + 1.0f * (s * s);
        final float limit = 130.0f * this.myLandscape.getVectorScale();
        if (this.xSpeed > limit) {
            this.xSpeed = limit;
        }
        if (s < 0) {
            this.xSpeed = -this.xSpeed;
        }
        // The tilt is s²/100 degrees, capped at 10° and signed like the wind. For example, s = 5
        // gives 0.25°, and the cap is reached from about |s| = 31.6.
        float angle = s * s / 100.0f;
        if (angle > 10.0f) {
            angle = 10.0f;
        }
        if (s < 0) {
            angle = -angle;
        }
        final float radians = (float)(angle * Math.PI / 180.0);
        this.setRotation(radians);
    }

    private void updateLight() {
        this.myAirZ = this.getZ();
        final YoStageModel m = this.getLandscape().getStageModel();
        final DisplayObjectContainer dob = this.getContainer();
        final DisplayObject balloonBody = dob.getChildByName("body_mc");
        final DisplayObject balloonSign = dob.getChildByName("sign_mc");
        final DisplayObject fire = dob.getChildByName("fire_mc");
        final DisplayObject glow = dob.getChildByName("fireGlow_mc");
        final DisplayObject spot = dob.getChildByName("fireFlash_mc");
        spot.setVisible(this.myFireLifeSec != 0.0f);
        // The body transform is filled from the stage model at the current depth. It receives the
        // fire overlay before being applied, and the sign reuses it.
        final float[] ct = balloonBody.requestColorTransform();
        this.myLandscape.getStageModel().findColorTransform(ct, this.myAirZ);
        float fireTransparency = 0.0f;
        if (this.myFireLifeSec != 0.0f) {
            // The fire phase t fades in over 0 to 0.2 and holds at 0.8 up to 0.4. Beyond that it
            // interpolates from 1 at t = 0.8 down to 0 at t = 1.0.
            final float t = Balloon.FIRE_PERIOD - this.myFireLifeSec;
            if (t <= 0.2) {
                fireTransparency = NumberUtil.interpolate(t, 0.0f, 0.2f, 0.0f, 1.0f);
            }
            else if (t <= 0.4) {
                fireTransparency = 0.8f;
            }
            else {
                fireTransparency = NumberUtil.interpolate(t, 0.8f, 1.0f, 1.0f, 0.0f);
            }
            final float[] fire_ct = this.colorTransform;
            // The overlay tints the body by a fixed colour at one tenth of the fire strength.
            ColorTransform.setOverlay(fire_ct, 16105035, 0.1f * fireTransparency);
            ColorTransform.concat(ct, fire_ct);
        }
        // This overwrites the scratch array after the overlay has already been concatenated into
        // ct, so the order of these steps matters.
        final float[] light_ct = this.colorTransform;
        m.findColorTransform(light_ct, this.myAirZ, "light");
        final float[] spot_ct = spot.requestColorTransform();
        ColorTransform.copy(light_ct, spot_ct);
        // The flash gets a copy of the light transform with element 3 replaced by the fire
        // strength. The fire and optional glow use the light transform unchanged.
        spot_ct[3] = fireTransparency;
        spot.applyColorTransform();
        fire.setColorTransform(light_ct);
        if (glow != null) {
            glow.setColorTransform(light_ct);
        }
        balloonBody.applyColorTransform();
        if (balloonSign != null) {
            balloonSign.setColorTransform(ct);
        }
    }
}
