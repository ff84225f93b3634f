/*
 * Sky description text with a flag marking it as not to be translated. The flag is reset by clear,
 * read from JSON and copied with the text.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoString;

public class SkyDescription extends YoString {


    private boolean myNoTranslate = false;

    public SkyDescription() {
        super();
    }

    public void clear() {
        super.clear();
        myNoTranslate = false;
    }

    @Override
    public void reflectJson(JSONObject copy) {
        super.reflectJson(copy);
        // Boolean.parseBoolean yields true only for "true" ignoring case, so a missing key, null
        // copy or other text leaves the flag false.
        myNoTranslate = copy != null && Boolean.parseBoolean(JsonUtil.getString(copy, Cwf.NO_TRANSLATE));
    }

    public void setContent(SkyDescription skyDescription) {
        super.setString(skyDescription);
        // Copies the text through setString, then the flag.
        myNoTranslate = skyDescription.myNoTranslate;
    }

    public void setNoTranslate(boolean noTranslate) {
        myNoTranslate = noTranslate;
    }

    public boolean isNoTranslate() {
        return myNoTranslate;

    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append(' ').append(myNoTranslate);
        return result.toString();
    }
}
