/*
 * Shows the step that asks whether to erase the sky from the new landscape photo, with a looping
 * tutorial video drawn over the "before" image. Opening the screen logs a screen view, plus a
 * Firebase event when the activity enables analytics. The "Erase the sky" button and the forward
 * menu item both open screen 8. The "Skip" link names the landscape, marks its manifest as not
 * wanting a sky and opens the crop screen. The video starts once the TextureView surface exists,
 * is resized to the image's on-screen bounds, and is torn down in onStop; the shared `stopped`
 * flag keeps late async callbacks from restarting it.
 */
package yo.lib.skyeraser.ui.editor;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.lib.R;
import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.transition.FragmentNavigator;
import yo.lib.stage.landscape.LandscapeManifest;

public class EraseChoiceFragment extends BaseFragment {
    /**
     * Refits the video each time the before image is laid out again, such as after a size change.
     * It is registered in fitVideoToImage and removed in onStop.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            fitVideoToImage();
        }
    };
    private ImageView beforeImage;
    private TextureView surfaceView;
    private MediaPlayer player;
    /**
     * Set to false when the surface appears and to true in onStop. It is checked before each async
     * player step so that nothing starts after the fragment stops.
     */
    private boolean stopped;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root;
        root = (ViewGroup) inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);

        if (getSkyEraserActivity().analyticsEnabled) {
            AppContext appContext = AppContext.getInstance();
            appContext.firebaseAnalytics.logEvent("dse_erase_choice", new Bundle());
        }

        Tracker tracker = AppContext.getInstance().tracker;
        tracker.setScreenName("SeEraseChoice");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        beforeImage = (ImageView) root.findViewById(R.id.image_before);

        surfaceView = (TextureView) root.findViewById(R.id.surface_view);
        // Playback waits for this callback because the player needs a Surface built from the
        // TextureView's SurfaceTexture.
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                stopped = false;
                startVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        Button button = (Button) root.findViewById(R.id.next);
        button.setText(RsLocale.translate("Erase the sky"));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goForward();
            }
        });

        TextView link = (TextView) root.findViewById(R.id.link);
        String text = RsLocale.translate("Skip");
        SpannableString ss = new SpannableString(text);
        // Underlines the whole translated string, from index 0 to its length, so the label looks
        // like a link.
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        link.setText(ss);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping builds the finished landscape right away instead of going to the erase
                // step.
                deliverPhotoData();
            }
        });

        TextView promptLabel = (TextView) root.findViewById(R.id.label_prompt);
        text = RsLocale.translate("Do you want the sky to reflect the weather?");
        text += " " + RsLocale.translate("Erase the sky - we will replace it with YoWindow Sky");
        promptLabel.setText(text);

        // Needed so onCreateOptionsMenu is called and the forward item is shown.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the forward item is handled here; any other item goes to the superclass, whose
        // answer is returned.
        if (item.getItemId() == R.id.forward) {
            goForward();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The analytics event is sent before the landscape is saved and the crop screen is shown.
     */
    private void deliverPhotoData() {
        Tracker tracker = AppContext.getInstance().tracker;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sky_eraser").setAction("photo_landscape_made").setLabel("sky skipped").build());

        PhotoData photoData = getPhotoData();
        saveLandscape(photoData);

        FragmentNavigator.showCropScreen(getActivity().getSupportFragmentManager(), false, true, true);
    }

    @Override
    protected String getTitle() {
        return RsLocale.translate("New landscape");
    }

    /**
     * This screen has nothing to save itself; it only chooses the next step.
     */
    @Override
    public boolean isSavable() {
        return false;
    }

    private void goForward() {
        getStepHost().openScreen(8);
    }

    @Override
    protected void finishSaving() {
        // The navigation host is told that editing is finished before the base class finishes
        // saving.
        getNavigationHost().finishEditing();
        super.finishSaving();
    }

    /**
     * Picks a unique name and a default horizon for the photo, then marks the manifest as not
     * wanting a sky.
     */
    private void saveLandscape(PhotoData data) {
        LandscapeManifest manifest = data.landscapeInfo.getManifest();
        String baseName = "landscape";
        Uri uri = data.sourcePhotoUri;

        // Lowercasing and turning "jpeg" into "jpg" lets one ".jpg" suffix check cover both
        // spellings, e.g. "IMG_01.JPEG" becomes "img_01.jpg".
        String fileName = uri.getLastPathSegment().toLowerCase().replace("jpeg", "jpg");
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            baseName = NameGenerator.getFileName(getActivity(), uri, baseName);
        }

        // A file name with an image extension replaces any name found above, so "img_01.jpg" gives
        // base name "img_01". Otherwise the content-resolver name or "landscape" is kept.
        if (fileName.endsWith(".jpg") || fileName.endsWith(".png"))
            baseName = fileName.substring(0, fileName.length() - 4);

        // -1 means no horizon has been set. The default is the middle row of the decoded bitmap,
        // scaled back to source pixels. Example: a bitmap height of 1000 with sampleSize 2 gives
        // 500 * 2 = 1000.
        boolean noHorizonPosition = manifest.getHorizonLevel() == -1;
        if (noHorizonPosition) {
            int horizonPosition = (data.fullBitmap.getHeight() / 2) * data.sampleSize;
            manifest.setHorizonLevel(horizonPosition);
        }

        data.recyclePreviewBitmap();

        NameGenerator nameGenerator = new NameGenerator(getActivity());
        // createUniqueName is given the base name and a starting number of 1; the result becomes
        // the manifest name.
        String destinationName = nameGenerator.createUniqueName(baseName, 1);
        manifest.setName(destinationName);
        manifest.setWantSky(false);
    }

    /**
     * Builds the player on the TextureView surface and prepares it asynchronously. Playback itself
     * starts later, from fitVideoToImage.
     */
    private void startVideo() {
        player = new MediaPlayer();

        Surface surface = new Surface(surfaceView.getSurfaceTexture());

        player.setSurface(surface);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp);
            }
        });

        // If the asset can't be opened, the error is logged and player is left null, so onStop
        // skips the teardown.
        try {
            AssetFileDescriptor descriptor = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
            // stopped is checked again before the data source is set and before prepareAsync.
            // onStop can run between these steps.
            if (!stopped) {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
        } catch (IOException e) {
            Log2.error(CoreUtil.stackTraceToString(e));
            player = null;
            return;
        }

        if (!stopped) {
            player.prepareAsync();
        }
    }

    private void onVideoPrepared(MediaPlayer mp) {
        if (!stopped) {
            fitVideoToImage();
        }
    }

    /**
     * Sizes the video view to the area the before image's drawable fills when scaled with
     * ScaleToFit.CENTER. Example: a 1000x500 drawable in a 500x500 view gives scale 0.5, so the
     * video becomes 500x250.
     */
    private void fitVideoToImage() {
        Drawable drawable = beforeImage.getDrawable();
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();

        RectF src = new RectF();
        RectF dst = new RectF();

        src.set(0, 0, imageWidth, imageHeight);
        dst.set(0, 0, beforeImage.getWidth(), beforeImage.getHeight());

        Matrix m = new Matrix();
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        float[] values = new float[9];
        // In the 3x3 matrix values, index 0 is the x scale and index 4 is the y scale. Both are
        // applied to the drawable's intrinsic size.
        m.getValues(values);
        final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.height = (int) (imageHeight * values[4]);
        layoutParams.width = (int) (imageWidth * values[0]);
        beforeImage.addOnLayoutChangeListener(layoutChangeListener);
        // The new layout params and the start of playback are posted to the handler, not applied
        // inside the current callback. The runnable checks stopped and isPlaying, so a refit never
        // restarts a video that is already running.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setLayoutParams(layoutParams);
                if (!stopped && !player.isPlaying()) {
                    player.setLooping(true);
                    player.start();
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Teardown runs only when a player was created. reset comes before release, and both
        // swallow errors, so a player in a bad state can't break onStop.
        if (player != null) {
            beforeImage.removeOnLayoutChangeListener(layoutChangeListener);
            resetPlayer();
            releasePlayer();
            // Raised last so a prepared callback or posted runnable that arrives afterwards
            // doesn't start playback.
            stopped = true;
        }
        super.onStop();
    }

    private void releasePlayer() {
        try {
            player.release();
        } catch (Exception e) {
            // ignore
        }
    }

    private void resetPlayer() {
        try {
            player.reset();
        } catch (Exception e) {
            // ignore
        }
    }
}
