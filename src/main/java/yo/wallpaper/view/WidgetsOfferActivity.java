/*
 * Full-screen activity that promotes the app's home-screen widgets. It shows a translated offer
 * text and a button that goes to the home screen and closes the activity. On Android O and later,
 * where the widget manager supports pin requests, that button is swapped for one that asks the
 * options panel to create a widget. When the video surface is created, a background thread
 * prepares a looping promo video from assets, sizes the surface to the panel while keeping the
 * video's aspect ratio, and starts playback on the UI thread.
 */
package yo.wallpaper.view;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.ui.options.OptionsPanel;

public class WidgetsOfferActivity extends Activity implements SurfaceHolder.Callback {

    private SurfaceView videoView;

    private MediaPlayer player;
    private OptionsPanel widgetCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widgets_offer_layout);
        TextView offerText = (TextView) findViewById(R.id.add_widgets);
        offerText.setText(RsLocale.translate("Add YoWindow widgets - watch the weather forecast with comfort"));
        Button button = (Button) findViewById(R.id.widgets_offer_ok_button);
        // Without the OK button, setup stops here, and the widget button, video surface and
        // options panel are never set up.
        if (button == null) {
            Log2.error("button missing");
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending the HOME intent and then finishing returns the user to the launcher
                // instead of to whatever was below this activity.
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(setIntent);
                WidgetsOfferActivity.this.finish();
            }
        });

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        boolean supportedLaunching = false;
        // isRequestPinAppWidgetSupported exists only from API 26, so the version check must come
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            supportedLaunching = true;
        }
        if (supportedLaunching) {
            button.setVisibility(View.GONE);
            Button createButton = (Button) findViewById(R.id.create_widget_button);
            createButton.setVisibility(View.VISIBLE);
            createButton.setText(RsLocale.translate("Add widget to Home Screen"));
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // widgetCreator is assigned at the end of onCreate, before any click can
                    // arrive.
                    widgetCreator.createWidget();
                }
            });
        }

        videoView = (SurfaceView)findViewById(R.id.widgets_offer_video_view);
        // The surface callback triggers playback, so the video starts only once the surface
        // exists.
        videoView.getHolder().addCallback(this);
        widgetCreator = new OptionsPanel(this);
    }



    @Override
    protected void onStop() {
        // The player is released only if it is playing at stop time. Any exception from the player
        // is ignored.
        if(player != null) {
            try {
                if (player.isPlaying()) {
                    player.release();
                }

            } catch (Exception e) {
            }
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the OK button: it goes home and finishes.
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(setIntent);
        finish();
    }

    /**
     * This runs on a worker thread started from surfaceCreated. The panel and root sizes are read
     * from views that have already been laid out.
     */
    private void playVideo() {
        ViewGroup videoPanel = (ViewGroup)findViewById(R.id.video_panel);

        int panelWidth = videoPanel.getWidth();
        int panelHeight = videoPanel.getHeight();

        player = new MediaPlayer();
        player.setDisplay(videoView.getHolder());
        try {
            AssetFileDescriptor descriptor =
                    getAssets().openFd("wallpaper_wigets_short.mp4");
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.prepare();
        } catch (IOException e) {
            String text = CoreUtil.stackTraceToString(e);
            Log2.error(text);
            // On a failed open or prepare, the player is dropped and the layout is left unchanged.
            player = null;
            return;
        }
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        View rootView = findViewById(R.id.root_view);
        // A square root view counts as landscape.
        boolean landscape = rootView.getWidth() >= rootView.getHeight();

        // In landscape the video fits the panel height. For example, a 600-high panel and 1280x720
        // video give a scale of 600/720 ≈ 0.833 and a width of 1066. In portrait it fits the panel
        // width; for example, 1080 and 720x1280 give 1.5 and a height of 1920.
        if (landscape) {
            lp.height = panelHeight;
            float compress = (float)lp.height / (float)videoHeight;
            lp.width = (int)((float)videoWidth * compress);
        } else {
            lp.width = panelWidth;
            float compress = (float)lp.width / (float)videoWidth;
            lp.height = (int)((float)videoHeight * compress);
        }
        // View changes must run on the UI thread, so the layout params and playback start are
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.setLayoutParams(lp);
                player.setLooping(true);
                player.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preparing the player blocks, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                playVideo();
            }
        }).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
