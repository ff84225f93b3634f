/*
 * List adapter for provider rows in the dialogs, binding each ProviderItem's title and optional
 * summary and marking the row at selectedIndex as activated. When showWeather is on, it also looks
 * up weatherByProvider by the item's provider id. A missing entry shows a progress indicator,
 * while an existing entry shows its icon and, if present, its temperature text. The caller owns
 * the map and fills it after construction, so rows change only when the caller calls
 * notifyDataSetChanged().
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import yo.app.R;

public class ProviderListAdapter extends BaseAdapter {
	/**
	 * Last view marked selected, either by a click or by binding the row at selectedIndex.
	 */
	private View selectedView;
	private boolean showWeather;
	/**
	 * Moves the selected flag from the previous view to the clicked one, so at most one view
	 * tracked here holds it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (selectedView != null) {
				selectedView.setSelected(false);
			}
			selectedView = view;
			view.setSelected(true);
		}

	};
	/**
	 * -1 matches no row, so nothing is activated.
	 */
	private int selectedIndex = -1;
	private Activity activity;
	private Map<String, ProviderWeatherInfo> weatherByProvider;
	private List<ProviderItem> items;

	public ProviderListAdapter(Activity activity, List<ProviderItem> items, int selectedIndex, @Nullable Map<String, ProviderWeatherInfo> weatherByProviderMap) {
		this.activity = activity;
		this.selectedIndex = selectedIndex;
		this.weatherByProvider = weatherByProviderMap;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are simply positions.
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup container) {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int resId = R.layout.current_provider_item_layout;
		// A recycled view is reused; title, summary visibility and selector state are set on every
		// bind, so those parts never show stale content.
		if (view == null) {
			view = inflater.inflate(resId, container, false);
		}
		ProviderItem item = (ProviderItem)getItem(index);

		String title = item.title;
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(title);
		TextView summaryView = (TextView)view.findViewById(R.id.summary);
		boolean showSummary = !TextUtils.isEmpty(item.summary);
		summaryView.setVisibility(showSummary ? View.VISIBLE : View.GONE);
		if (showSummary) {
			summaryView.setText(item.summary);
		}
		View selectedView = view.findViewById(R.id.selector);
		// Recomputed from the position on every bind, because a recycled view may have belonged to
		// a different row.
		boolean isSelected = index == selectedIndex;
		selectedView.setActivated(isSelected);
		if (isSelected) {
			this.selectedView = view;
		}

		// Keys are provider ids, with "" for the default row.
		ProviderWeatherInfo info = weatherByProvider.get(item.providerId);
		TextView temperatureView = (TextView)view.findViewById(R.id.temperature);
		ImageView iconView = (ImageView)view.findViewById(R.id.weather_icon);
		if (showWeather && weatherByProvider != null) {
			// No entry yet means that provider's request has not reported, so the row shows
			// progress instead of weather.
			if (info == null) {
				temperatureView.setVisibility(View.GONE);
				iconView.setVisibility(View.GONE);
				view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} else {
				// A failed or empty load stores info with null text, so only the unsupported icon
				// is shown.
				if (info.temperatureText == null) {
					temperatureView.setVisibility(View.GONE);

				} else {
					temperatureView.setVisibility(View.VISIBLE);
					temperatureView.setText(info.temperatureText);
				}
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(info.iconResId);
				view.findViewById(R.id.progress).setVisibility(View.GONE);
			}
		}
		return view;
	}

	public void setShowWeather(boolean showWeather) {
		this.showWeather = showWeather;
	}

	public static class ProviderItem {
		public String providerId;
		public String title;
		public String summary;
	}

	public static class ProviderWeatherInfo {
		public String temperatureText;
		public int iconResId;
	}
}
