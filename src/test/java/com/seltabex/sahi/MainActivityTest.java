package com.seltabex.sahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The Config installs WritableAudioTrack for every test in the class, so the siren can play in any
 * of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.WritableAudioTrack.class)
public class MainActivityTest {
    /** Robolectric's AudioTrack takes no short[] data; the siren writes its tone that way. */
    @Implements(AudioTrack.class)
    public static class WritableAudioTrack extends ShadowAudioTrack {
        /**
         * Returning size reports the whole buffer as written at once, without storing or blocking,
         * so the caller's write sees success.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) { return size; }
    }

    /**
     * The application's shadow is used to grant permissions and to reach the camera, audio and
     * location services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this holds the default zone from before that
     * test's localTime call.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Kept so that tests can drive the lifecycle (pause, stop, start, resume, userLeaving,
     * destroy); activity stays null until launch, and status() relies on that.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void addFrontCamera() {
        FaceDetector.see();
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // noFrontCamera removes this camera by its id "1" and adds a back-facing one instead.
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(cameras()).addCamera("1", front);
    }

    @After
    public void restoreZone() { TimeZone.setDefault(zone); }

    // ---- the host's part ----

    private CameraManager cameras() { return (CameraManager) app.getSystemService(Context.CAMERA_SERVICE); }

    private void launch() {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the window's renderer would give the preview its surface
        ((TextureView) find(v -> v instanceof TextureView)).setSurfaceTexture(new SurfaceTexture(0));
        // Runs the main-thread work that launch posted, so the screen is settled before a test
        // reads it.
        idle();
    }

    private void startMonitoring() {
        // Granted before launch, so tapping Start finds the permission and asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        click("Start monitoring");
        waitFor(() -> status().equals("Monitoring..."));
    }

    /**
     * Runs only the tasks already due; the looper clock does not move.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the main looper clock forward by ms and runs each task that falls due on the way.
     */
    private void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void waitFor(BooleanSupplier condition) {
        // The loop runs at most 1000 passes with a 10 ms sleep each, about 10 s of real time;
        // idling in each pass delivers results that background threads post to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
        // The failure message carries the current status, which is the likeliest clue to what went
        // wrong.
        assertTrue("waited in vain; status: " + status(), condition.getAsBoolean());
    }

    /** The camera takes one frame while the detector sees these faces. */
    private void frame(Face... faces) {
        FaceDetector.see(faces);
        // The frame counter is read before posting, so the wait below can tell when this frame,
        // not an earlier one, has been handled.
        int before = getField(activity, "dbgFrames");
        draw();
        // The processing flag must also be clear, so that the detector's result for the frame has
        // been applied before the caller reads the status.
        waitFor(() -> (int) getField(activity, "dbgFrames") > before
                && !((AtomicBoolean) getField(activity, "processing")).get());
    }

