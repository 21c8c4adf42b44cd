/*
 * Drives WorldWatchFace through WatchExample's start at set UTC hours and checks its frames pixel
 * by pixel against the drawable images and fixed colours. Each test builds a fresh screen and
 * engine, then moves the clock with setHour and calls the engine's callbacks to get new frames. at
 * maps the art's 96-unit grid onto the 320-pixel bitmap, and the other helpers sample colours,
 * text extents and registered receivers.
 */
package co.norbevan.pixelworldwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Drives the face as WatchExample joins it, at hours set on the clock, and reads its frames. */
@RunWith(RobolectricTestRunner.class)
public class WorldWatchFaceTest {
    /**
     * A whole number of days after the epoch, so under UTC the clock sits at midnight and
     * setHour's offset alone picks the hour.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(20000);
    private static final int NOON_SKY = Color.rgb(38, 122, 214);
    private static final int MIDNIGHT_SKY = Color.rgb(3, 9, 16);

    /**
     * The Robolectric application, used to look up drawables by name and to list registered
     * broadcast receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchExample.Screen screen;
    private CanvasWatchFaceService.Engine engine;

    @Before
    public void utc() {
        // Makes the hour the face reads from the clock equal the hour passed to setHour.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Sets the clock to hour:07 UTC of a fixed day; hours past 23 run into the next days. */
    private static void setHour(int hour) {
        // For example, setHour(12) sets 12:07 and setHour(24) sets 00:07 of the next day.
        assertTrue(SystemClock.setCurrentTimeMillis(
                DAY + TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(7)));
    }

    private void start(int hour, boolean round, boolean lowBitAmbient) {
        setHour(hour);
        screen = new WatchExample.Screen();
        engine = WatchExample.start(screen, round, lowBitAmbient);
        // Runs the frame that is already due, so each test starts with exactly one frame posted.
        idle(0);
    }

    /** Runs the main looper for that many seconds of the clock; 0 runs what is due now. */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** The frame's pixel at (x, y) of the art's 96-unit grid. */
    private int at(double x, double y) {
        // The scale is 320/96, so at(48, 60) reads pixel (160, 200).
        return screen.bitmap.getPixel((int) (x * 320 / 96), (int) (y * 320 / 96));
    }

    /** The colour of a placeholder image at (x, y) of its own pixels. */
    private int art(String name, int x, int y) {
        int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
        return BitmapFactory.decodeResource(app.getResources(), id).getPixel(x, y);
    }

    private int location(int hour) {
        // Eighteen backgrounds, bg1 to bg18, cycle with the hour: hour 12 gives bg13 and hour 21
        // gives bg4.
        return art("bg" + (hour % 18 + 1), 48, 60);
    }

