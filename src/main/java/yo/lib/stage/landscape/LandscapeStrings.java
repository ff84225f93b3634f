/*
 * Holds fixed user-facing text and a download address used when a landscape is shared.
 */
package yo.lib.stage.landscape;

public class LandscapeStrings {
	public final static String SHARE_APP_REQUIRED_TO_OPEN_LANDSCAPE = "Skyview Forecast app required to open the landscape.";
	public final static String SHARE_DOWNLOAD_YOWINDOW_URL = "https://share.example/app";
	
	public final static String SHARE_DOWNLOAD_YOWINDOW_TEXT = "Download Skyview Forecast";


}