    private void draw() {
        Surface surface = ((ImageReader) getField(activity, "imageReader")).getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    private static Face face(Float left, Float right, float yaw) {
        return new Face(new Rect(100, 100, 500, 500), 0, yaw, 0, left, right, null, null);
    }

    private static Face eyes(float open) { return face(open, open, 0); }

    /**
     * The two closed readings are 3000 ms apart on the looper clock, so the closed time measured
     * between them reaches three seconds.
     */
    private void eyesClosedThreeSeconds() {
        frame(eyes(0.05f));
        later(3000);
        frame(eyes(0.05f));
    }

    private static Face contours(FaceContour eye) {
        // Both eye probabilities are null, so only the contours can tell whether the eyes are
        // open; the same outline serves both eyes.
        return new Face(new Rect(100, 100, 500, 500), 0, 0, 0, null, null, eye, eye);
    }

    private static FaceContour eye(float w, float h, int points) {
        // The six points outline an eye w wide and h tall: corners at mid-height, two top points
        // at y 0 and two bottom points at y h. eye(20, 8, 6) has height 8 over width 20, which
        // eyeReadingRules expects to show as 80%.
        List<PointF> p = new ArrayList<>(Arrays.asList(new PointF(0, h / 2), new PointF(w / 4, 0),
                new PointF(w * 3 / 4, 0), new PointF(w, h / 2), new PointF(w * 3 / 4, h), new PointF(w / 4, h)));
        // subList keeps the first points entries, so eye(20, 8, 5) loses the last bottom point;
        // the test expects that to read as unclear eyes.
        return new FaceContour(p.subList(0, points));
    }

    // ---- reading the screen ----

    private View find(java.util.function.Predicate<View> match) {
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        // A breadth-first walk from the decor view, so a match nearer the root wins over a deeper
        // one. Hidden views are found too; tests check isShown themselves.
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (match.test(v)) return v;
            if (v instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
        }
        throw new AssertionError("not on the screen");
    }

    private TextView text(String start) {
        // A prefix match, so "Start monitoring" also finds the two-line "Start monitoring\nTap to
        // begin".
        return (TextView) find(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(start));
    }

    private void click(String label) {
        // performClick is true only when a click listener ran, so a label without a handler fails
        // here; idle then runs what the click posted.
        assertTrue(label, text(label).performClick());
        idle();
    }

    private String status() {
        // Gives "" before launch, so the waitFor message can still be built.
        return activity == null ? "" : ((TextView) getField(activity, "statusText")).getText().toString();
    }

    private int pillColour() {
        View card = (View) ((View) getField(activity, "statusText")).getParent();
        // The pill is the status text's parent; its GradientDrawable's default colour is what the
        // tests compare.
        return ((GradientDrawable) card.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Reads the track inside the activity's siren field; it is null when no track exists, as
     * imAwakeStopsTheSiren expects after the tap.
     */
    private AudioTrack siren() { return getField(getField(activity, "siren"), "track"); }

    private boolean sirenPlaying() { return siren() != null && siren().getPlayState() == AudioTrack.PLAYSTATE_PLAYING; }

    /** Moves the default time zone so that the wall clock reads this local time; returns the offset in minutes. */
    private static int localTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // Wraps the minutes to add into -720..719, keeping the offset within twelve hours.
        // Example: UTC at 20:10 (1210) and 23:00 wanted (1380): 1380 - 1210 + 720 = 890, floorMod
        // leaves 890, minus 720 gives +170 minutes.
        int offset = Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720;
        // A fixed offset with no daylight saving; the local clock reads the target hour and minute
        // from now until the UTC minute changes.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "local"));
        return offset;
    }

    private boolean nightLit() {
        // Night mode shows in two ways at once: the white glow is visible and the window
        // brightness is forced to full.
        return ((View) getField(activity, "whiteGlow")).getVisibility() == View.VISIBLE
                && activity.getWindow().getAttributes().screenBrightness == 1f;
    }

    // ---- one test a job ----

    @Test
    public void launchShowsTheMainScreen() {
        launch();
        // Each label is matched by its start and must be on screen, not merely in the layout.
        for (String shown : new String[]{"Driver Alert", "Monitoring stopped",
                "Ready. Mount the phone facing you, then tap Start",
                "If your eyes stay closed for 3 seconds", "Start monitoring\nTap to begin",
                "Night: Auto", "Language: EN", "About",
                "Automatic night mode is using a fixed window (6:00 PM - 5:15 AM)"})
            assertTrue(shown, text(shown).isShown());
        assertTrue(find(v -> v instanceof TextureView).isShown());
    }

    @Test
    public void startAsksForTheCameraThenMonitors() {
        launch();
        click("Start monitoring");
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(ask.requestedPermissions));
        // Robolectric shows no permission dialog, so the answer is delivered by calling the
        // activity's callback directly.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Without camera permission the app can't watch your eyes", status());

        click("Start monitoring");
        // The shadow is granted before the callback, so a check the activity makes against the
        // real permission state agrees with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Read without idling: the preparing status is set inside the callback, before the camera
        // opens.
        assertEquals("Preparing face detection...", status());
        waitFor(() -> status().equals("Monitoring..."));
        assertTrue(text("Stop monitoring\nActive & Protecting").isShown());
        assertTrue(text("Driver Monitoring Active").isShown());
    }

    @Test
    public void eachFrameIsReadForEyes() {
        startMonitoring();
        frame();
        assertEquals("Can't see your face - aim the phone at you", status());
        int warning = pillColour();
        // A face with neither probabilities nor contours gives the unclear-eyes status, not the
        // no-face one.
        frame(face(null, null, 0));
        assertEquals("Can't see your eyes clearly", status());
        frame(eyes(0.9f));
        assertEquals("Eyes open (90%)", status());
        int good = pillColour();
        frame(eyes(0.05f));
        // 1500 ms between two closed readings is what the status reports as 1.5 s.
        later(1500);
        frame(eyes(0.05f));
        assertEquals("Eyes closed 1.5 s", status());
        int closed = pillColour();
        // The pill colour differs between the warning, eyes-open and eyes-closed states.
        assertEquals(3, Arrays.asList(warning, good, closed).stream().distinct().count());
    }

    @Test
    public void eyesClosedThreeSecondsSoundTheSiren() {
        startMonitoring();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Turned down to 1 so the test can see the alarm stream raised to its maximum when the
        // siren starts.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        eyesClosedThreeSeconds();
        assertEquals("WAKE UP! Your eyes are closed", status());
        assertTrue(sirenPlaying());
        assertEquals(android.media.AudioAttributes.USAGE_ALARM, siren().getAudioAttributes().getUsage());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(text("I'm awake - stop the alarm").isShown());

        // One clearly open frame stops the siren and hides the awake button.
        frame(eyes(0.9f));
        assertFalse(sirenPlaying());
        assertFalse(text("I'm awake").isShown());
    }

    @Test
    public void noEyeEvidenceForTwelveSecondsSoundsTheSiren() {
        startMonitoring();
        frame();
        // Twelve seconds of looper time between two frames with no face reach the no-evidence
        // rule.
        later(12000);
        frame();
        assertEquals("Face not visible for too long - check the phone position!", status());
        assertTrue(sirenPlaying());
    }

    @Test
    public void imAwakeStopsTheSiren() {
        startMonitoring();
        eyesClosedThreeSeconds();
        assertTrue(sirenPlaying());
        click("I'm awake - stop the alarm");
        // The track field is cleared, not merely paused.
        assertNull(siren());
        assertFalse(text("I'm awake").isShown());
    }

    @Test
    public void stopClosesTheCamera() throws Exception {
        startMonitoring();
        // Taken before Stop, since Stop clears the camera fields and may clear this one as well.
        HandlerThread camThread = getField(activity, "bgThread");
        click("Stop monitoring");
        assertEquals("Monitoring stopped", status());
        assertTrue(text("Start monitoring\nTap to begin").isShown());
        for (String closed : new String[]{"camera", "session", "imageReader"}) assertNull(closed, getField(activity, closed));
        // The camera thread must finish within two seconds of Stop.
        camThread.join(2000);
        assertFalse(camThread.isAlive());
    }

    @Test
    public void nightButtonCyclesAutoDayNight() {
        // Set before launch, so the first night check already falls at night in Auto.
        localTime(23, 0);
        launch();
        later(1000); // the first night tick: 23:00 is night in Auto
        assertTrue(nightLit());
        click("Night: Auto");
        assertTrue(text("Night: Day").isShown());
        assertFalse(nightLit());
        // -1 is the window's no-override brightness, so leaving night mode hands brightness back
        // to the system.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        click("Night: Day");
        assertTrue(text("Night: Night").isShown());
        assertTrue(nightLit());
        click("Night: Night");
        assertTrue(text("Night: Auto").isShown());
    }

    @Test
    public void nightWindowComesFromTheLocation() {
        // at the equator night ends 15 min after a sunrise near 6:00, later than the fixed 5:30
        int offset = localTime(5, 45);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(0);
        // The Earth turns one degree in four minutes, so longitude offset / 4 puts solar noon near
        // noon on the shifted clock; for an offset of 575 minutes that is 143.75 degrees east.
        here.setLongitude(offset / 4.0);
        here.setTime(1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        launch();
        later(1000);
        Calendar today = Calendar.getInstance();
        // The expected window uses the same SolarCalc with the same zone, so the test checks how
        // the screen uses it, not the solar maths.
        int[] sun = SolarCalc.sunriseSunset(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH), 0, offset / 4.0, TimeZone.getDefault());
        // The window runs from 15 min before sunset to 15 min after sunrise; sunset 1085 (18:05)
        // and sunrise 360 give 1070 to 375, shown as 17:50 to 06:15. floorMod keeps a start before
        // midnight in range.
        int start = Math.floorMod(sun[1] - 15, 1440), end = sun[0] + 15;
        assertEquals(String.format("Auto night mode: %02d:%02d to %02d:%02d (from your location)",
                start / 60, start % 60, end / 60, end % 60), ((TextView) getField(activity, "nightText")).getText().toString());
        assertTrue(nightLit());
        localTime(12, 0);
        // Thirty seconds of looper time is enough for the activity's repeated night check to see
        // the new hour.
        later(30000);
        assertFalse(nightLit());
    }

    @Test
    public void languageSwitchesAndIsRemembered() {
        launch();
        click("Language: EN");
        assertTrue(text("اللغة: عربي").isShown());
        assertTrue(text("ابدأ المراقبة").isShown());
        assertEquals("جاهز. ثبّت الهاتف أمامك ثم اضغط ابدأ", status());
        assertTrue(text("الليل: تلقائي").isShown());
        assertTrue(text("حول التطبيق").isShown());
        assertTrue(text("يعمل وضع الليل التلقائي").isShown());
        // A full teardown, so the next launch is a new activity that can only get Arabic from
        // stored state.
        controller.pause().stop().destroy();

        launch();
        assertTrue(text("اللغة: عربي").isShown());
        click("اللغة: عربي");
        assertTrue(text("Language: EN").isShown());
    }

    @Test
    public void aboutOpensAReadableDialog() {
        launch();
        click("About");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        // The body is the first child of the dialog's custom view; black text keeps it readable.
        TextView body = (TextView) ((ViewGroup) shadowOf(about).getView()).getChildAt(0);
        assertTrue(body.getText().toString().startsWith("Driver Alert watches your eyes"));
        assertEquals(Color.BLACK, body.getCurrentTextColor());
        assertEquals("OK", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void longPressOnTheStatusTogglesDiagnostics() {
        startMonitoring();
        TextView statusView = getField(activity, "statusText");
        // The long press shows diagnostics that the next frame fills in, with both eye
        // probabilities to two decimals.
        assertTrue(statusView.performLongClick());
        frame(eyes(0.9f));
        TextView debug = text("faces:1");
        assertTrue(debug.isShown());
        assertTrue(debug.getText().toString().contains("L:0.90 R:0.90"));
        statusView.performLongClick();
        assertFalse(debug.isShown());
    }

    @Test
    public void homeWhileMonitoringEntersPictureInPicture() {
        startMonitoring();
        // userLeaving stands for the Home press and must put the activity into picture-in-picture
        // while monitoring runs.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // Robolectric does not call this on its own, so the test delivers the mode change, then
        // pauses and stops as the system would.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        controller.pause().stop();
        assertFalse(text("Stop monitoring").isShown());
        // -1 is MATCH_PARENT: in the small window the preview fills it, and frames are still read
        // after stop.
        assertEquals(-1, ((View) getField(activity, "previewFrame")).getLayoutParams().width);
        frame(eyes(0.9f));
        assertEquals("Eyes open (90%)", status());

        shadowOf(cameras()).triggerDisconnect(); // the camera is lost while small
        waitFor(() -> status().equals("Camera disconnected"));
        assertTrue(((TextView) getField(activity, "startStopBtn")).getText().toString().startsWith("Start monitoring"));
        // Robolectric's shadow keeps its picture-in-picture flag until it is reset, so it is
        // cleared by reflection before the mode change back.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        controller.start().resume();
        // Delayed work posted on resume gets 500 ms to run; monitoring must then restart without a
        // tap, and the preview leaves full width.
        later(500);
        waitFor(() -> status().equals("Monitoring..."));
        assertTrue(text("Stop monitoring").isShown());
        assertNotEquals(-1, ((View) getField(activity, "previewFrame")).getLayoutParams().width);
    }

    @Test
    public void leavingTheAppStopsMonitoring() {
        startMonitoring();
        // With the clock advanced, pausing while not in picture-in-picture stops monitoring and
        // shows the toast.
        later(5000); // a while on the road: Robolectric's clock starts near 0, a phone's does not
        controller.pause();
        idle();
        assertEquals("Monitoring stopped because the app was closed - reopen it before driving",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Monitoring stopped", status());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void eyeReadingRules() {
        startMonitoring();
        // 0.14 reads closed and 0.16 open, so the cut between closed and open lies between them.
        frame(eyes(0.14f));
        assertEquals("Eyes closed 0.0 s", status());
        frame(eyes(0.16f));
        assertEquals("Eyes open (16%)", status());
        // one eye closed and the other not clearly open reads closed
        frame(face(0.05f, 0.6f, 0));
        assertEquals("Eyes closed 0.0 s", status());
        // the other clearly open: the average, or the more open eye with the head turned
        frame(face(0.05f, 0.9f, 10));
        // The average (0.05 + 0.9) / 2 = 0.475 shows as 48% with yaw 10; at yaw -30 the more open
        // eye, 0.9, is used.
        assertEquals("Eyes open (48%)", status());
        frame(face(0.05f, 0.9f, -30));
        assertEquals("Eyes open (90%)", status());
        // no probabilities: the eye contours' height to width
        frame(contours(eye(20, 8, 6)));
        assertEquals("Eyes open (80%)", status());
        // Height 1 over width 20 reads closed, and five points are too few to read at all.
        frame(contours(eye(20, 1, 6)));
        assertEquals("Eyes closed 0.0 s", status());
        frame(contours(eye(20, 8, 5)));
        assertEquals("Can't see your eyes clearly", status());
    }

    @Test
    public void blinksDoNotAddUpAndOnlyClearlyOpenEyesStopTheSiren() {
        startMonitoring();
        frame(eyes(0.05f));
        later(2000);
        frame(eyes(0.9f));
        // The open frame between ends the first closure, so the next two seconds start again from
        // zero instead of adding up to four.
        frame(eyes(0.05f));
        later(2000);
        frame(eyes(0.05f));
        assertEquals("Eyes closed 2.0 s", status());
        later(1000);
        // One more second brings this closure to three and starts the siren.
        frame(eyes(0.05f));
        assertTrue(sirenPlaying());
        // 0.4 reads as open but does not stop the siren; 0.6 does.
        frame(eyes(0.4f));
        assertEquals("Eyes open (40%)", status());
        assertTrue(sirenPlaying());
        frame(eyes(0.6f));
        assertFalse(sirenPlaying());
    }

    @Test
    public void anEyeReadingRestartsTheTwelveSeconds() {
        startMonitoring();
        frame();
        later(11000);
        frame(eyes(0.9f));
        later(2000);
        // Thirteen seconds have passed since the first faceless frame, but only two since the eye
        // reading, so there is no siren.
        frame();
        assertEquals("Can't see your face - aim the phone at you", status());
        assertFalse(sirenPlaying());
    }

    @Test
    public void noFrontCamera() {
        // Replaces the front camera with a back-facing one under id "0", so no front camera is
        // left.
        shadowOf(cameras()).removeCamera("1");
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras()).addCamera("0", back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        click("Start monitoring");
        waitFor(() -> status().equals("No front camera found on this device"));
        assertTrue(text("Start monitoring").isShown());
    }

    @Test
    public void detectorFailureIsShown() {
        startMonitoring();
        FaceDetector.failWith(new IllegalStateException("no model"));
        // draw, not frame, posts the image, since frame's wait on the frame counter may not be
        // met; the test waits only for the error status, which carries the exception's class and
        // message.
        draw();
        waitFor(() -> status().equals("Couldn't load face detection - restart the app; if it repeats, tell us"
                + "\n(IllegalStateException: no model)"));
    }

    @Test
    public void fixedNightWindowSpansMidnight() {
        localTime(23, 0);
        launch();
        later(1000);
        // 23:00 and 03:00 are both lit and 12:00 is not, so the fixed window runs across midnight.
        assertTrue(nightLit());
        localTime(3, 0);
        later(30000);
        assertTrue(nightLit());
        localTime(12, 0);
        later(30000);
        assertFalse(nightLit());
    }
}
