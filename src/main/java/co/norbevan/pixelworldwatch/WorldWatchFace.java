/*
 * Draws a pixel-art watch face scene: a sky colour and star layer set by the hour, a sun and moon
 * placed on a circle by the hour, an optional cloud layer and one of eighteen location
 * backgrounds, with the time as H:MM below it. The artwork is laid out on a 96-unit-wide grid and
 * scaled by the surface width in onSurfaceChanged. onDraw caches the hour-dependent paints,
 * positions, clouds and background, and recomputes them only when the hour differs from lastHour;
 * several callbacks reset lastHour to -1 to force a refresh. In ambient mode only the time is
 * drawn. While visible and interactive, a handler posts itself a message once a second to redraw,
 * and a broadcast receiver registered while visible keeps the Time object on the current zone.
 */
package co.norbevan.pixelworldwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.lang.ref.WeakReference;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Pixel-art watch face showing a sky, sun, moon and a changing location, with the time as H:MM.
 * On devices with low-bit ambient mode, the text is drawn without anti-aliasing in ambient mode.
 */
public class WorldWatchFace extends CanvasWatchFaceService {

    /**
     * Default typeface for createTextPaint; the time paint replaces it with a font asset in
     * onCreate.
     */
    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Update rate in milliseconds for interactive mode. We update once a second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Each call builds a fresh Engine, which holds its own bitmaps, paints and timer handler.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Forwards timer messages to the engine through a weak reference, so a queued message does not
     * keep a discarded engine reachable; once the engine has been collected, messages are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<WorldWatchFace.Engine> mWeakReference;

        public EngineHandler(WorldWatchFace.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            WorldWatchFace.Engine engine = mWeakReference.get();
            if (engine != null) {
                // Only MSG_UPDATE_TIME is handled; any other message id is ignored.
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets the Time to the zone carried by the broadcast, then reloads the current
                // instant in that zone, because clear leaves the date and time fields zeroed.
                mTime.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
                mTime.setToNow();
            }
        };
        /**
         * Guards both helpers below so each runs at most once per state change; unregistering a
         * receiver that is not registered throws.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        Paint mBackgroundPaint;
        Paint mTextPaint;

        boolean mAmbient;

        Time mTime;

        Bitmap mSunBitmap;
        Bitmap mMoonBitmap;
        Bitmap mStarsBitmap;
        Bitmap mBackgroundBitmap;
        Bitmap mClouds1Bitmap;
        Bitmap mClouds2Bitmap;
        Bitmap mClouds3Bitmap;

        /**
         * Copies of the artwork scaled to the current surface by onSurfaceChanged; onDraw draws
         * only these, never the source bitmaps.
         */
        Bitmap mScaledStarsBitmap;
        Bitmap mScaledSunBitmap;
        Bitmap mScaledMoonBitmap;
        Bitmap mScaledClouds1Bitmap;
        Bitmap mScaledClouds2Bitmap;
        Bitmap mScaledClouds3Bitmap;

        /**
         * Cloud layer picked for the current hour, or null for a clear sky; it and the sun and
         * moon positions are kept between frames and recomputed only when the hour changes.
         */
        Bitmap currentClouds;
        int sunPositionX;
        int sunPositionY;
        int moonPositionX;
        int moonPositionY;

        Paint blackPaint;

        Bitmap mScaledBackgroundBitmap;

        /**
         * Hour-dependent paints cached across frames; they stay null until the first interactive
         * frame.
         */
        Paint currentStarPaint;
        Paint currentSkyPaint;

        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        boolean mLowBitAmbient;

        float mXOffset;
        float mYOffset;

        /**
         * Pixels per unit of the 96-unit artwork grid: a 320 px wide surface gives 3.33, so a
         * 32-unit sun becomes 106 px.
         */
        float currentScale;

