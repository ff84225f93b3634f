/*
 * Saved settings of one placed widget: its id, provider kind, location id and show-controls flag,
 * converted to and from JSON. scale is copied by clone but is never written to JSON.
 */
package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WidgetState implements Cloneable {
    public String locationId;
    /**
     * The -1 defaults are always overwritten, because the only constructor sets both values.
     */
    public int providerId = -1;
    private boolean showControls = true;
    public float scale;
    public int widgetId = -1;

    public WidgetState(int id, int providerId, String locationId) {
        this.widgetId = id;
        this.providerId = providerId;
        this.locationId = locationId;
    }

    public static WidgetState fromJson(JSONObject jo) {
        int id = JsonUtil.getInt(jo, "id");
        int providerId = JsonUtil.getInt(jo, "providerId");
        String locationId = JsonUtil.getString(jo, "locationId");
        // When the key is absent, the default depends on the provider. Provider 3 defaults to
        // false and every other provider defaults to true.
        boolean showControls = JsonUtil.getBoolean(jo, "showControls", 3 != providerId);
        WidgetState result = new WidgetState(id, providerId, locationId);
        // For a null object the flag keeps its constructor default of true instead of the
        // provider-based default.
        if (jo != null) {
            result.showControls = showControls;
        }
        return result;
    }

    public void toJson(JSONObject jo) {
        JsonUtil.putString(jo, "id", "" + this.widgetId);
        JsonUtil.putInt(jo, "providerId", this.providerId);
        JsonUtil.putString(jo, "locationId", this.locationId);
        JsonUtil.putBoolean(jo, "showControls", this.showControls);
    }

    @Override
    public String toString() {
        return "id=" + this.widgetId + ", providerId=" + this.providerId + ", locationId=" + this.locationId;
    }

    @Override
    public Object clone() {
        // A full copy, including scale and the showControls flag.
        WidgetState result = new WidgetState(this.widgetId, this.providerId, this.locationId);
        result.scale = this.scale;
        result.showControls = this.showControls;
        return result;
    }

    public boolean getShowControls() {
        return this.showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }
}