    /** The distinct colours in rows top to bottom - 1 of the frame. */
    private Set<Integer> colours(int top, int bottom) {
        Set<Integer> colours = new HashSet<>();
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 320; x++) {
                colours.add(screen.bitmap.getPixel(x, y));
            }
        }
        return colours;
    }

    /** Leftmost and rightmost columns that hold text-coloured pixels in rows top to bottom - 1. */
    private int[] textSpan(int top, int bottom) {
        // With no white pixel the span stays inverted at {320, -1}, so its width comes out
        // negative.
        int[] span = {320, -1};
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 320; x++) {
                if (screen.bitmap.getPixel(x, y) == Color.WHITE) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    @Test
    public void startsAndDrawsTheFaceForTheHour() {
        start(12, true, false);

        assertEquals(1, screen.frames);
        assertEquals(NOON_SKY, at(4, 30));
        assertEquals(art("sun", 16, 16), at(48, 16));
        assertEquals(location(12), at(48, 60));
        assertEquals(Color.BLACK, at(2, 90));
        // The time text must sit in the bottom third, be wider than 60 pixels and be centred
        // within 4 pixels of column 160.
        int[] time = textSpan(214, 320);
        assertTrue(time[1] - time[0] > 60);
        assertEquals(160, (time[0] + time[1]) / 2.0, 4);
    }

    @Test
    public void roundScreensGetTheirOwnTextSizeAndTheWidthSetsTheScale() {
        start(12, true, false);
        int[] round = textSpan(214, 320);
        // The 32-unit sun, centred at (48, 16) at noon, is a disc of radius 14 units.
        assertEquals(art("sun", 16, 16), at(48 + 13, 16));
        assertEquals(NOON_SKY, at(48 + 15, 16));

        // Builds a square face at the same hour, whose time text must come out narrower.
        start(12, false, false);
        int[] square = textSpan(214, 320);
        assertTrue(round[1] - round[0] > square[1] - square[0]);
    }

    @Test
    public void skyStarsSunMoonAndLocationFollowTheHour() {
        start(0, true, false);
        int[] sky = new int[24];
        for (int hour = 0; hour < 24; hour++) {
            setHour(hour);
            engine.onTimeTick();
            sky[hour] = at(4, 30);

            // Expected star opacity: none from 7 to 17, 200 at 5, 120 at 6, 180 at 18 and full at
            // night.
            int alpha = hour >= 7 && hour <= 17 ? 0
                    : hour == 5 ? 200 : hour == 6 ? 120 : hour == 18 ? 180 : 255;
            int stars = at(85, 4);
            // Shifts 0, 8 and 16 cover blue, green and red; the alpha byte is not checked.
            for (int shift = 0; shift <= 16; shift += 8) {
                int skyPart = (sky[hour] >> shift) & 0xff;
                // White stars blended over the sky: a sky channel of 16 at alpha 120 gives 16 +
                // 239 * 120 / 255, about 128.5; the tolerance of 1.5 absorbs rounding.
                assertEquals("stars at " + hour, skyPart + (255 - skyPart) * alpha / 255.0,
                        (stars >> shift) & 0xff, 1.5);
            }

            // At hour 12 the sun is at 90 degrees, which puts it at (48, 16); the moon runs 180
            // degrees behind it.
            assertShown("sun", hour * 15 - 90, hour >= 5 && hour <= 19, hour);
            assertShown("moon", hour * 15 + 90, hour < 7 || hour > 16, hour);
            assertEquals("location at " + hour, location(hour), at(48, 60));
        }
        assertEquals(NOON_SKY, sky[12]);
        assertEquals(MIDNIGHT_SKY, sky[0]);
        assertEquals(sky[6], sky[18]);
    }

    /** Checks the body on its circle where it stands above the bar: shown, or sky there. */
    private void assertShown(String body, double degrees, boolean shown, int hour) {
        double x = 48 - Math.cos(Math.toRadians(degrees)) * 32;
        double y = 48 - Math.sin(Math.toRadians(degrees)) * 32;
        // Positions below y 64 are skipped, and lower points are sampled at y 52; at hour 5 the
        // sun falls at y 56.3 and is read at 52.
        if (y <= 64) {
            assertEquals(body + " at " + hour, shown, at(x, Math.min(y, 52)) == art(body, 16, 16));
        }
    }

    @Test
    public void cloudsFollowDayOrNightAndStayAtTwilight() {
        start(12, true, false);
        Set<Integer> day = redrawClouds();
        int cloud1 = art("cloud1", 20, 9);
        // At noon the sampled point shows cloud1, cloud3 or bare sky.
        assertEquals(Set.of(NOON_SKY, cloud1, art("cloud3", 20, 9)), day);

        // Keeps choosing fresh clouds, for up to 300 tries, until cloud1 shows.
        for (int i = 0; i < 300 && at(20, 9) != cloud1; i++) {
            redrawWithNewClouds();
        }
        setHour(18);
        // A tick without a visibility change keeps the twilight clouds as they are.
        engine.onTimeTick();
        assertEquals(cloud1, at(20, 9));

        setHour(24);
        // Hour 24 is midnight of the next day, where only cloud2 or bare sky may show.
        assertEquals(Set.of(MIDNIGHT_SKY, art("cloud2", 20, 9)), redrawClouds());
    }

    /** The colours at the clouds' place over 300 fresh choices in the same hour. */
    private Set<Integer> redrawClouds() {
        Set<Integer> seen = new HashSet<>();
        // Three hundred fresh choices make it very likely that every possible choice appears.
        for (int i = 0; i < 300; i++) {
            redrawWithNewClouds();
            seen.add(at(20, 9));
        }
        return seen;
    }

    /** A visibility change makes the next frame choose the clouds anew. */
    private void redrawWithNewClouds() {
        engine.onVisibilityChanged(true);
        engine.onTimeTick();
    }

    @Test
    public void ambientShowsOnlyTheTimeAboveCentreAndLowBitDropsAntiAliasing() {
        start(12, true, true);
        engine.onAmbientModeChanged(true);
        // With low-bit ambient the lower half stays black and the upper half holds only black and
        // white.
        assertEquals(Set.of(Color.BLACK), colours(160, 320));
        assertEquals(Set.of(Color.BLACK, Color.WHITE), colours(0, 160));

        engine.onAmbientModeChanged(false);
        assertTrue(colours(214, 320).size() > 2);

        start(12, true, false);
        engine.onAmbientModeChanged(true);
        // Without low-bit ambient, anti-aliased edges add intermediate colours.
        assertTrue(colours(0, 160).size() > 2);
    }

    @Test
    public void ticksEachSecondOnlyWhileVisibleAndInteractive() {
        start(12, true, false);
        assertEquals(1, screen.frames);
        idle(3);
        // The looper posts one frame for each second while visible and interactive.
        assertEquals(4, screen.frames);
        engine.onTimeTick();
        assertEquals(5, screen.frames);

        engine.onAmbientModeChanged(true);
        idle(3);
        // Entering ambient adds one frame, and the looper adds none.
        assertEquals(6, screen.frames);

        engine.onAmbientModeChanged(false);
        engine.onVisibilityChanged(false);
        idle(3);
        // Both calls and three seconds together add a single frame.
        assertEquals(7, screen.frames);

        engine.onVisibilityChanged(true);
        idle(0);
        assertEquals(8, screen.frames);
        engine.onDestroy();
        // After onDestroy the looper posts nothing more.
        idle(3);
        assertEquals(8, screen.frames);
    }

    @Test
    public void timeZoneReceiverFollowsVisibilityAndMovesTheHour() {
        start(12, true, false);
        engine.onVisibilityChanged(true);
        assertEquals(1, receivers());
        engine.onVisibilityChanged(false);
        // A repeated hide must not fail, and it leaves no receiver registered.
        engine.onVisibilityChanged(false);
        assertEquals(0, receivers());

        engine.onVisibilityChanged(true);
        // Tokyo is nine hours ahead of UTC, so 12:07 becomes 21:07 and the location shown becomes
        // bg4.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        // Delivers the broadcast to the engine's receiver before the next tick.
        idle(0);
        engine.onTimeTick();
        assertEquals(location(21), at(48, 60));
    }

    private long receivers() {
        // Counts only the receivers whose filter listens for time zone changes.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(Intent.ACTION_TIMEZONE_CHANGED)).count();
    }
}
