/*
 * Renders each TextPair as a list row: the pair's second value goes into the title view as plain
 * text, and its secondLabel is parsed as HTML into the summary view. Rows handed back by the list
 * are reused instead of inflated again, and each row carries its item as the view tag.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.ui.TextPair;

import yo.app.R;

public class HtmlSummaryAdapter extends ArrayAdapter<TextPair> {

	private int layoutResId;
	private LayoutInflater inflater;

	public HtmlSummaryAdapter(Context context, int layoutResId, List<TextPair> objects) {
		super(context, layoutResId, objects);
		this.layoutResId = layoutResId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutResId, parent , false);
		}
		TextPair item = getItem(position);
		TextView tv = (TextView)view.findViewById(R.id.title);
		tv.setText(item.second);
		// A null secondLabel becomes an empty string, so Html.fromHtml always gets text and a
		// reused row's summary is cleared instead of showing the previous item's text.
		String summary = item.secondLabel != null ? item.secondLabel : "";
		tv = (TextView)view.findViewById(R.id.summary);
		tv.setText(Html.fromHtml(summary));
		view.setTag(item);
		return view;
	}
}
