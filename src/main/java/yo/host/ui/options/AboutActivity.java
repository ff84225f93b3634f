/*
 * Shows an About page by reading an HTML template from the app assets, filling in the app version
 * and device model, and loading the result into a WebView. A progress dialog opens before loading
 * starts and closes when the WebView's chrome client reports full progress. Page script can call
 * enableDebug through a JavaScript bridge registered as "javaApi". That call toggles the debug
 * flag on the app's thread controller and closes the screen. onCreate also sends an "About" screen
 * view to analytics, and onDestroy destroys the WebView.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.AppContext;
import rs.lib.locale.RsLocale;
import rs.lib.ui.UiUtil;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.DebugSettings;

/**
 * JavaScript is switched on deliberately so the page script can reach the "javaApi" bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends AppCompatActivity {
    /**
     * Created in onCreate and also used by ProgressChromeClient, which updates and dismisses it
     * from WebView callbacks.
     */
    private ProgressDialog progressDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Tracker tracker = Host.getInstance().getTracker();
        tracker.setScreenName("About");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // If inflating the layout throws UnsatisfiedLinkError, the activity finishes at once and
        // the rest of onCreate does not run.
        try {
            setContentView(R.layout.about_activity);
        }
        catch (UnsatisfiedLinkError e) {
            finish();
            return;
        }

        UiUtil.initActivityLayout(this, this.findViewById(R.id.about_layout));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(RsLocale.translate("About"));

        WebView webView = (WebView) findViewById(R.id.web_content);
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String htmlText = CoreUtil.readStreamAsString(inputStream);

        try {
            String buildNumber = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            // Every "<?=buildNumber?>" marker becomes the package versionName. If the package
            // lookup fails, the marker is left in the page text.
            htmlText = htmlText.replace("<?=buildNumber?>", buildNumber);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, model M and manufacturer N give the text "M", manufacturer: "N", with the
        // quotes included, and this replaces "<?=device?>".
        String deviceInfo = "\"" + Build.MODEL + "\"";
        deviceInfo += ", manufacturer: \"" + Build.MANUFACTURER + "\"";
        htmlText = htmlText.replace("<?=device?>", deviceInfo);

        ProgressChromeClient chromeClient = new ProgressChromeClient();
        webView.setWebChromeClient(chromeClient);
        JsBridge bridge = new JsBridge(getApplicationContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page script reaches the bridge through the global name "javaApi". enableDebug is the
        // only method it exposes, because only methods marked @JavascriptInterface are callable.
        webView.addJavascriptInterface(bridge, "javaApi");

        // The dialog is shown before the load starts, so it stays up until onProgressChanged
        // reports 100.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(RsLocale.translate("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();

        // The HTML comes from the substituted string, not from the file. The asset URL is the
        // base, so relative links in the page resolve inside the about asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", htmlText, "text/html", "utf-8", null);
    }

	@Override
    protected void onDestroy() {
        // The view is looked up again rather than held in a field. The null check covers an
        // onCreate that stopped before the layout was set.
        WebView webView = (WebView)this.findViewById(R.id.web_content);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * WebView progress runs from 0 to 100, and the dialog is dismissed only when it reaches
     * exactly 100.
     */
    private final class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            progressDialog.setProgress(progress);
            if (progress == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(webView, progress);
        }
    }

    private final class JsBridge {

        public JsBridge(Context context) {
        }

        /**
         * Called from the page script: toggles debug mode and closes the screen.
         */
        @JavascriptInterface
        public void enableDebug() {
            // The toggle is queued on the app's thread controller, while finish runs directly on
            // the thread that made the bridge call.
            AppContext.getInstance().threadController.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    DebugSettings.setEnabled(!DebugSettings.isEnabled());
                }
            });
            AboutActivity.this.finish();
        }
    }
}
