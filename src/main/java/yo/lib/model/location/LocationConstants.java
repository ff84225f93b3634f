/*
 * Collects fixed location ids as strings, a list of left-hand-traffic ids drawn from them, and two
 * marker ids. It also holds OXFORD_INFO, a ready-made LocationInfo that the static block builds at
 * class load. That block fills an in-memory DOM element with the location's attributes and wraps
 * it first in ServerLocationInfo, then in LocationInfo.
 */
package yo.lib.model.location;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.lib.Log2;

public class LocationConstants {
    public final static String ID_AUTO = "auto";

    public final static String ID_NEW_YORK = "5128581";
    public final static String ID_OSLO = "3143244";
    public final static String ID_OXFORD = "2640729";
    public final static String ID_INDIA = "1269750";
    public final static String ID_UK = "2635167";
    public final static String ID_BERLIN = "2950159";
    public final static String ID_SPB = "498817";
    /**
     * The default is an alias of the Oxford id, the same location that OXFORD_INFO describes.
     */
    public final static String ID_DEFAULT = ID_OXFORD;
    public final static String ID_SYDNEY = "2147714";
    public final static String ID_IRELAND = "2963597";
    public final static String ID_HONG_KONG = "1819730";
    public final static String ID_THAILAND = "1605651";
    public final static String ID_JAPAN = "1861060";
    public final static String ID_SOUTH_AFRICA = "953987";
    public final static String ID_AUSTRALIA = "2782113";
    public final static String ID_LA = "5368361";
    public final static String ID_PARIS = "2988507";
    
    public final static String ID_STATE_CALIFORNIA = "5332921";
    public final static String ID_STATE_NEW_YORK = "5128638";

    public final static String ID_GN_RUSSIA = "2017370";
    public final static String ID_GN_UKRAINE = "690791";
    public final static String ID_GN_BELARUS = "630336";
    
    public final static String ID_GN_KAZAKHSTAN = "1522867";

    public final static String ID_GN_US = "6252001";
    public final static String ID_GN_CANADA = "6251999";
    
    public final static String ID_GN_GRECE = "390903";
    
    /**
     * Eight entries, each one a constant defined above.
     */
    public final static String[] LEFT_HAND_TRAFFIC_COUNTRIES = {
            ID_UK,
            ID_INDIA,
            ID_JAPAN,
            ID_AUSTRALIA,
            ID_SOUTH_AFRICA,
            ID_THAILAND,
            ID_HONG_KONG,
            ID_IRELAND
    };

    /**
     * Marker ids that start with "#", like Location.ID_HOME, instead of numeric ids.
     */
    public final static String ALL_CONTINENTS = "#allContinents";
    public final static String ALL_REGIONS = "#allRegions";
    
    public static LocationInfo OXFORD_INFO;
    static {
        // The factory is made namespace aware and set to drop comments and ignorable whitespace.
        // Only one empty document is created from it.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        dbFactory.setIgnoringComments(true);
        dbFactory.setIgnoringElementContentWhitespace(true);

        DocumentBuilder docBuilder = null;
        try {
            docBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log2.warning("WeatherCache(), error creating myDom: " + e.getMessage());
        }

        Document doc = docBuilder.newDocument();
        Element e = doc.createElement("location");
        // The id attribute is the Oxford id with a "gn:" prefix, unlike the bare constants above.
        e.setAttribute("id", "gn:" + LocationConstants.ID_OXFORD);
        e.setAttribute("e_digest", "c2f98733a6e2bbcce98286a1694b0d47_01:00");
        e.setAttribute("icao", "EGTK");
        e.setAttribute("seasonMap", "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter");
        e.setAttribute("timeZone", "01:00");
        e.setAttribute("lon", "-1.26");
        e.setAttribute("lat", "51.75");
        // The path joins ids with slashes. It starts with ID_UK and ends with ID_OXFORD.
        e.setAttribute("path", "2635167/6269131/2640729");
        e.setAttribute("name", "Oxford");
        doc.appendChild(e);
        
        // The element is appended as the document's root before it is wrapped.
        OXFORD_INFO = new LocationInfo(new ServerLocationInfo(e));
    }
}
