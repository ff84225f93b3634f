/*
 * Shared state for one scene's sound controllers: it collects the loops, music players and clip
 * pools they register through the add overloads, so that setPlay and dispose can switch or release
 * them all at once. It also holds a snapshot of sun, season and weather values that readStageModel
 * copies from the stage model. Controllers are expected to call readStageModel before their own
 * update so they read fresh values. The optional timerQueue is paused and resumed with the rest
 * and is disposed first.
 */
package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.riseset.Angles;
import rs.lib.sound.SoundEffect;
import rs.lib.sound.MusicPlayer;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModel;

public class UniversalSoundContext {
	//TODO: convert to private
	public SoundContext soundManager;
	
	/**
	 * Each registry stays null until the first matching add, so setPlay and dispose skip kinds
	 * that were never used.
	 */
	private ArrayList<SoundEffect> myLoops;
	private ArrayList<MusicPlayer> myPlayers;
	private ArrayList<SoundManager> myPools;
	/**
	 * Assigned by the owning controller after construction; it may be null, and every method here
	 * checks for that.
	 */
	public TimerQueue timerQueue;
	
	public YoStageModel stageModel;
	
	//Values set once per updateCall started at stageModel's content
	public float msGmt;
	public String seasonId;
	public double sunElevation;
	public boolean isSunRising; //TODO: consider use new sunElevation thresholds instead
	public Weather weather;
	public float tem;
	public float windSpeed;
	public String rainIntensity;  //TODO: perhaps get rid off this value
	
	public UniversalSoundContext(SoundContext soundManager,  YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	
	}
	
	/**
	 * Releases each registered item and keeps the lists; only the timer queue is disposed and
	 * cleared.
	 */
	public void dispose() {
		if (timerQueue != null) {
			timerQueue.dispose();
			timerQueue = null;
		}
		
		if (myLoops != null) {
			int len = myLoops.size();
			for (int i = 0; i < len; i++) {
				myLoops.get(i).release();
			}
		}
		
		if (myPlayers != null) {
			int len = myPlayers.size();
			for (int i = 0; i < len; i++) {
				myPlayers.get(i).release();
			}
		}
		
		if (myPools != null) {
			int len = myPools.size();
			for (int i = 0; i < len; i++) {
				myPools.get(i).release();
			}
		}
	}
	
	/**
	 * Pauses or resumes everything at once: loops use setActive, while players and pools use
	 * setEnabled.
	 */
	public void setPlay(boolean value) {
		if (timerQueue != null) {
			timerQueue.setRunning(value);
		}		
		
		if (myLoops != null) {
			int len = myLoops.size();
			for (int i = 0; i < len; i++) {
				myLoops.get(i).setActive(value);
			}
		}
		
		if (myPlayers != null) {
			int len = myPlayers.size();
			for (int i = 0; i < len; i++) {
				myPlayers.get(i).setEnabled(value);
			}
		}
		
		if (myPools != null) {
			int len = myPools.size();
			for (int i = 0; i < len; i++) {
				myPools.get(i).setEnabled(value);
			}
		}
	}
	
	
	public void add(SoundEffect loop) {
		if (myLoops == null) {
			myLoops = new ArrayList<SoundEffect>();
		}
		myLoops.add(loop);
	}
	
	public void add(MusicPlayer player) {
		if (myPlayers == null) {
			myPlayers = new ArrayList<MusicPlayer>();
		}		
		myPlayers.add(player);
	}
	
	public void add(SoundManager pool) {
		if (myPools == null) {
			myPools = new ArrayList<SoundManager>();
		}		
		myPools.add(pool);
	}
	
	//Update current values from model
	public void readStageModel() {
		// The values are copied once per call so that every controller reads one consistent
		// snapshot; msGmt is the effective GMT time in milliseconds, narrowed to float.
		MomentModel mm = stageModel.momentModel;
		sunElevation = mm.astro.sunMoonState.sun.elevation;
		seasonId = mm.day.getSeasonId();
		isSunRising = Angles.isMorning(mm.astro.sunMoonState.sun);
		msGmt = (float) stageModel.moment.getEffectiveGmt().getTime();
		
		weather = stageModel.getWeather();
		tem = weather.temperature.value;
		windSpeed = weather.wind.speed.value;
		// Cleared first so a value from earlier rain does not remain once the weather turns dry or
		// snowy; it holds the precipitation intensity only for rain or hail.
		rainIntensity = null;
		Precipitation precipitation = weather.sky.precipitation;
		if (precipitation.isRain() || precipitation.isHail()) rainIntensity = precipitation.intensity;
	}
	
	public boolean isWinterOrNaked() {
		// True for the winter season and for SeasonMap.SEASON_NAKED; any other id gives false,
		// including null before the first readStageModel.
		return SeasonMap.SEASON_WINTER.equals(seasonId) || SeasonMap.SEASON_NAKED.equals(seasonId);
	}
	
}
