/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here
 * serves; it has only the members that WorldWatchFace uses. The watch (the host) calls the
 * engine's callbacks; invalidate() draws a frame on the holder that onCreate received.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    /** Properties key: whether the display uses fewer bits per colour in ambient mode. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder mHolder;
        private boolean mVisible;
        private boolean mInAmbientMode;

        @Override
        public void onCreate(SurfaceHolder holder) {
            mHolder = holder;
        }

        /** The host's last report; WallpaperService's own flag needs the system's wallpaper manager. */
        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            onDraw(canvas, mHolder.getSurfaceFrame());
            mHolder.unlockCanvasAndPost(canvas);
        }
    }
}
