/*
 * Holds the weather display options and formats parameter error text. Calling apply dispatches
 * onChange so that listeners pick up the changed options.
 */
package yo.lib.ui.weather;

import rs.lib.event.Signal;

public class WeatherUi {
	public static final String LINE_SPACE = "  ";
	public Signal onChange = new Signal();
	public boolean showNotProvidedParams = true;
	public boolean highlightPwsParams = true;

	public void dispose() {
	}

	/**
	 * A null error returns null. For the "notProvided" literal, a colon, two spaces and "?" are
	 * appended. Any other error returns the text unchanged.
	 */
	public String formatErrorText(String text, String error) {
		if(error == null) {
			return null;
		} else {
			if (error == "notProvided") {
				text = text + ":" + "  " + "?";
			}

			return text;
		}
	}

	public boolean skip(String error) {
		return error == "notProvided" && !this.showNotProvidedParams;
	}

	public void apply() {
		this.onChange.dispatch(null);
	}
}
