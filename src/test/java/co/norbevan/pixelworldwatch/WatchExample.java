package co.norbevan.pixelworldwatch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Plays the watch for WorldWatchFace: creates the service, takes its engine, gives it a 320x320
 * screen and calls its callbacks in the watch's order, then writes the interactive and the ambient
 * frame as PNG files under target/. Run it with: mvn -B test -Dtest=WatchExample
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {

    /** The watch's screen: a SurfaceHolder over a bitmap, counting the frames posted to it. */
    static class Screen implements SurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        int frames;

        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 320); }
        public Surface getSurface() { return null; }
        public boolean isCreating() { return false; }
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
    }

    /** Creates the service and its engine as the watch does and brings the face onto the screen. */
    static CanvasWatchFaceService.Engine start(Screen screen, boolean round, boolean lowBitAmbient) {
        CanvasWatchFaceService service = Robolectric.setupService(WorldWatchFace.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(screen);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 320, 320);
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        engine.onPropertiesChanged(properties);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void run() throws IOException {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Screen screen = new Screen();
        CanvasWatchFaceService.Engine engine = start(screen, true, true);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        write(screen, "interactive");
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        write(screen, "ambient");
    }

    private static void write(Screen screen, String name) throws IOException {
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Frame: " + file.getAbsolutePath());
    }
}
