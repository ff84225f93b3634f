/*
 * Holds the look shared by all widgets and the list of per-widget WidgetState entries, and
 * converts both to and from JSON. The list and widgetsById hold the same objects, and addWidget
 * and removeWidget keep them in step. Changes only set a dirty flag. Listeners on events hear of
 * them when notifyIfDirty runs, so callers can batch several changes and notify once. fromJson
 * adds to the existing collections instead of replacing them.
 */
package yo.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

public class WidgetConfig implements Cloneable {
    private float backgroundAlpha;
    public int backgroundColor;
    /**
     * Set by addWidget, removeWidget and markDirty. Cleared only by notifyIfDirty.
     */
    private boolean dirty;
    public Signal events;
    /**
     * Null means no icon set was chosen. getIconSet then reports "shape", and hasIconSet reports
     * false.
     */
    private String iconSet;
    public boolean roundedCorners;
    public int fontSize;
    boolean showControls;
    public int textColor;
    public int theme;
    /**
     * Becomes true on the first addWidget and stays true after every widget is removed. It is
     * saved to and read from JSON.
     */
    private boolean wasCreated;
    private ArrayList<WidgetState> widgets;
    private SparseArray<WidgetState> widgetsById;

    public WidgetConfig() {
        this.widgets = new ArrayList();
        this.widgetsById = new SparseArray();
        this.events = new Signal();
        this.backgroundAlpha = 0.4f;
        this.iconSet = null;
        this.wasCreated = false;
        this.dirty = false;
        this.showControls = true;
        this.theme = 1;
        this.backgroundColor = -16639698;
        // Colours are packed ARGB ints. -1 has every bit set, which makes the text opaque white.
        this.textColor = -1;
        this.roundedCorners = true;
    }

    public void fromJson(JSONObject jo) throws JSONException {
        if (jo != null) {
            // The three style values are read only when "theme" is present. Without it, theme,
            // textColor and backgroundColor all keep their current values.
            if (jo.has("theme")) {
                this.theme = JsonUtil.getInt(jo, "theme", 1);
                this.textColor = JsonUtil.getInt(jo, "textColor");
                this.backgroundColor = JsonUtil.getInt(jo, "backgroundColor");
            }
            this.wasCreated = JsonUtil.getBoolean(jo, "wasCreated", false);
            // Reset first, so a missing key gives 0.4 rather than the previous value. iconSet and
            // showControls, by contrast, keep their current values when their keys are absent.
            this.backgroundAlpha = 0.4f;
            if (jo.has("backgroundAlpha")) {
                this.backgroundAlpha = JsonUtil.getFloat(jo, "backgroundAlpha", 0.4f);
            }
            if (jo.has("iconSet")) {
                this.iconSet = JsonUtil.getString(jo, "iconSet", "shape");
            }
            if (jo.has("showControls")) {
                this.showControls = JsonUtil.getBoolean(jo, "showControls", true);
            }
            JSONArray widgets = JsonUtil.getArray(jo, "widget");
            if (widgets != null) {
                for (int i = 0; i < widgets.length(); i++) {
                    WidgetState data = WidgetState.fromJson(widgets.getJSONObject(i));
                    // Nothing is cleared first. Calling this on a config that already holds
                    // widgets puts duplicate ids in the list, while the map keeps the last entry
                    // for each id.
                    this.widgetsById.put(data.widgetId, data);
                    this.widgets.add(data);
                }
                // roundedCorners is read, and listeners are told, only when a "widget" array
                // exists. The dispatch does not touch the dirty flag.
                if (jo.has("roundedCorners")) {
                    this.roundedCorners = JsonUtil.getBoolean(jo, "roundedCorners", true);
                }
                this.events.dispatch((Event) null);
            }
        }
    }

