/*
 * String-valued cloud cover, compared by SmartVisibility against the Cwf cloud codes.
 */
package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoString;

public class Clouds extends YoString {
}
