/*
 * Water conditions holding one nested number, the swimming temperature. It is cleared, copied and
 * reflected together with the entity's own fields.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

public class Water extends YoDataEntity {
    public YoNumber swimmingTemperature = new YoNumber();

    @Override
    public void clear() {
        super.clear();
        swimmingTemperature.clear();
    }

    public void setContent(Water water) {
        super.setDataEntity(water);
        swimmingTemperature.setNumber(water.swimmingTemperature);
    }

    @Override
    public void reflectJson(JSONObject copy) {
        super.reflectJson(copy);

        // The nested number is reflected from the "swimmingTemperature" object, whatever getJson
        // returns for it.
        JSONObject swimmingTemperature = JsonUtil.getJson(copy, "swimmingTemperature");
        this.swimmingTemperature.reflectJson(swimmingTemperature);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("swimmingTemperature  ").append(swimmingTemperature).append("\n");
        return sb.toString();
    }


}