    public void toJson(JSONObject jo) throws JSONException {
        JsonUtil.putInt(jo, "theme", this.theme);
        JsonUtil.putInt(jo, "textColor", this.textColor);
        JsonUtil.putInt(jo, "backgroundColor", this.backgroundColor);
        JsonUtil.putBoolean(jo, "wasCreated", this.wasCreated);
        // The float alpha is stored as a double.
        JsonUtil.putDouble(jo, "backgroundAlpha", this.backgroundAlpha);
        JsonUtil.putString(jo, "iconSet", this.iconSet);
        JsonUtil.putBoolean(jo, "showControls", this.showControls);
        JsonUtil.putBoolean(jo, "roundedCorners", this.roundedCorners);
        JSONArray a = new JSONArray();
        // The array is attached before it is filled. org.json keeps a reference to it, so the
        // widgets added below still appear in the output.
        jo.put("widget", a);
        int n = this.widgets.size();
        for (int i = 0; i < n; i++) {
            WidgetState data = this.widgets.get(i);
            JSONObject widget = new JSONObject();
            data.toJson(widget);
            a.put(widget);
        }
    }

    @Nullable
    public WidgetState getWidget(int widgetId) {
        return this.widgetsById.get(widgetId);
    }

    public void addWidget(WidgetState data) {
        this.widgets.add(data);
        this.widgetsById.put(data.widgetId, data);
        this.wasCreated = true;
        markDirty();
    }

    public void removeWidget(int id) {
        WidgetState widget = this.widgetsById.get(id);
        // For an unknown id nothing is found or removed from the map, yet the config is still
        // marked dirty.
        this.widgets.remove(widget);
        this.widgetsById.remove(id);
        markDirty();
    }

    public ArrayList<WidgetState> getWidgets() {
        // Returns the live list. Changes made through it bypass widgetsById and the dirty flag.
        return this.widgets;
    }

    public boolean hasWidgets() {
        return !this.widgets.isEmpty();
    }

    public boolean isWasCreated() {
        return this.wasCreated;
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        // Neither this setter nor setIconSet marks the config dirty. Callers must call markDirty
        // themselves for listeners to hear of the change.
        if (this.backgroundAlpha != backgroundAlpha) {
            this.backgroundAlpha = backgroundAlpha;
        }
    }

    public float getBackgroundAlpha() {
        return this.backgroundAlpha;
    }

    @NonNull
    public String getIconSet() {
        return this.iconSet == null ? "shape" : this.iconSet;
    }

    public boolean hasIconSet() {
        return this.iconSet != null;
    }

    public void setIconSet(String iconSet) {
        if (!CoreUtil.equalsNullSafe(this.iconSet, iconSet)) {
            this.iconSet = iconSet;
        }
    }

    /**
     * Names the look (theme, colours, alpha, icon set, corners): views built for another look are
     * rebuilt.
     */
    public String getStyleId() {
        // Example: theme 1, textColor -1, alpha 0.4, no icon set and rounded corners give
        // "1/ffffffff/<bg hex>/0.4/shape/true".
        return theme + "/" + Integer.toHexString(textColor) + "/" + Integer.toHexString(backgroundColor) + "/" + backgroundAlpha + "/" + getIconSet() + "/" + roundedCorners;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public void notifyIfDirty() {
        if (this.dirty) {
            this.dirty = false;
            this.events.dispatch((Event) null);
        }
    }

    @Override
    public Object clone() {
        // The new instance gets its own Signal, so listeners are not carried over.
        WidgetConfig result = new WidgetConfig();
        // The copy is shallow. The list and sparse array are new, but they hold the same
        // WidgetState objects as the original.
        result.widgets = (ArrayList) this.widgets.clone();
        result.widgetsById = this.widgetsById.clone();
        result.backgroundAlpha = this.backgroundAlpha;
        result.iconSet = this.iconSet;
        result.wasCreated = this.wasCreated;
        result.dirty = this.dirty;
        result.showControls = this.showControls;
        result.textColor = this.textColor;
        result.backgroundColor = this.backgroundColor;
        result.theme = this.theme;
        result.roundedCorners = this.roundedCorners;
        return result;
    }
}
