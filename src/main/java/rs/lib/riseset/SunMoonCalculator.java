/*
 * Computes the Sun's and the Moon's horizontal positions, the Moon's lit fraction, whether that
 * fraction is growing, and its bright limb angle for a set time and place. setDate must be called
 * first: it feeds JulianDate and, when the local day changes, marks the growing flag and the limb
 * angle for recomputation. getRiseSetInfo fills and returns the single RiseSetInfo held in result,
 * reusing three scratch coordinate objects, while getSunAltAz builds fresh ones and leaves shared
 * state alone.
 */
package rs.lib.riseset;

import java.util.Date;

public class SunMoonCalculator
{
    private JulianDate time;

    public SunMoonCalculator() {
        // A null date leaves every JulianDate field at zero until setDate supplies one.
        this.time = new JulianDate(null);
        this.result = new RiseSetInfo();
        this.growingComputed = false;
        this.sunEcliptic = new EclipticCoord(0.0, 0.0);
        this.sunEquatorial = new EquatorialCoord(0.0, 0.0);
        this.horizontal = new HorizontalCoord(0.0, 0.0);
    }

    public void setDate(Date date) {
        this.time.setDate(date);

        // The growing flag and the bright limb angle are recomputed only once per local day.
        if ( this.lastDay != this.time.dayNumber ) {
            this.lastDay = this.time.dayNumber;
            this.growingComputed = false;
            this.cachedBrightLimb = Double.NaN;
        }
    }

    public HorizontalCoord getSunAltAz(GeoPoint geo) {
        double tdt = time.getJulianDay();

        EclipticCoord ecl = new EclipticCoord(0.0, 0.0);
        Ephemeris.sunPosition(tdt, ecl);
        EquatorialCoord eq = new EquatorialCoord(0.0, 0.0);
        ecl.toEquatorial(eq);

        HorizontalCoord result = new HorizontalCoord(0.0, 0.0);
        eq.toHorizontal(geo, tdt, result);

        return result;
    }

    public RiseSetInfo result;
    private boolean growingComputed;

    /**
     * Scratch objects for getRiseSetInfo; despite their names they hold the Moon's coordinates
     * once the Sun's have been read.
     */
    private EclipticCoord   sunEcliptic;
    private EquatorialCoord sunEquatorial;
    private HorizontalCoord horizontal;

    private int    lastDay;
    private boolean growing;
    private double cachedBrightLimb;

    public RiseSetInfo getRiseSetInfo(GeoPoint geo) {
        double sunLongitude, moonLongitude;
        double sunRa, sunDecl;
        double moonRa, moonDecl;

        // The Sun's longitude, right ascension and declination are copied into locals because
        // moonPosition below writes into the same objects.
        double tdt = this.time.getJulianDay();
        Ephemeris.sunPosition(tdt, this.sunEcliptic);
        sunLongitude = sunEcliptic.longitude;

        sunEcliptic.toEquatorial(this.sunEquatorial);

        this.sunEquatorial.toHorizontal(geo, tdt, this.horizontal);
        this.result.sun.azimuth = this.horizontal.azimuth;
        this.result.sun.altitude = this.horizontal.altitude;
        this.result.sun.elevation = this.horizontal.altitude;
        sunRa = this.sunEquatorial.rightAscension;
        sunDecl = this.sunEquatorial.declination;

        Ephemeris.moonPosition(tdt, this.sunEcliptic);
        moonLongitude = this.sunEcliptic.longitude;

        this.sunEcliptic.toEquatorial(this.sunEquatorial);
        this.sunEquatorial.toHorizontal(geo, tdt, this.horizontal);
        this.result.moon.azimuth = this.horizontal.azimuth;
        this.result.moon.altitude = this.horizontal.altitude;
        this.result.moon.elevation = this.horizontal.altitude;
        moonRa = this.sunEquatorial.rightAscension;
        moonDecl = this.sunEquatorial.declination;

        // Phase angle from the difference of ecliptic longitudes; equal longitudes give π and a
        // fraction of 0, a difference of π gives 0 and a fraction of 1.
        double phaseAngle = Math.PI - (sunLongitude - moonLongitude);
        double visibleFraction = (Math.cos(phaseAngle) + 1.0) / 2.0;

        // Growth is decided once per day by comparing this fraction with the fraction at the same
        // time one day later.
        if ( !this.growingComputed ) {
            this.growingComputed = true;
            this.growing = computeVisibleFraction(geo) > visibleFraction;
        }

        if ( Double.isNaN(this.cachedBrightLimb) ) {
            // Position angle of the Sun seen from the Moon, turned into degrees from atan2 and
            // also cached for the day.
            double y = Math.cos(sunDecl) * Math.sin(sunRa - moonRa);
            double x = Math.sin(sunDecl) * Math.cos(moonDecl) -
                Math.cos(sunDecl) * Math.sin(moonDecl) * Math.cos(moonRa - sunRa);
            this.cachedBrightLimb = Math.atan2(y, x) / Math.PI * 180.0;
        }

        this.result.visibleFraction = visibleFraction;
        this.result.isGrowing = this.growing;
        this.result.brightLimbAngle = this.cachedBrightLimb;
        this.result.moonPhase = visibleFraction;
        this.result.moonAngle = this.cachedBrightLimb;
        // Every call returns the same object, so references kept from earlier calls see the new
        // values.
        return result;
    }

    private double computeVisibleFraction(GeoPoint geo) {
        this.time.clearCache();
        // The day field is raised in place with the cache cleared on both sides, so getJulianDay
        // sees the next day and the caller's value comes back afterwards; the day is added
        // linearly, so a day past the month's end still counts as the next day.
        this.time.day++;
        double tdt = this.time.getJulianDay();

        EclipticCoord sun = new EclipticCoord(0.0, 0.0);
        Ephemeris.sunPosition(tdt, sun);

        EclipticCoord moon = new EclipticCoord(0.0, 0.0);
        Ephemeris.moonPosition(tdt, moon);

        double angle = Math.PI - (sun.longitude - moon.longitude);
        double fraction = (Math.cos(angle) + 1.0) / 2.0;

        this.time.day--;
        this.time.clearCache();
        return fraction;
    }

}