        /**
         * Hour for which the cached sky, stars, sun, moon, clouds and background were computed; -1
         * matches no real hour, so the next interactive frame recomputes all of them.
         */
        int lastHour = -1;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            setWatchFaceStyle(new WatchFaceStyle.Builder(WorldWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = WorldWatchFace.this.getResources();
            mYOffset = resources.getDimension(R.dimen.digital_y_offset);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(resources.getColor(R.color.digital_background));

            mTextPaint = createTextPaint(resources.getColor(R.color.digital_text));
            // The font asset replaces the sans-serif typeface set by createTextPaint, while the
            // colour and anti-aliasing stay.
            mTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OldLondon.ttf"));

            // Source artwork at its authored size; each cast needs the drawable to be a bitmap
            // resource, or it throws.
            mSunBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.sun, null)).getBitmap();
            mMoonBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.moon, null)).getBitmap();
            mStarsBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.stars, null)).getBitmap();
            mBackgroundBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bg1, null)).getBitmap();
            mClouds1Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.cloud1, null)).getBitmap();
            mClouds2Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.cloud2, null)).getBitmap();
            mClouds3Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.cloud3, null)).getBitmap();

            blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);

            mTime = new Time();
        }

        @Override
        public void onDestroy() {
            // Pending timer messages are removed first so none of them runs against an engine
            // being torn down.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        private Paint createTextPaint(int textColor) {
            Paint paint = new Paint();
            paint.setColor(textColor);
            paint.setTypeface(NORMAL_TYPEFACE);
            paint.setAntiAlias(true);
            return paint;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // Repeated visible callbacks do not add the receiver twice, because
                // registerReceiver checks mRegisteredTimeZoneReceiver.
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            // Forces onDraw to recompute the hour-dependent scene, since the hour may have changed
            // while the face was hidden.
            lastHour = -1;
            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            // The flag is set together with the registration, so the two helpers can be called in
            // any order and any number of times.
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            WorldWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WorldWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Load resources that have alternate values for round watches.
            Resources resources = WorldWatchFace.this.getResources();
            boolean isRound = insets.isRound();
            mXOffset = resources.getDimension(isRound
                    ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);
            float textSize = resources.getDimension(isRound
                    ? R.dimen.digital_text_size_round : R.dimen.digital_text_size);

            // The text size depends on the screen shape; onDraw centres the text by measuring it
            // with this size.
            mTextPaint.setTextSize(textSize);
            // Resetting lastHour forces a full scene recompute on the next frame.
            lastHour = -1;

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            currentScale = (float) (width / 96.0);
            // Filtering is off, so the pixel art is scaled with hard edges instead of being
            // blurred; sizes are truncated to int, for example 32 × 3.333 = 106.6 becomes 106.
            mScaledSunBitmap = Bitmap.createScaledBitmap(mSunBitmap, (int) (32.0*currentScale), (int) (32.0*currentScale), false);
            mScaledMoonBitmap = Bitmap.createScaledBitmap(mMoonBitmap, (int) (32.0*currentScale), (int) (32.0*currentScale), false);
            // The background, stars and cloud layers are 96×64 units. onDraw places them from
            // centre-48 to centre+16 vertically.
            mScaledBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, (int) (96.0*currentScale), (int) (64.0*currentScale), false);
            mScaledStarsBitmap = Bitmap.createScaledBitmap(mStarsBitmap, (int) (96.0*currentScale), (int) (64.0*currentScale), false);

            mScaledClouds1Bitmap = Bitmap.createScaledBitmap(mClouds1Bitmap, (int) (96.0*currentScale), (int) (64.0*currentScale), false);
            mScaledClouds2Bitmap = Bitmap.createScaledBitmap(mClouds2Bitmap, (int) (96.0*currentScale), (int) (64.0*currentScale), false);
            mScaledClouds3Bitmap = Bitmap.createScaledBitmap(mClouds3Bitmap, (int) (96.0*currentScale), (int) (64.0*currentScale), false);


            // The sun and moon positions and the location background depend on currentScale, so
            // they have to be rebuilt at the new size.
            lastHour = -1;

            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Low-bit ambient defaults to false when the property is absent.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Redraws on the system's per-minute tick, which keeps ambient mode current while the
            // one-second timer is stopped.
            invalidate();

        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Acts only on a real mode change, so repeated callbacks do not cause extra redraws.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                    // Anti-aliasing is turned off while in ambient mode only on low-bit displays,
                    // and is restored when leaving ambient mode.
                    mTextPaint.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            double rand;
            // Draw the background.
            canvas.drawRect(0, 0, bounds.width(), bounds.height(), mBackgroundPaint);

            // Draw H:MM in both modes.
            mTime.setToNow();
            // The hour, 0 to 23, drives every cached part of the scene.
            int localHour = mTime.hour;

            // Calculate screen constants.
            int screenWidth = bounds.width();
            int screenHeight = bounds.height();
            float screenCenterX = screenWidth / 2f;
            float screenCenterY = screenHeight / 2f;





            // Ambient mode draws only the time, 32 units above the centre on the plain background,
            // and leaves lastHour untouched.
            if (mAmbient) {
                String text = String.format("%d:%02d", mTime.hour, mTime.minute);
                int textWidth = (int) mTextPaint.measureText(text);
                canvas.drawText(text, screenCenterX - (textWidth / 2), screenCenterY - (32.0f * currentScale), mTextPaint);


            } else {

                // The sky and star paints are checked against lastHour before the block below
                // updates it; if lastHour were assigned before these checks, they would stop
                // refreshing when the hour changes.
                if (currentSkyPaint == null || lastHour != localHour) {
                    currentSkyPaint = getSkyPaint(localHour);
                }
                canvas.drawRect(bounds, currentSkyPaint);
                if (currentStarPaint == null || lastHour != localHour) {
                    currentStarPaint = getStarPaint(localHour);
                }

                // Stars are drawn with an alpha-only paint, so the layer fades by hour; in daytime
                // alpha 0 hides it.
                canvas.drawBitmap(mScaledStarsBitmap, screenCenterX - (48.0f*currentScale), screenCenterY - (48.0f*currentScale),  currentStarPaint);


                if (lastHour != localHour) {
                    // The sun and moon travel one circle per day at 15 degrees per hour, half a
                    // turn apart. Hour 0 gives -90 degrees (cos 0, sin -1), so the sun centre is
                    // at (48, 80), bottom middle of the grid. Hour 6 gives (16, 48) and hour 12
                    // gives (48, 16). At hour 0 the moon is at (48, 16).
                    float sunRadians = (float) (Math.toRadians((localHour * 15) - 90));
                    float moonRadians = (float) (Math.toRadians((localHour * 15) + 90));

                    float fSunX = (float) (48.0 - Math.cos(sunRadians) * 32.0);
                    float fSunY = (float) (48.0 - Math.sin(sunRadians) * 32.0);

                    float fMoonX = (float) (48.0 - Math.cos(moonRadians) * 32.0);
                    float fMoonY = (float) (48.0 - Math.sin(moonRadians) * 32.0);

                    // Subtracting 16 turns the centre into the top-left corner of the 32-unit
                    // sprite, which is then scaled to pixels and shifted by the bounds.
                    sunPositionX = (int) ((fSunX - (16.0f)) * currentScale) + bounds.left;
                    sunPositionY = (int) ((fSunY - (16.0f)) * currentScale) + bounds.top;

                    moonPositionX = (int) ((fMoonX - (16.0f)) * currentScale) + bounds.left;
                    moonPositionY = (int) ((fMoonY - (16.0f)) * currentScale) + bounds.top;

                    // Loads and rescales a new location background; this runs once per hour
                    // because it reads a resource and builds a new scaled bitmap.
                    changeLocation(localHour);

                    // One random draw serves both ranges below. For hours 8 to 17 it picks cloud1
                    // above 0.8 (20%), cloud3 from 0.7 to 0.8 (10%) and otherwise none. For hours
                    // 0 to 5 and 20 to 23 it picks cloud2 above 0.8 and otherwise none. Hours 6,
                    // 7, 18 and 19 match neither range and keep the clouds already chosen.
                    rand = Math.random();
                    if (localHour > 7 && localHour < 18) {
                        if (rand > 0.8) {
                            currentClouds = mScaledClouds1Bitmap;
                        } else if (rand > 0.7) {
                            currentClouds = mScaledClouds3Bitmap;
                        } else {
                            currentClouds = null;
                        }
                    }
                    if (localHour < 6 || localHour > 19) {
                        if (rand > 0.8) {
                            currentClouds = mScaledClouds2Bitmap;
                        } else {
                            currentClouds = null;
                        }
                    }
                    // Recording the hour at the end of the recompute block lets later frames in
                    // the same hour reuse the cache.
                    lastHour = localHour;
                }

                boolean drawSun;
                boolean drawMoon;

                // The sun shows for hours 5 to 19 and the moon for hours up to 6 and from 17 on,
                // so both appear at 5, 6, 17, 18 and 19.
                if (localHour >= 5 && localHour <= 19) {
                    drawSun = true;
                } else {
                    drawSun = false;
                }
                if (localHour > 6 && localHour < 17) {
                    drawMoon = false;
                } else {
                    drawMoon = true;
                }
                if (drawSun) {
                    canvas.drawBitmap(mScaledSunBitmap, sunPositionX, sunPositionY, null);
                }
                if (drawMoon) {
                    canvas.drawBitmap(mScaledMoonBitmap, moonPositionX, moonPositionY, null);
                }
                // The drawing order puts the clouds over the sun and moon, and the location
                // background over the whole sky layer.
                if (currentClouds != null) {
                    canvas.drawBitmap(currentClouds, screenCenterX - (48.0f*currentScale), screenCenterY - (48.0f*currentScale), null);
                }
                canvas.drawBitmap(mScaledBackgroundBitmap, screenCenterX - (48.0f*currentScale), screenCenterY - (48.0f*currentScale), null);

                // The black band starts at centre+16 units, exactly where the 64-unit-tall
                // background ends, and fills the rest of the bounds under the time.
                canvas.drawRect(bounds.left, screenCenterY + (16.0f * currentScale), bounds.right, bounds.bottom, blackPaint);


                String text = String.format("%d:%02d", mTime.hour, mTime.minute);
                int textWidth = (int) mTextPaint.measureText(text);
                // The baseline sits 32 units below the centre, inside the black band; half the
                // measured width is subtracted to centre the text horizontally.
                canvas.drawText(text, screenCenterX - (textWidth / 2), screenCenterY + (32.0f * currentScale), mTextPaint);

            }
        }

        private void changeLocation(int localHour) {
            // Wraps hours onto positions 1 to 18: hours 0–17 give 1–18 and hours 18–23 give 1–6,
            // so hour 20 gives 20 % 18 + 1 = 3.
            int bitmapNumber = localHour%18;
            bitmapNumber++;
            Resources resources = WorldWatchFace.this.getResources();

            mBackgroundBitmap = ((BitmapDrawable) resources.getDrawable(getBackgroundDrawable(bitmapNumber), null)).getBitmap();
            // Uses currentScale, so it relies on onSurfaceChanged having already set the scale.
            mScaledBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, (int) (96.0*currentScale), (int) (64.0*currentScale), false);

        }

        /**
         * Any position outside 2 to 18, including 1, falls back to bg1.
         */
        private int getBackgroundDrawable(int position) {
            int drawable = R.drawable.bg1;
            switch (position) {
                case 2:
                    drawable = R.drawable.bg2;
                    break;
                case 3:
                    drawable = R.drawable.bg3;
                    break;
                case 4:
                    drawable = R.drawable.bg4;
                    break;
                case 5:
                    drawable = R.drawable.bg5;
                    break;
                case 6:
                    drawable = R.drawable.bg6;
                    break;
                case 7:
                    drawable = R.drawable.bg7;
                    break;
                case 8:
                    drawable = R.drawable.bg8;
                    break;
                case 9:
                    drawable = R.drawable.bg9;
                    break;
                case 10:
                    drawable = R.drawable.bg10;
                    break;
                case 11:
                    drawable = R.drawable.bg11;
                    break;
                case 12:
                    drawable = R.drawable.bg12;
                    break;
                case 13:
                    drawable = R.drawable.bg13;
                    break;
                case 14:
                    drawable = R.drawable.bg14;
                    break;
                case 15:
                    drawable = R.drawable.bg15;
                    break;
                case 16:
                    drawable = R.drawable.bg16;
                    break;
                case 17:
                    drawable = R.drawable.bg17;
                    break;
                case 18:
                    drawable = R.drawable.bg18;
                    break;
            }
            return drawable;
        }
        private Paint getStarPaint(int localHour) {
            Paint p = new Paint();
            // Alpha starts at 0, so hours 7 to 17 return fully transparent stars.
            p.setAlpha(0);
            if (localHour < 7 || localHour > 17) {
                // In the night range, hour 5 gives 200, hour 6 gives 120, hour 18 gives 180, and
                // hours 0–4 and 19–23 are fully opaque.
                switch (localHour) {
                    case 5:
                        p.setAlpha(200);
                        break;
                    case 6:
                        p.setAlpha(120);
                        break;
                    case 18:
                        p.setAlpha(180);
                        break;
                    default:
                        p.setAlpha(255);
                        break;
                }
            }
            return p;
        }

        private Paint getSkyPaint(int localHour) {
            double red, green, blue;

            // Clamping keeps the hour within 0 to 23, so hoursFromMidnight stays between 0 and 12.
            if (localHour < 0) {
                localHour = 0;
            }
            if (localHour > 23) {
                localHour = 23;
            }

            // Hours away from midnight, so the value peaks at noon
            int hoursFromMidnight = localHour > 12 ? 24 - localHour : localHour;

            // Daylight strength between 0 and 1
            double daylight = 1.0007721047271 * (1.0 - Math.pow((1.0 + Math.pow(hoursFromMidnight * 100 / 439.73631426292, 7.8143467692704)), -0.913569795416587));

            // Daylight is scaled by fixed channel weights. At noon the curve gives daylight of
            // almost exactly 1, so the sky is about rgb(38, 122, 214). At midnight daylight is 0
            // and only the night term below remains, giving rgb(3, 9, 16) after truncation.
            red = 255 * daylight * .15;
            green = 255 * daylight * .48;
            blue = 255 * daylight * .84;

            double nightRed = 20;
            double nightGreen = 20;
            double nightBlue = 20;

            red += nightRed * (1 - daylight)*.15;
            green += nightGreen * (1 - daylight)*.48;
            blue += nightBlue * (1 - daylight)*.84;

            // Each channel is capped at 255 before truncation to int for Color.rgb.
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            if (blue > 255) {
                blue = 255;
            }

            Paint skyPaint = new Paint();
            skyPaint.setColor(Color.rgb((int) red, (int) green, (int) blue));

            return skyPaint;
        }

        private void updateTimer() {
            // Any queued tick is removed first, so calling this repeatedly never leaves two timer
            // chains running.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // The first message goes out at once; handleUpdateTimeMessage then reschedules the
                // following ones.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            // Every message redraws, including the last one to arrive after the face became hidden
            // or ambient.
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // The delay aligns the next tick to a whole second: at a time ending in 345 ms the
                // wait is 1000 - 345 = 655 ms.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }


    }
}
