/*
 * Draws a horse or cow from a TrackStack of sprite-sheet animation tracks and holds the posture
 * state that the horse scripts read and change: headDown, firstLeg and bodyScale. The constructor
 * builds the track stack before the actor exists, and disposal frees that stack before the
 * children. The scripts change posture by playing named tracks from the stack and then writing the
 * outcome back into these public fields. stop() hands control to HorseStopScript, and
 * createStopTrackScript picks which stop track mirrors the current head posture and leading leg.
 */
package yo.lib.animals.horse;

import rs.lib.actor.ContentActor;
import rs.lib.render.SpriteSheet;
import rs.lib.render.TextureRegion;
import rs.lib.ui3.MovieClipPlayer;
import rs.lib.ui3.MovieClipScript;
import rs.lib.ui3.TrackStack;

import yo.lib.animals.horse.script.HorseStopScript;

public class Horse extends ContentActor {

	/**
	 * HorseFlyScript multiplies speed in meters per second by this to get a pixel shift per tick.
	 */
	public static final float PIXELS_PER_METER = 20;

	public static final int ROLE_HORSE = 0;
	public static final int ROLE_COW = 1;

	/**
	 * Matches the two role constants above.
	 */
	public static int ROLE_COUNT = 2;

	public static final float BODY_WIDTH = 50;

	public static final float BODY_TURN_WIDTH = BODY_WIDTH;

	public static final String WALK = "walk";
	public static final String WALK_HEAD_DOWN = "walk_head_down";
	public static final String TURN = "turn";

	public static final String START_WALK_LEFT = "start_walk_left";
	public static final String START_WALK_RIGHT = "start_walk_right";

	public static final String START_WALK_HEAD_DOWN_LEFT = "start_walk_head_down_left";
	public static final String START_WALK_HEAD_DOWN_RIGHT = "start_walk_head_down_right";

	public static final String STOP_WALK_LEFT = "stop_walk_left";
	public static final String STOP_WALK_RIGHT = "stop_walk_right";

	public static final String STOP_WALK_HEAD_DOWN_LEFT = "stop_walk_head_down_left";
	public static final String STOP_WALK_HEAD_DOWN_RIGHT = "stop_walk_head_down_right";

	public static final String GRAZE_LEFT = "graze_left";
	public static final String GRAZE_RIGHT = "graze_right";

	public static final String HEAD_DOWN = "head_down";

	/**
	 * Every track name constant, 14 in all; the two TrackInfo tables below cover the same 14 names
	 * in a different order.
	 */
	public static final String[] TRACK_NAMES = {
		WALK, WALK_HEAD_DOWN, TURN,
		START_WALK_LEFT, START_WALK_RIGHT,
		START_WALK_HEAD_DOWN_LEFT, START_WALK_HEAD_DOWN_RIGHT,
		STOP_WALK_LEFT, STOP_WALK_RIGHT,
		STOP_WALK_HEAD_DOWN_LEFT, STOP_WALK_HEAD_DOWN_RIGHT,
		GRAZE_LEFT, GRAZE_RIGHT, HEAD_DOWN };

	public static final int WALK_FRAME_COUNT = 33;
	public static final int WALK_HEAD_DOWN_FRAME_COUNT = 81;

	/**
	 * Pairs a track name with the number of frames in that track.
	 */
	public static class TrackInfo {
		public String name;
		public int nframes;
		public TrackInfo(String name, int nframes) {
			super();
			this.name = name;
			this.nframes = nframes;
		}
	}

	/**
	 * Frame counts per track for the horse role; for example, its TURN has 161 frames against the
	 * cow's 283.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo(GRAZE_LEFT, 81),
		new TrackInfo(GRAZE_RIGHT, 81),
		new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 25),
		new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 24),
		new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 25),
		new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 25),
		new TrackInfo(START_WALK_LEFT, 16),
		new TrackInfo(START_WALK_RIGHT, 16),
		new TrackInfo(STOP_WALK_LEFT, 16),
		new TrackInfo(STOP_WALK_RIGHT, 15),
		new TrackInfo(TURN, 161),
		new TrackInfo(WALK, WALK_FRAME_COUNT),
		new TrackInfo(WALK_HEAD_DOWN, WALK_HEAD_DOWN_FRAME_COUNT)
	};

	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo(GRAZE_LEFT, 51),
		new TrackInfo(GRAZE_RIGHT, 51),
		new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(START_WALK_LEFT, 15),
		new TrackInfo(START_WALK_RIGHT, 15),
		new TrackInfo(STOP_WALK_LEFT, 29),
		new TrackInfo(STOP_WALK_RIGHT, 29),
		new TrackInfo(TURN, 283),
		new TrackInfo(WALK, 49),
		new TrackInfo(WALK_HEAD_DOWN, 101)
	};

	public TextureRegion debugTexture;

	/**
	 * Set once by the constructor and read through getRole.
	 */
	private int myRole = Horse.ROLE_HORSE;

	/**
	 * Written by HorseHeadScript when it finishes normally; the start, stop, graze and walk
	 * choices use it to pick the head-down variants of their tracks.
	 */
	public boolean headDown = false;

	/**
	 * 1 to go left first on start
	 */
	public int firstLeg = 0;

	/**
	 * HorseStartScript multiplies its 10-pixel start shift by this, so 0.5 halves the drift.
	 */
	public float bodyScale = 1;

	/**
	 * The role is stored as given without checks; getRoleName treats any value other than
	 * ROLE_HORSE as a cow.
	 */
	public Horse(int role, SpriteSheet[] sheets) {
		super(createTrackStack(sheets));
		myRole = role;

	}

	/**
	 * Static because it runs inside the super(...) argument, before any instance field exists.
	 */
	private static TrackStack createTrackStack(SpriteSheet[] sheets) {
		TrackStack tracks = new TrackStack(sheets);
		tracks.name = "horse_track_stack";
		// Requests the HEAD_DOWN player once at construction and discards the returned player.
		tracks.getPlayer(HEAD_DOWN);
		return tracks;
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The track stack is the actor's content, so it is disposed here before the children go.
		getTrackStack().dispose();
    }

	/**
	 * Runs HorseStopScript through runScriptSmooth instead of setting a script directly.
	 */
	public void stop() {
		runScriptSmooth(new HorseStopScript(this));
	}

	/**
	 * myContent is the TrackStack handed to the super constructor, so this cast holds for every
	 * Horse.
	 */
	public TrackStack getTrackStack() {
		return (TrackStack)myContent;
	}

	/**
	 * Mirrors the leg that started the walk: headDown true with firstLeg 1 gives
	 * STOP_WALK_HEAD_DOWN_LEFT. Any other firstLeg, 0 included, gives the RIGHT variant.
	 */
	public MovieClipScript createStopTrackScript() {
		MovieClipPlayer player;
		String trackName = null;
		if (headDown) {
			trackName = firstLeg == 1 ? STOP_WALK_HEAD_DOWN_LEFT : STOP_WALK_HEAD_DOWN_RIGHT;
		} else {
			trackName = firstLeg == 1 ? STOP_WALK_LEFT : STOP_WALK_RIGHT;
		}
		player = getTrackStack().getPlayer(trackName);
		return new MovieClipScript(player);
	}

	public int getRole() {
		return myRole;
	}

	/**
	 * For example, role 1 and role 7 both map to "cow".
	 */
	public static String getRoleName(int role) {
		return role == ROLE_HORSE ? "horse" : "cow";
	}
}
