/*
 * Watches a driver's eyes through the front camera and sounds a looping alarm when they stay
 * closed or cannot be seen for too long. The Start button calls startMonitoring, which checks
 * permissions and builds the face detector once on a worker thread. It then calls openCamera,
 * which feeds each camera frame to the ML Kit face detector on a background handler. handleFaces
 * turns each result into an openness value, runs the closed and unverified timers, and calls
 * startAlarm or stopAlarm, which drive Siren. A 30-second timer toggles a white-screen night mode
 * from the last known location, and lifecycle hooks keep monitoring in picture-in-picture but stop
 * it when the app is left.
 */
package com.seltabex.sahi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All views and the activity's fields are owned by the main thread. Camera, session and
 * image-reader callbacks run on the bg handler, and they reach views only by posting to ui. The
 * monitoring, alarm and timer fields are read and written from both sides without locks.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera answer from the
     * location answer, so the two values must differ.
     */
    private static final int REQ_CAMERA = 41;
    private static final int REQ_LOCATION = 42;
    /**
     * Continuous closed time before the alarm, measured by wall clock between frames. If the first
     * closed frame arrives at t=0, the alarm fires on the first closed frame at or after t=3000
     * ms, however many frames fall in between.
     */
    private static final long CLOSED_ALARM_MS = 3000;
    // how long eye evidence may stay missing before the alarm sounds (safety net)
    private static final long UNVERIFIED_ALARM_MS = 12000;
    // below this openness (0-1) eyes are "closed"; above OPEN_TH a running alarm stops
    private static final double CLOSED_TH = 0.15, OPEN_TH = 0.5;
    // head turned beyond this -> don't trust the averaged eye probability (the far eye is
    // self-occluded and swings near zero, faking a closure)
    private static final float SIDE_YAW = 25f;

    /**
     * Values stored in the lang field and saved under the "lang" preference; s() treats any value
     * other than L_AR as English.
     */
    private static final int L_EN = 0, L_AR = 1;
    /**
     * English UI strings read through s(i) by index. AR must keep the same count (37) and order.
     * tintStatus and SubBtn compare status and button text against these entries, so editing an
     * entry can change the pill colour or the button subtitle.
     */
    private static final String[] EN = {
            "Ready. Mount the phone facing you, then tap Start",
            "Keep your face visible here",
            "If your eyes stay closed for 3 seconds, a loud alarm will wake you.",
            "Start monitoring", "Stop monitoring", "I'm awake - stop the alarm",
            "Night mode: ", "Auto", "Day", "Night", "Language: English", "About", "OK",
            "Without camera permission the app can't watch your eyes",
            "No location access - automatic night mode uses a fixed window (6:00 PM - 5:15 AM)",
            "Automatic night mode is using a fixed window (6:00 PM - 5:15 AM)",
            "No front camera found on this device",
            "Monitoring...",
            "Camera failed to start",
            "Camera setup failed",
            "Camera disconnected",
            "Camera error",
            "Can't open the camera",
            "Monitoring stopped",
            "Can't see your face - aim the phone at you",
            "Can't see your eyes clearly",
            "WAKE UP! Your eyes are closed",
            "Eyes closed %.1f s",
            "Eyes open (",
            "Preparing face detection...",
            "Couldn't load face detection - restart the app; if it repeats, tell us",
            "Monitoring stopped because the app was closed - reopen it before driving",
            "Auto night mode: ", " to ",
            " (from your location)",
            "Driver Alert watches your eyes through the front camera. If they stay closed for 3 seconds, a loud alarm sounds to wake you. In night mode the screen lights your face so the camera can see in the dark; it turns on automatically 15 minutes before sunset until 15 minutes after sunrise.\n\n" +
            "Important:\n" +
            "• Sunglasses reduce accuracy a lot - don't rely on the app while wearing them.\n" +
            "• All processing happens on your phone. No image is recorded or sent anywhere.\n" +
            "• The camera runs the whole time: heat and battery drain - keep the phone on a charger, mounted in front of you.\n" +
            "• The app must stay open on screen while monitoring.\n" +
            "• This is an aid, not protection: if you feel drowsy, stop somewhere safe and rest.\n\n" +
            "By Dr. Karim Nassar\nDriver Alert v0.1.15 - early test version",
            "Face not visible for too long - check the phone position!"
    };
    /**
     * Arabic counterpart of EN; each index must hold the same message as in EN, because all
     * callers use only the index.
     */
    private static final String[] AR = {
            "جاهز. ثبّت الهاتف أمامك ثم اضغط ابدأ",
            "أبقِ وجهك ظاهرًا هنا",
            "إذا بقيت عيناك مغلقتين ٣ ثوانٍ، سيُطلق إنذار عالٍ لإيقاظك.",
            "ابدأ المراقبة",
            "إيقاف المراقبة",
            "أنا مستيقظ — أوقف الإنذار",
            "وضع الليل: ", "تلقائي", "نهاري", "ليلي",
            "اللغة: العربية",
            "حول التطبيق", "حسنًا",
            "بدون إذن الكاميرا لا يستطيع التطبيق مراقبة عينيك",
            "بدون تحديد الموقع يعمل وضع الليل التلقائي بتوقيت تقريبي ثابت (٦ مساءً – ٥:١٥ صباحًا)",
            "يعمل وضع الليل التلقائي بتوقيت تقريبي ثابت (٦ مساءً – ٥:١٥ صباحًا)",
            "لا توجد كاميرا أمامية في هذا الجهاز",
            "المراقبة قيد التشغيل…",
            "تعذّر تشغيل الكاميرا",
            "تعذّر إعداد الكاميرا",
            "انقطع اتصال الكاميرا",
            "خطأ في الكاميرا",
            "تعذّر فتح الكاميرا",
            "توقفت المراقبة",
            "لا يظهر وجهك — وجّه الهاتف نحوك",
            "لا أستطيع رؤية عينيك بوضوح",
            "استيقظ! عيناك مغلقتان",
            "العينان مغلقتان %.1f ث",
            "العينان مفتوحتان (",
            "جارٍ تجهيز نموذج التعرّف على الوجه…",
            "تعذّر تحميل نموذج التعرّف على الوجه — أغلق التطبيق وافتحه من جديد، وإن تكرر الأمر فأبلغنا",
            "توقفت المراقبة لأن التطبيق أُغلق — افتحه من جديد قبل القيادة",
            "وضع الليل التلقائي: من ",
            " إلى ",
            " (بحسب موقعك)",
            "يراقب Driver Alert عينيك عبر الكاميرا الأمامية، وإذا بقيتا مغلقتين ٣ ثوانٍ يُطلق إنذارًا عاليًا لإيقاظك. في وضع الليل تضيء الشاشة وجهك لتتمكن الكاميرا من الرؤية في الظلام، ويعمل تلقائيًا قبل الغروب بربع ساعة حتى بعد الشروق بربع ساعة.\n\n" +
            "تنبيهات مهمة:\n" +
            "• النظارات الشمسية تقلل الدقة كثيرًا — لا تعتمد على التطبيق وأنت ترتديها.\n" +
            "• تتم المعالجة كلها على الهاتف نفسه، ولا تُسج\u064e\u0651ل أي صورة ولا تُرسَل إلى أي جهة.\n" +
            "• تعمل الكاميرا طوال المراقبة: حرارة واستهلاك للبطارية — ضع الهاتف على الشاحن ومثبّتًا أمامك.\n" +
            "• يجب أن يبقى التطبيق مفتوحًا على الشاشة أثناء المراقبة.\n" +
            "• هذا التطبيق أداة مساعدة وليس حماية: إذا شعرت بالنعاس فتوقف فورًا في مكان آمن واسترح.\n\n" +
            "By Dr. Karim Nassar\nDriver Alert v0.1.15 — نسخة تجريبية أولى",
            "لم يظهر الوجه منذ فترة طويلة — تأكد من وضع الهاتف!"
    };

    private int lang = L_EN;
    /**
     * Returns the entry for the current language; an index past the end of either table throws
     * ArrayIndexOutOfBoundsException.
     */
    private String s(int i) { return lang == L_AR ? AR[i] : EN[i]; }

    private SharedPreferences prefs;
    private TextureView textureView;
    private FrameLayout previewFrame;
    private GuideView guideView;
    private TextView statusText, hintText, nightText;
    private Button startStopBtn, dismissBtn, nightBtn, langBtn, aboutBtn;
    private View whiteGlow;
    /**
     * Container references are kept so applyPipLayout can hide or restore whole sections and
     * applyNightMode can make mainBox transparent.
     */
    private LinearLayout mainBox, statusCard, controlsBox, overlayBtns, headerBox;
    private View headerDot;
    private TextView headerSub;

    /**
     * Built once, lazily, by startMonitoring's init thread and reused for every later start;
     * closed only in onDestroy.
     */
    private FaceDetector detector;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    /**
     * Besides owning the camera callbacks, a non-null bgThread tells openCamera that an open is
     * already under way; stopMonitoring clears it.
     */
    private HandlerThread bgThread;
    private Surface preview;
    private Handler bg;
    /**
     * Main-thread handler created in onCreate; every view update that starts on the camera or
     * detector side is posted through it.
     */
    private Handler ui;

    /**
     * Turns true only in onConfigured, once the repeating request is running, and turns false in
     * stopMonitoring; lifecycle hooks and the frame path both read it.
     */
    private boolean monitoring = false;
    /**
     * A start request that has not yet reached a running camera. The surface-ready callback uses
     * it to call openCamera, and a failure or stop clears it so nothing reopens by itself.
     */
    private boolean wantStart = false;
    private boolean alarmOn = false;
    /**
     * Wall-clock time of the first frame in the current run of closed readings; -1 means the last
     * reading was not closed.
     */
    private long closedSince = -1;

    private Vibrator vibrator;
    private Siren siren;

    // night mode: 0 = auto (sun window), 1 = force day, 2 = force night
    private int nightOverride = 0;
    /**
     * The night state last applied to the window, so applyNightMode can skip the work when nothing
     * changes.
     */
    private boolean nightActive = false;
    // sunrise/sunset in minutes from midnight; the defaults are the fallback when location is unavailable
    private int sunriseMin = 315, sunsetMin = 1080;   // 5:15 AM + 18:00

    // analysis state
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private int rotationDegrees = 270; // computed per-device on open, see openCamera()


    /**
     * -2 is a sentinel because -1 (BRIGHTNESS_OVERRIDE_NONE) is a real value that can be captured
     * from the window.
     */
    private float originalBrightness = -2f; // -2 = not captured yet

    /**
     * Set just before entering PiP so the onPause it causes does not stop the camera;
     * onPictureInPictureModeChanged clears it, as does a failed PiP request.
     */
    private boolean pipRequested = false;
    private boolean pipWasMonitoring = false; // monitoring was running when PiP was entered: re-acquire after returning
    private long lastPipExit = 0; // when PiP exited, so a following onPause is attributed to it

    // onscreen diagnostics (long-press the status to toggle): live detector output for calibration
    private TextView debugText;
    private boolean debugOn = false;

    /**
     * Defaults used by applyCrop until openCamera stores the chosen preview size.
     */
    private int bufW = 1280, bufH = 720; // preview buffer size, used for the center crop
    private boolean pipMode = false;
    /**
     * Filled by the window-insets listener and added to mainBox padding only outside PiP.
     */
    private int insetT = 0, insetB = 0; // system bar insets (edge-to-edge)

    /**
     * Reschedules itself after the try block, so an exception in grabLocation or applyNightMode
     * does not end the 30-second loop; onDestroy removes it.
     */
    private final Runnable nightTick = new Runnable() {
        public void run() {
            try {
                // keep trying to get a location once the permission is there
                if (Double.isNaN(lat) && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) grabLocation();
                applyNightMode();
            } catch (Throwable ignored) {}
            ui.postDelayed(this, 30 * 1000);
        }
    };

    // start of the current stretch without eye evidence (-1 = none)
    private long unverifiedSince = -1;
    /**
     * Used modulo 27 by rotationForFrame; reset to 0 on any frame with a face.
     */
    private int noFaceFrames = 0;         // consecutive frames without a detected face (for the rotation hunt)
    /**
     * lastGoodRot is -1 until rotationForFrame first seeds it from rotationDegrees, and usedRot
     * holds the rotation of the frame that was last sent to the detector.
     */
    private int dbgFrames = 0, lastGoodRot = -1, usedRot = 270;
    /**
     * Time the current frame was handed to the detector; handleFaces subtracts it to show the
     * detection latency in the debug line.
     */
    private long frameStart = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new Handler();
        prefs = getSharedPreferences("sahi", MODE_PRIVATE);
        lang = prefs.getInt("lang", L_EN); // remember the driver's choice between launches
        buildUi();
        applyLanguage();
        siren = new Siren();

        // periodic night-mode check
        ui.postDelayed(nightTick, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Camera, session and reader are closed first, then the detector; removing nightTick ends
        // the periodic night checks, but the status update posted by stopMonitoring is still
        // queued.
        stopMonitoring();
        if (detector != null) detector.close();
        ui.removeCallbacks(nightTick);
    }


    @Override
    protected void onUserLeaveHint() { // Home pressed while monitoring -> PiP (small always-on)
        super.onUserLeaveHint();
        // Only a camera that is already delivering frames is moved to PiP. During setup, or when
        // idle, leaving the app takes the normal onPause and onStop path.
        if (!monitoring) return;
        try {
            pipRequested = true; // our PiP is about to pause the activity; onPause must not stop monitoring
            // A 3:4 portrait window, matching the preview frame that applyPipLayout stretches to
            // fill PiP.
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(3, 4)).build());
        } catch (Throwable t) { pipRequested = false; } // devices without PiP: plain background means monitoring stops as usual
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip,
            android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        pipRequested = false;
        // remember the moment PiP exits so a quick following onPause is attributed to the
        // PiP transition instead of being treated as "app left"
        if (inPip) pipWasMonitoring = monitoring || wantStart;
        else lastPipExit = System.currentTimeMillis();
        applyPipLayout(inPip); // hide/show UI pieces AND set the preview frame size for this mode
    }

    /**
     * True for four seconds after the last PiP exit. lastPipExit starts at 0, so it stays false
     * until PiP has been left once.
     */
    private boolean recentPipExit() { return System.currentTimeMillis() - lastPipExit < 4000; }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // While in PiP the reduced layout set by onPictureInPictureModeChanged stays as it is.
            if (isInPictureInPictureMode()) return;
            // coming back from PiP: pick the layout for fullscreen
            applyPipLayout(false);
            // Reapplies the white glow and transparent background to match nightActive, since
            // applyPipLayout does not touch them.
            if (nightActive) { whiteGlow.setVisibility(View.VISIBLE); mainBox.setBackgroundColor(Color.TRANSPARENT); }
            // monitoring was running when PiP was entered -> re-acquire the camera shortly after
            // the resume, but only if this resume really followed an exit from PiP
            if (pipWasMonitoring) {
                // After 500 ms the flags are checked again, because the driver may have re-entered
                // PiP or the exit may be older than four seconds by then.
                ui.postDelayed(() -> { try {
                    if (!pipWasMonitoring || !recentPipExit() || isInPictureInPictureMode()) return;
                    pipWasMonitoring = false;
                    // still running: just re-crop; otherwise restart
                    if (!monitoring) startMonitoring();
                    else if (textureView != null) textureView.post(this::applyCrop);
                } catch (Throwable err) { Log.e("sahi", "pipRestore", err); }
                }, 500);
                return;
            }
        } catch (Throwable t) { Log.e("sahi", "onResume", t); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is stopped while PiP is pending or active. pipRequested covers the pause that
        // arrives before isInPictureInPictureMode reports true.
        if (!monitoring || pipRequested || isInPictureInPictureMode()) return; // PiP = keep monitoring
        // Read before stopMonitoring so the toast decision reflects the PiP exit time, not the
        // work of stopping.
        boolean afterPipExit = recentPipExit();
        stopMonitoring();
        // tell the driver why the camera stopped, but not during a PiP exit transition
        if (!afterPipExit) Toast.makeText(this, s(31), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause usually stops monitoring first; this catches cases where the camera was still
        // running when the activity became invisible outside PiP.
        if (monitoring && !isInPictureInPictureMode()) stopMonitoring(); // left the app from full screen -> monitoring off. PiP: keep running.
    }

    // ---------- center crop of the preview (fixed ratio, no distortion) ----------
    private void applyCrop() {
        if (textureView == null) return;
        int vw = textureView.getWidth(), vh = textureView.getHeight();
        // A view that has not been laid out yet has zero size; it is cropped later from the
        // surface callbacks or a post.
        if (vw <= 0 || vh <= 0) return;
        float bufAR = (float) Math.min(bufW, bufH) / Math.max(bufW, bufH); // portrait narrow ratio
        float viewAR = (float) vw / vh;
        Matrix m = new Matrix();
        float sx, sy;
        if (bufAR > viewAR) { sx = bufAR / viewAR; sy = 1f; } // view narrower than buffer -> widen and cut the sides
        else { sx = 1f; sy = viewAR / bufAR; }
        m.setScale(sx, sy, vw / 2f, vh / 2f);
        textureView.setTransform(m);
    }

    // ---------- middle stage (box) in two modes: full screen <-> PiP ----------
    private void applyPipLayout(boolean pip) {
        pipMode = pip;
        // Everything except the preview frame and the status pill is hidden in PiP.
        int vis = pip ? View.GONE : View.VISIBLE;
        if (controlsBox != null) controlsBox.setVisibility(vis);
        if (overlayBtns != null) overlayBtns.setVisibility(vis);
        if (hintText != null) hintText.setVisibility(vis);
        if (headerBox != null) headerBox.setVisibility(vis);
        if (guideView != null) guideView.setVisibility(vis);
        // The debug line also needs debugOn, so leaving PiP keeps it hidden unless the long-press
        // toggle had turned it on.
        if (debugText != null) debugText.setVisibility(pip || !debugOn ? View.GONE : View.VISIBLE);
        applyMainPadding();
        if (previewFrame != null) {
            ViewGroup.LayoutParams lp = previewFrame.getLayoutParams();
            // in PiP the frame fills the whole window
            if (pip) { lp.width = -1; lp.height = -1; }
            else { int sz[] = previewSizePx(); lp.width = sz[0]; lp.height = sz[1]; }
            previewFrame.setLayoutParams(lp);
        }
        if (statusText != null) statusText.setTextSize(pip ? 12 : 18);
        if (textureView != null) textureView.post(this::applyCrop); // after the size changes the preview ratio changes too -> re-crop
    }

    // main preview dimensions in px: screen ratio, fitted into the space left by the header and
    // buttons, then reduced to 90%
    private int[] previewSizePx() {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int swPx = dm.widthPixels, shPx = dm.heightPixels;
        int maxW = swPx - dp(28);
        // reserved space: header + buttons + nav + page indicator
        int maxH = shPx - dp(390);
        int w = Math.round(maxH * (float) swPx / shPx), h = maxH;
        // On a wide screen the height-fitted width can exceed maxW; the width is then capped and
        // the height derived again from the screen ratio.
        if (w > maxW) { w = maxW; h = Math.round(w * (float) shPx / swPx); }
        w = Math.round(w * 0.90f);
        h = Math.round(h * 0.90f);
        return new int[]{w, h};
    }

    // ---------- card style helpers ----------
    private GradientDrawable card(int fill, int border, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        if (border != 0) g.setStroke(dp(1), border);
        return g;
    }

    /**
     * Called from SubBtn.setText, so the header dot and subtitle follow the start/stop label and
     * not the monitoring flag itself.
     */
    private void updateHeader(boolean on) {
        if (headerSub == null) return;
        headerSub.setText(lang == L_AR ? (on ? "مراقبة السائق نشطة" : "المراقبة متوقفة") : (on ? "Driver Monitoring Active" : "Monitoring stopped"));
        if (headerDot != null) headerDot.setBackground(card(on ? Color.rgb(46, 213, 138) : Color.rgb(122, 139, 160), 0, 6));
    }

    // floating pill over the preview: changes color by state (neutral / alarm / warning / good)
    private void tintStatus(String t) {
        if (statusCard == null || t == null) return;
        // %-containing template matching: strip the "%.1f" part so the prefix matches real output
        String tmpl = s(27), tmplPfx = tmpl.contains("%") ? tmpl.substring(0, tmpl.indexOf('%')) : tmpl;
        int fill, border;
        if (t.startsWith(s(28))) {                        // "eyes open ..."
            fill = Color.argb(225, 14, 58, 43); border = Color.argb(200, 46, 213, 138);
        } else if (t.equals(s(26)) || t.equals(s(36)) || t.startsWith(tmplPfx)) { // alarm + closure timers
            fill = Color.argb(235, 122, 29, 36); border = Color.argb(230, 255, 107, 107);
        } else if (t.equals(s(0)) || t.equals(s(23)) || t.equals(s(17)) || t.equals(s(29))) { // ready / stopped / monitoring + model loading
            fill = Color.argb(215, 20, 32, 46); border = Color.argb(120, 122, 139, 160);
        } else {                                          // no-face / eyes unclear / errors
            fill = Color.argb(225, 74, 52, 20); border = Color.argb(220, 242, 168, 46);
        }
        statusCard.setBackground(card(fill, border, 16));
    }

    /**
     * nightOverride indexes the three-element array, so it must stay in 0 to 2, which the night
     * button's modulo keeps true.
     */
    private String nightLabel() {
        return (lang == L_AR ? "الليل: " : "Night: ") + (new String[]{s(7), s(8), s(9)}[nightOverride]);
    }

    private String langLabel() {
        return lang == L_AR ? "اللغة: عربي" : "Language: EN";
    }

    private String aboutLabel() {
        return lang == L_AR ? "حول التطبيق" : "About";
    }

    // reserve the system-bars space (top and bottom), plus breathing room
    private void applyMainPadding() {
        if (mainBox == null) return;
        if (pipMode) { mainBox.setPadding(0, 0, 0, 0); return; }
        mainBox.setPadding(dp(14), dp(10) + insetT, dp(14), dp(16) + insetB);
    }

    /**
     * Builds the whole view tree in code. The root FrameLayout stacks whiteGlow beneath mainBox,
     * which is why night mode only needs to make mainBox's background transparent for the white
     * wash to show.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);

        LinearLayout box = new LinearLayout(this);
        mainBox = box;
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.rgb(14, 22, 33));
        box.setPadding(dp(14), dp(10), dp(14), dp(10));

        // ---- header (only in the non-PiP layout): shield badge + name + state line ----
        LinearLayout header = new LinearLayout(this);
        headerBox = header;
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(10), dp(14), dp(10));
        header.setBackground(card(Color.rgb(20, 30, 45), Color.rgb(36, 52, 74), 16));
        ImageView badge = new ImageView(this);
        badge.setImageDrawable(new Icon(Icon.SHIELD, Color.rgb(169, 196, 238), 34));
        header.addView(badge, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(12), 0, 0, 0);
        TextView appName = new TextView(this);
        appName.setText("Driver Alert");
        appName.setTextColor(Color.WHITE);
        appName.setTextSize(18);
        appName.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        titles.addView(appName);
        LinearLayout subRow = new LinearLayout(this);
        subRow.setOrientation(LinearLayout.HORIZONTAL);
        subRow.setGravity(Gravity.CENTER_VERTICAL);
        headerDot = new View(this);
        subRow.addView(headerDot, new LinearLayout.LayoutParams(dp(8), dp(8)));
        headerSub = new TextView(this);
        headerSub.setTextSize(12);
        headerSub.setTextColor(Color.rgb(169, 183, 201));
        headerSub.setPadding(dp(6), 0, 0, 0);
        subRow.addView(headerSub);
        titles.addView(subRow);
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.setMargins(0, 0, 0, dp(10));
        box.addView(header, hlp);
        // Sets the initial idle header; later updates come through SubBtn.setText.
        updateHeader(false);

        // ---- middle stage: holder centers the preview frame. In PiP the frame fills everything. ----
        FrameLayout holder = new FrameLayout(this);
        // Initial fullscreen size; applyPipLayout recomputes it whenever PiP is entered or left.
        int[] sz = previewSizePx();
        // preview frame with rounded 24dp corners; the status pill and guide stay inside it
        previewFrame = new FrameLayout(this);
        textureView = new TextureView(this);
        previewFrame.addView(textureView, new FrameLayout.LayoutParams(-1, -1));
        previewFrame.setBackground(rounded(Color.rgb(5, 9, 16), 24));
        // Clipping to the outline rounds the live camera image as well as the background, and the
        // provider reads the current size, so resizes keep the 24 dp corners.
        previewFrame.setClipToOutline(true);
        previewFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(24)); }
        });

        // alignment guide: vertical/horizontal lines + corner brackets around the face area
        guideView = new GuideView();
        previewFrame.addView(guideView, new FrameLayout.LayoutParams(-1, -1));

        // status overlay: small floating pill at the top of the preview
        LinearLayout statusCol = new LinearLayout(this);
        statusCol.setOrientation(LinearLayout.VERTICAL);
        statusCol.setPadding(dp(10), dp(10), dp(10), 0);
        statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setPadding(dp(14), dp(10), dp(14), dp(10));
        statusText = new TextView(this);
        statusText.setTextSize(17);
        statusText.setTextColor(Color.WHITE);
        statusText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        statusText.setText(s(0));
        statusText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        // re-tint the status pill whenever the status text changes
        statusText.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void afterTextChanged(android.text.Editable e) {
                try { tintStatus(e.toString()); } catch (Throwable ignored) {}
            }
            @Override public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            @Override public void onTextChanged(CharSequence a, int b, int c, int d) {}
        });
        statusCard.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
        hintText = new TextView(this);
        hintText.setTextSize(12);
        hintText.setTextColor(Color.argb(215, 255, 255, 255));
        hintText.setPadding(0, dp(4), 0, 0);
        hintText.setText(s(2));
        hintText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        statusCard.addView(hintText, new LinearLayout.LayoutParams(-1, -2));
        // The first setText ran before the listener was attached, so the starting colour has to be
        // applied by hand.
        tintStatus(s(0)); // initial pill state
        statusCol.addView(statusCard, new LinearLayout.LayoutParams(-1, -2));

        // diagnostics line under the pill (hidden by default)
        debugText = new TextView(this);
        debugText.setTextSize(10);
        debugText.setTypeface(Typeface.MONOSPACE);
        debugText.setTextColor(Color.rgb(154, 240, 196));
        debugText.setBackground(rounded(Color.argb(150, 0, 0, 0), 8));
        debugText.setPadding(dp(8), dp(4), dp(8), dp(4));
        debugText.setText("debug: waiting...");
        debugText.setVisibility(View.GONE);
        // The long press flips the flag and the view together; applyPipLayout later reads debugOn
        // to restore the same visibility after PiP.
        statusText.setOnLongClickListener(v -> {
            debugOn = !debugOn;
            debugText.setVisibility(debugOn ? View.VISIBLE : View.GONE);
            return true;
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
        dlp.setMargins(0, dp(6), 0, 0);
        statusCol.addView(debugText, dlp);
        previewFrame.addView(statusCol, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // The holder centres the frame at its computed pixel size instead of stretching it.
        holder.addView(previewFrame, new FrameLayout.LayoutParams(sz[0], sz[1], Gravity.CENTER));
        // Zero height with weight 1 gives the holder all the vertical space the header, buttons
        // and nav row leave free.
        box.addView(holder, new LinearLayout.LayoutParams(-1, 0, 1));

        // ---- button area below the preview: monitoring toggle + alarm dismiss ----
        overlayBtns = new LinearLayout(this);
        overlayBtns.setOrientation(LinearLayout.VERTICAL);
        overlayBtns.setPadding(dp(12), dp(4), dp(12), dp(12));
        overlayBtns.setBackground(card(Color.rgb(20, 30, 45), Color.rgb(36, 52, 74), 18));
        // main CTA uses a subclass that adds a small subtitle line under the label
        startStopBtn = new SubBtn();
        startStopBtn.setAllCaps(false);
        startStopBtn.setTextSize(17);
        startStopBtn.setTextColor(Color.WHITE);
        startStopBtn.setStateListAnimator(null);
        startStopBtn.setMinHeight(dp(72));
        startStopBtn.setMinimumHeight(dp(72));
        startStopBtn.setIncludeFontPadding(false);
        startStopBtn.setBackground(card(Color.rgb(25, 178, 107), 0, 16));
        startStopBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(new Icon(Icon.POWER, Color.WHITE, 26), null, null, null);
        startStopBtn.setCompoundDrawablePadding(dp(12));
        startStopBtn.setPadding(dp(20), dp(10), dp(36), dp(10)); // end padding offsets the drawable on the left so text stays centered
        startStopBtn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.setMargins(0, dp(8), 0, 0);
        startStopBtn.setLayoutParams(blp);
        // Goes through SubBtn.setText, which adds the subtitle line and updates the header.
        startStopBtn.setText(s(3));
        // The label toggles on the monitoring flag, which turns true only once frames flow. A tap
        // during camera setup starts again instead of stopping, and openCamera ignores it.
        startStopBtn.setOnClickListener(v -> { if (monitoring) stopMonitoring(); else startMonitoring(); });
        overlayBtns.addView(startStopBtn);

        // Hidden until startAlarm shows it; stopAlarm and stopMonitoring hide it again.
        dismissBtn = makeBtn(s(5), Color.rgb(229, 72, 77));
        dismissBtn.setVisibility(View.GONE);
        // The timers restart too, so the next closed or unseen frame can't sound it again at once.
        dismissBtn.setOnClickListener(v -> { closedSince = -1; unverifiedSince = -1; stopAlarm(); });
        overlayBtns.addView(dismissBtn);

        LinearLayout.LayoutParams bblp = new LinearLayout.LayoutParams(-1, -2);
        bblp.setMargins(0, dp(10), 0, 0);
        box.addView(overlayBtns, bblp);

        // ---- bottom nav row (night / language / about) + night window text ----
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(0, dp(10), 0, dp(4));
        controlsBox = controls;

        LinearLayout navRow = new LinearLayout(this);
        navRow.setOrientation(LinearLayout.HORIZONTAL);
        // Colour 0 gives a transparent fill here, and the loop below replaces the background with
        // a card anyway.
        nightBtn = makeBtn("", 0);
        nightBtn.setOnClickListener(v -> {
            // Cycles auto → day → night → auto and applies the change at once instead of waiting
            // for the next 30-second tick.
            nightOverride = (nightOverride + 1) % 3;
            nightBtn.setText(nightLabel());
            applyNightMode();
        });
        langBtn = makeBtn("", 0);
        langBtn.setOnClickListener(v -> {
            // The choice is saved with apply() so it survives restarts, then every visible text is
            // reapplied in the new language.
            lang = lang == L_EN ? L_AR : L_EN;
            prefs.edit().putInt("lang", lang).apply();
            applyLanguage();
        });
        aboutBtn = makeBtn("", 0);
        aboutBtn.setOnClickListener(v -> showAbout());
        nightBtn.setText(nightLabel());
        langBtn.setText(langLabel());
        aboutBtn.setText(aboutLabel());
        Button[] nav = new Button[]{nightBtn, langBtn, aboutBtn};
        // Parallel to nav: the icon at index i belongs to the button at index i.
        int[] navIcons = new int[]{Icon.MOON, Icon.GLOBE, Icon.INFO};
        for (int i = 0; i < nav.length; i++) {
            Button b = nav[i];
            b.setTextSize(12);
            b.setSingleLine(true);
            b.setMaxLines(1);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setGravity(Gravity.CENTER);
            b.setMinHeight(dp(44));
            b.setMinimumHeight(dp(44));
            b.setHeight(dp(44));
            b.setBackground(card(Color.rgb(20, 32, 52), Color.rgb(46, 74, 115), 23));
            b.setTextColor(Color.rgb(214, 226, 245));
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(new Icon(navIcons[i], Color.rgb(143, 180, 240), 18), null, null, null);
            b.setCompoundDrawablePadding(dp(6));
            b.setPadding(dp(10), 0, dp(8), 0);
            // Equal weights split the row width evenly; only buttons after the first get a 6 dp
            // start gap.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, dp(44), 1);
            nlp.setMargins(i == 0 ? 0 : dp(6), 0, 0, 0);
            navRow.addView(b, nlp);
        }
        controls.addView(navRow, new LinearLayout.LayoutParams(-1, -2));

        nightText = new TextView(this);
        nightText.setTextSize(11);
        nightText.setTextColor(Color.rgb(122, 139, 160));
        nightText.setPadding(dp(4), dp(12), dp(4), dp(6));
        nightText.setGravity(Gravity.CENTER);
        nightText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        controls.addView(nightText);
        box.addView(controls, new LinearLayout.LayoutParams(-1, -2));

        // white wash behind the layout, shown in night mode
        whiteGlow = new View(this);
        // Stays behind mainBox; applyNightMode and onResume switch it on, and applyNightMode
        // switches it off.
        whiteGlow.setBackgroundColor(Color.WHITE);
        whiteGlow.setVisibility(View.GONE);
        root.addView(whiteGlow, new FrameLayout.LayoutParams(-1, -1));

        root.addView(box, new FrameLayout.LayoutParams(-1, -1));
        // system bar insets for edge-to-edge padding
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            try {
                insetT = ins.getSystemWindowInsetTop();
                insetB = ins.getSystemWindowInsetBottom();
                applyMainPadding();
            } catch (Throwable ignored) {}
            return ins;
        });
        setContentView(root);
        // Asks for an inset pass now so the padding is right on the first layout.
        root.requestApplyInsets();
        // The screen never times out while the activity is in front, so monitoring is not cut off
        // by the screen going off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // One of the three callers of openCamera. A start tapped before the surface existed
            // waits in wantStart and is picked up here.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                applyCrop();
                if (wantStart) openCamera(); // pending start: permission + preview ready
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { applyCrop(); }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(14) = round(38.5) = 39.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /**
     * Base style for plain buttons; passing colour 0 yields a transparent background.
     */
    private Button makeBtn(String text, int color) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(Color.WHITE);
        b.setAllCaps(false);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setStateListAnimator(null);
        b.setMinHeight(dp(50));
        b.setBackground(rounded(color, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(8), 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * The dialog is built fresh on each tap with the current language's text and an explicit
     * direction; the padding values are raw pixels, not dp.
     */
    private void showAbout() {
        TextView tv = new TextView(this);
        tv.setText(s(35));
        tv.setTextSize(15);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(40, 30, 40, 10);
        tv.setTextDirection(lang == L_AR ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle(s(11))
                .setView(sv)
                .setPositiveButton(s(12), null)
                .show();
    }

    /**
     * Reapplies every language-dependent text. The status is reset to "ready" only when idle,
     * because during monitoring the next frame overwrites it anyway. The night line shows either
     * the fixed-window note or a window recomputed from the stored location.
     */
    private void applyLanguage() {
        int dir = lang == L_AR ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR;
        startStopBtn.setText(monitoring ? s(4) : s(3));
        dismissBtn.setText(s(5));
        nightBtn.setText(nightLabel());
        langBtn.setText(langLabel());
        if (aboutBtn != null) aboutBtn.setText(aboutLabel());
        hintText.setText(s(2));
        hintText.setTextDirection(dir);
        statusText.setTextDirection(dir);
        nightText.setTextDirection(dir);
        if (!monitoring) statusText.setText(s(0));
        if (Double.isNaN(lat)) nightText.setText(s(15));
        else computeSunWindow();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Each request asks for one permission, so res[0] is its result; an empty result counts as
        // denied.
        boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (code == REQ_CAMERA) {
            // startMonitoring runs again and now passes its permission check. On denial wantStart
            // is cleared so the surface callback cannot open the camera.
            if (granted) startMonitoring();
            else { wantStart = false; statusText.setText(s(13)); }
        } else if (code == REQ_LOCATION) {
            if (granted) grabLocation();
            else nightText.setText(s(14));
        }
    }

    // ---------- location for the automatic night window ----------
    // uses the last known location only: no GPS wake-up
    private double lat = Double.NaN, lng = Double.NaN;

    @SuppressWarnings("MissingPermission")
    private void grabLocation() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location best = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) {}
            }
            if (best != null) { lat = best.getLatitude(); lng = best.getLongitude(); }
            // Runs even when no provider had a fix; it then shows the fixed-window note and keeps
            // the defaults.
            computeSunWindow();
        } catch (Exception e) { /* keep fallback window */ }
    }

    /**
     * SolarCalc's result is used as sunrise at index 0 and sunset at index 1, both in minutes from
     * local midnight, or null. On null the previous times, default or earlier, stay in use and the
     * night line is left unchanged.
     */
    private void computeSunWindow() {
        if (Double.isNaN(lat)) { nightText.setText(s(15)); return; }
        // today's date in the local time zone
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1.
        int[] sr = SolarCalc.sunriseSunset(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                lat, lng, TimeZone.getDefault());
        if (sr == null) return; // no result - keep fallback window
        sunriseMin = sr[0]; sunsetMin = sr[1];
        // The text shows the offset window actually used by applyNightMode. Example: sunset 1110
        // and sunrise 360 give "18:15" to "06:15".
        nightText.setText(s(32) + fmt(sunsetMin - 15) + s(33) + fmt(sunriseMin + 15) + s(34));
    }

    /**
     * Wraps any minute count into 0..1439; the second modulo corrects Java's negative remainder,
     * so norm(-10) = 1430 and norm(1450) = 10.
     */
    private static int norm(int mins) { return ((mins % 1440) + 1440) % 1440; }

    /**
     * 24-hour HH:MM after wrapping; fmt(1065) gives "17:45".
     */
    private static String fmt(int mins) {
        mins = norm(mins);
        return String.format("%02d:%02d", mins / 60, mins % 60);
    }

    /**
     * Forces day or night, or computes night from the current minute of the day. It touches the
     * window and views only when the result differs from nightActive.
     */
    private void applyNightMode() {
        boolean shouldBeNight;
        switch (nightOverride) {
            case 1: shouldBeNight = false; break; // force day
            case 2: shouldBeNight = true; break;  // force night
            default:
                // auto: night from 15 min before sunset until 15 min after sunrise, using the
                // location-computed times when available, else the fallback defaults
                Calendar now = Calendar.getInstance();
                int currentTime = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                int nightStart = norm(sunsetMin - 15);   // night begins 15 min before sunset
                int nightEnd = norm(sunriseMin + 15);    // night ends 15 min after sunrise
                // daytime is the span between nightEnd and nightStart; everything else is night
                shouldBeNight = !(nightStart > nightEnd
                        ? (currentTime < nightStart && currentTime > nightEnd)
                        : (currentTime < nightStart || currentTime > nightEnd));
        }
        // nightTick calls this every 30 seconds, so the early return keeps repeated calls from
        // rewriting brightness and layout.
        if (shouldBeNight == nightActive) return;
        nightActive = shouldBeNight;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (nightActive) {
            // The pre-night brightness is captured only once, so later day/night switches all
            // restore that same value.
            if (originalBrightness == -2f)
                originalBrightness = lp.screenBrightness;
            lp.screenBrightness = 1f; // screen to max: lights the face for the camera in the dark
            whiteGlow.setVisibility(View.VISIBLE);    // whole-screen white wash
            mainBox.setBackgroundColor(Color.TRANSPARENT);   // see-through so the glow shows everywhere
            nightText.setTextColor(Color.rgb(51, 63, 80));
        } else {
            // If night was never entered, control of brightness goes back to the system instead of
            // a captured value.
            lp.screenBrightness = originalBrightness == -2f
                    ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : originalBrightness;
            whiteGlow.setVisibility(View.GONE);
            mainBox.setBackgroundColor(Color.rgb(14, 22, 33));
            nightText.setTextColor(Color.rgb(122, 139, 160));
        }
        // Window attribute changes take effect only when the modified LayoutParams are set back on
        // the window.
        getWindow().setAttributes(lp);
    }

    // ---------- monitoring lifecycle ----------
    private void startMonitoring() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            wantStart = true; // retry automatically once the driver grants permission
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        // Set before the asynchronous steps so a preview surface that becomes ready later can
        // still trigger openCamera.
        wantStart = true;
        // location for the automatic night window (sunset/sunrise)
        try {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (Double.isNaN(lat)) grabLocation(); // first success wins
            } else requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
        } catch (Throwable ignored) {}
        // Only the first start pays for detector creation, and the "preparing" status shows
        // meanwhile.
        if (detector == null) {
            statusText.setText(s(29));
            // init OFF the UI thread
            new Thread(() -> {
                try {
                    // load the native face detector library first so a failure is reported clearly
                    System.loadLibrary("face_detector_v2_jni");
                    Log.i("sahi", "native lib preloaded OK");
                } catch (Throwable e) {
                    Log.e("sahi", "native lib preload failed", e);
                    // Clearing the pending start stops a later surface callback from opening a
                    // camera with no detector.
                    wantStart = false;
                    String info = e.getClass().getSimpleName() + ": " + e.getMessage();
                    ui.post(() -> statusText.setText(s(30) + "\n[native] " + info));
                    return;
                }
                try {
                    // Classification supplies the eye-open probabilities and contour mode supplies
                    // the eye outlines used by contourOpen when those probabilities are missing.
                    FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                            .setMinFaceSize(0.05f) // detect small/far faces too
                            .build();
                    // A second tap's init thread waits here and keeps the first detector.
                    synchronized (this) { if (detector == null) detector = FaceDetection.getClient(opts); }
                    // openCamera reads and changes views, so it is posted to the UI thread.
                    ui.post(this::openCamera);
                } catch (Throwable e) {
                    Log.e("sahi", "face detector init failed", e);
                    wantStart = false; // otherwise the surface-ready callback re-opens the camera
                    String info = e.getClass().getSimpleName() + ": " + e.getMessage();
                    ui.post(() -> statusText.setText(s(30) + "\n(" + info + ")"));
                }
            }, "sahi-ml-init").start();
            return;
        }
        // The detector already exists, so the camera can be opened at once; openCamera still waits
        // if the surface is not ready.
        openCamera();
    }

    @SuppressWarnings("MissingPermission")
    private void openCamera() {
        // Opening needs both the preview surface and the detector. The surface callback,
        // startMonitoring and the detector init each call here, and a call made before both
        // exist, or while a camera is being opened (bgThread set), returns without side effects.
        if (monitoring || bgThread != null || !textureView.isAvailable() || detector == null) return;
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            String camId = null;
            Size analysisSize = null, previewSz = null;
            int sensorOrientation = 270;
            // The first front camera in the list is used; break ends the search.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer face = ch.get(CameraCharacteristics.LENS_FACING);
                if (face == null || face != CameraCharacteristics.LENS_FACING_FRONT) continue;
                camId = id;
                Integer so = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensorOrientation = so != null ? so : 270;
                StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    // Both streams aim for 1280x720 but may get different sizes, since pickSize
                    // chooses from each stream's own list.
                    previewSz = pickSize(map.getOutputSizes(SurfaceTexture.class), 1280, 720);
                    analysisSize = pickSize(map.getOutputSizes(ImageReader.class), 1280, 720);
                }
                break;
            }
            if (camId == null) { statusText.setText(s(16)); wantStart = false; return; }

            // detector rotation: sensor orientation + display rotation
            int disp = getWindowManager().getDefaultDisplay().getRotation();
            int dispDeg = disp == Surface.ROTATION_90 ? 90 :
                    disp == Surface.ROTATION_180 ? 180 :
                    disp == Surface.ROTATION_270 ? 270 : 0;
            // Example: a 270° sensor with the display at ROTATION_90 gives (270+90)%360 = 0. This
            // only seeds rotationForFrame, which also tries the other three angles.
            rotationDegrees = (sensorOrientation + dispDeg) % 360;

            // bgThread is non-null from here on, so a repeated openCamera call returns early until
            // stopMonitoring clears it.
            bgThread = new HandlerThread("sahi-cam", -1);
            bgThread.start();
            bg = new Handler(bgThread.getLooper());

            // Used when the camera exposes no stream configuration map.
            if (analysisSize == null) analysisSize = new Size(640, 480);
            if (previewSz == null) previewSz = new Size(1280, 720);
            // the preview crop uses the preview buffer size
            bufW = previewSz.getWidth(); bufH = previewSz.getHeight();
            // Posted so the crop is redone with the new buffer size after the current UI work.
            ui.post(this::applyCrop);

            // Holds up to three YUV frames. acquireLatestImage below takes the newest one and
            // drops older ones, so analysis does not fall behind the camera.
            imageReader = ImageReader.newInstance(analysisSize.getWidth(), analysisSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(reader -> {
                Image img = reader.acquireLatestImage();
                if (img == null) return;
                // A frame that arrives while the detector is busy is closed at once; unclosed
                // images would use up the reader's three buffers and stall the stream.
                if (!processing.compareAndSet(false, true)) { img.close(); return; }
                // Frame size and start time are recorded only for the debug line.
                imgW = img.getWidth(); imgH = img.getHeight();
                frameStart = System.currentTimeMillis();
                // The image must stay open until detection finishes, which is why it is closed in
                // the complete listener and not here.
                InputImage input = InputImage.fromMediaImage(img, rotationForFrame());
                detector.process(input)
                        .addOnSuccessListener(this::onFaces)
                        .addOnFailureListener(e -> {
                            Log.e("sahi", "face process failed", e);
                            if (monitoring) { // show the error instead of staying stuck on "aim at your face"
                                String info = e.getClass().getSimpleName() + ": " + e.getMessage();
                                ui.post(() -> statusText.setText(s(30) + "\n(" + info + ")"));
                            }
                        })
                        .addOnCompleteListener(t -> { img.close(); processing.set(false); });
            }, bg);

            SurfaceTexture st = textureView.getSurfaceTexture();
            // The buffer size is set before the Surface is made so the preview matches the bufW
            // and bufH given to applyCrop.
            st.setDefaultBufferSize(previewSz.getWidth(), previewSz.getHeight());
            Surface previewSurface = preview = new Surface(st);

            cm.openCamera(camId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    try {
                        // Both surfaces must be listed when the session is created for the request
                        // below to target them.
                        device.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession s) {
                                        session = s;
                                        try {
                                            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                            b.addTarget(previewSurface);
                                            // One repeating request feeds both outputs, so each
                                            // capture reaches both the preview and the analysis
                                            // reader.
                                            b.addTarget(imageReader.getSurface());
                                            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                            s.setRepeatingRequest(b.build(), null, bg);
                                            // The only place monitoring becomes true. From here
                                            // the start/stop button stops instead of starting, and
                                            // onUserLeaveHint allows PiP.
                                            monitoring = true;
                                            ui.post(() -> {
                                                statusText.setText(s(17));
                                                startStopBtn.setText(s(4));
                                            });
                                        } catch (Exception e) { fail(s(18)); }
                                    }
                                    @Override public void onConfigureFailed(CameraCaptureSession s) { fail(s(19)); }
                                }, bg);
                    } catch (Exception e) { fail(s(18)); }
                }
                // A disconnect or device error goes through fail(), which releases everything and
                // leaves the error text on screen.
                @Override public void onDisconnected(CameraDevice d) { fail(s(20)); }
                @Override public void onError(CameraDevice d, int err) { fail(s(21)); }
            }, bg);
        } catch (Exception e) {
            fail(s(22));
        }
    }

    private void fail(String msg) {
        // The message is posted after stopMonitoring posts its "stopped" status, so on the UI
        // queue the fail text replaces s(23) and stays.
        stopMonitoring();
        ui.post(() -> statusText.setText(msg));
    }

    /**
     * Can run from the UI thread or the camera thread and can run repeatedly: each resource is
     * null-checked, closed and cleared. The timers are cleared so the next start begins without
     * stale closed or unseen times.
     */
    private void stopMonitoring() {
        wantStart = false;
        monitoring = false;
        // The alarm is stopped first so an alarm never outlives the camera.
        stopAlarm();
        // Shutdown order is session, then device, then preview surface and reader, then thread:
        // the consumers of the camera are closed before the camera, and the thread they call back
        // on goes last.
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        session = null;
        try { if (camera != null) camera.close(); } catch (Exception ignored) {}
        camera = null;
        if (preview != null) preview.release();
        preview = null;
        try { if (imageReader != null) imageReader.close(); } catch (Exception ignored) {}
        imageReader = null;
        if (bgThread != null) bgThread.quitSafely();
        bgThread = null;
        closedSince = -1;
        unverifiedSince = -1;
        ui.post(() -> {
            statusText.setText(s(23));
            startStopBtn.setText(s(3));
            dismissBtn.setVisibility(View.GONE);
        });
    }

    /**
     * Picks the size with the smallest sum of width and height differences; aspect ratio is not
     * weighed. Example, for a 1280x720 target: 1920x1080 scores 1000, 1280x960 scores 240 and
     * 640x480 scores 880, so 1280x960 wins. On a tie the earlier size stays because the comparison
     * is strict.
     */
    private static Size pickSize(Size[] sizes, int targetW, int targetH) {
        if (sizes == null || sizes.length == 0) return null;
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Size s : sizes) {
            long score = Math.abs((long) s.getWidth() - targetW) + Math.abs((long) s.getHeight() - targetH);
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /**
     * Size of the last frame sent to the detector, shown only in the debug line.
     */
    private int imgW, imgH;

    // fallback when no eye probabilities are available: eye openness from the ML Kit eye
    // contours (left=6, right=7) height/width ratio; -1 when no usable contour exists
    private static float contourOpen(Face f) {
        try {
            FaceContour[] cs = {f.getContour(FaceContour.LEFT_EYE), f.getContour(FaceContour.RIGHT_EYE)};
            float best = -1f;
            for (FaceContour c : cs) {
                // Contours with fewer than six points are skipped; if both are skipped or too
                // narrow, -1 is returned.
                if (c == null || c.getPoints().size() < 6) continue;
                float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f;
                for (android.graphics.PointF p : c.getPoints()) {
                    minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
                    minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
                }
                float w = maxX - minX;
                if (w < 4) continue; // degenerate contour
                float h = maxY - minY, r = h / w;
                // map the ratio to closed / uncertain / open readings; the more open eye wins
                best = Math.max(best, r < 0.14f ? 0.05f : (r > 0.20f ? 0.80f : 0.40f));
            }
            return best;
        } catch (Throwable t) { return -1f; }
    }

    // detector input rotation: stay on the last good rotation, and while no face is found
    // periodically try the other three
    private int rotationForFrame() {
        if (lastGoodRot < 0) lastGoodRot = rotationDegrees;
        int phase = noFaceFrames % 27; // 15 frames on the good rotation, then 4 frames each on the others
        int rot = lastGoodRot;
        if (phase >= 15) {
            int alt = (phase - 15) / 4; // 0,1,2 -> the three other orientations
            int[] others = new int[3]; int k = 0;
            for (int r = 0; r < 360; r += 90) if (r != lastGoodRot) others[k++] = r;
            // alt never exceeds 2 here, since (26-15)/4 = 2.
            rot = others[Math.min(alt, 2)];
        }
        usedRot = rot;
        return rot;
    }

    /**
     * Posts even while the debug line is hidden, so the text is current when it is shown.
     */
    private void setDebug(String msg) { ui.post(() -> { if (debugText != null) debugText.setText(msg); }); }

    // detector results: whole body guarded so an exception never escapes into the detector callback
    private void onFaces(List<Face> faces) { try { handleFaces(faces); } catch (Throwable t) { Log.e("sahi", "onFaces", t); } }
    // eye state -> timer -> alarm logic, using the largest face
    private void handleFaces(List<Face> faces) {
        final String status;
        long now = System.currentTimeMillis();
        dbgFrames++;
        // Time from handing the frame to the detector until its result, for the debug line.
        long dt = now - frameStart;
        // No face counts as no eye evidence: the closed timer resets and the unseen timer runs.
        if (faces == null || faces.isEmpty()) {
            noFaceFrames++;
            setDebug("faces:0 rot:" + usedRot + " (good:" + lastGoodRot + ")\nimg:" + imgW + "x" + imgH + " " + dt + "ms f#" + dbgFrames);
            status = unverified(now, s(24));
        } else {
            noFaceFrames = 0;
            // Any face means the rotation just used works, so it becomes the rotation the hunt
            // returns to.
            lastGoodRot = usedRot;
            // The debug line describes the first face in the list, while the eye logic below uses
            // the largest one.
            Face face = faces.get(0);
            setDebug("faces:" + faces.size() + " rot:" + usedRot
                    + "\nyaw:" + Math.round(face.getHeadEulerAngleY())
                    + " pitch:" + Math.round(face.getHeadEulerAngleX())
                    + " roll:" + Math.round(face.getHeadEulerAngleZ())
                    + "\nL:" + (face.getLeftEyeOpenProbability() == null ? "null" : String.format("%.2f", face.getLeftEyeOpenProbability()))
                    + " R:" + (face.getRightEyeOpenProbability() == null ? "null" : String.format("%.2f", face.getRightEyeOpenProbability()))
                    + "\nface:" + face.getBoundingBox().width() + "px img:" + imgW + "x" + imgH
                    + " " + dt + "ms f#" + dbgFrames);
            // Chooses by bounding-box area, and the first face wins a tie. faces is non-empty
            // here, so biggest is never null.
            Face biggest = null; float maxA = -1;
            for (Face f : faces) {
                Rect r = f.getBoundingBox();
                float a = (float) r.width() * r.height();
                if (a > maxA) { maxA = a; biggest = f; }
            }
            Float lo = biggest.getLeftEyeOpenProbability();
            Float ro = biggest.getRightEyeOpenProbability();
            float eye;
            // Examples: lo 0.05 and ro 0.6 give 0.05 (closed). lo 0.05 and ro 0.9 skip the
            // minimum; they give 0.9 at |yaw| > 25 or the average 0.475 otherwise. lo 0.3 and ro
            // 0.9 at yaw 10 give 0.6.
            if (lo != null && ro != null) {
                float minEye = Math.min(lo, ro), maxEye = Math.max(lo, ro);
                // use the lower eye only when it reads closed and the other isn't clearly open;
                // otherwise the more open eye (head turned) or the average
                if (minEye < CLOSED_TH && maxEye < 0.8f) eye = minEye;
                else eye = Math.abs(biggest.getHeadEulerAngleY()) > SIDE_YAW ? maxEye
                        : (lo + ro) / 2f;
            } else {
                // Used whenever either probability is missing; both -1 and the contour readings
                // flow into the same thresholds below.
                float co = contourOpen(biggest); // -1 if no usable contour
                eye = co >= 0 ? co : -1f;
            }
            if (eye < 0) {
                status = unverified(now, s(25));
            } else {
                // Any usable reading ends the unseen stretch, even a closed one, because the
                // closed timer takes over.
                unverifiedSince = -1;
                if (eye < CLOSED_TH) {
                    // The closed timer keeps running across frames and resets only on an open
                    // reading or a frame without evidence.
                    if (closedSince < 0) closedSince = now;
                    long closedMs = now - closedSince;
                    if (closedMs >= CLOSED_ALARM_MS) {
                        startAlarm();
                        status = s(26);
                    } else status = String.format(s(27), closedMs / 1000f);
                } else {
                    closedSince = -1;
                    // Example: eye 0.475 shows "Eyes open (48%)".
                    status = s(28) + Math.round(eye * 100) + "%)";
                    // Hysteresis: a reading between 0.15 and 0.5 resets the closed timer but
                    // leaves a sounding alarm on, so a half-open eye cannot silence it.
                    if (alarmOn && eye > OPEN_TH) stopAlarm();
                }
            }
        }
        // status is final so the lambda can capture it; the text listener on statusText then
        // recolours the pill.
        ui.post(() -> statusText.setText(status));
    }

    // called when there is no eye evidence this frame: reset the closed timer; escalate only if
    // the evidence has been missing for UNVERIFIED_ALARM_MS
    private String unverified(long now, String maybeStatus) {
        closedSince = -1;
        if (unverifiedSince < 0) unverifiedSince = now;
        if (now - unverifiedSince >= UNVERIFIED_ALARM_MS) {
            startAlarm();
            return s(36);
        }
        return maybeStatus;
    }

    private void startAlarm() {
        // alarmOn makes repeated calls from consecutive frames start the siren only once.
        if (alarmOn) return;
        alarmOn = true;
        siren.start(this);
        // The alarm can start off the UI thread, so the dismiss button is shown by a post.
        ui.post(() -> dismissBtn.setVisibility(View.VISIBLE));
    }

    private void stopAlarm() {
        // Repeated calls do nothing. The siren is stopped and the dismiss button hidden only when
        // an alarm was sounding.
        if (!alarmOn) return;
        alarmOn = false;
        siren.stop();
        ui.post(() -> dismissBtn.setVisibility(View.GONE));
    }

    // loud wake-up siren: 16-bit tone synthesized to an AudioTrack with alarm usage
    private static class Siren {
        private AudioTrack track;
        private boolean running;
        // alternating high/low two-tone siren: make a PCM buffer, loop it until stopped
        synchronized void start(Context ctx) {
            // Stopping first releases any earlier track, so a restart never leaves two playing.
            stop();
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(AUDIO_SERVICE);
                // The alarm stream is raised to its maximum before playback, with no flags, so no
                // volume UI is shown.
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM,
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                final int sr = 22050;
                // Two seconds of mono 16-bit samples, 44 100 in all, holding eight 250 ms tone
                // segments. At each switch and at the loop point every tone term crosses zero:
                // 1560 × 0.25 = 390 and 1170 × 0.25 = 292.5 cycles, so the joins stay free of
                // clicks.
                int n = sr * 2;
                short[] b = new short[n];
                double f1 = 2 * Math.PI * 1560, f2 = 2 * Math.PI * 1170; // alternating high/low siren
                for (int i = 0; i < n; i++) {
                    double t = (double) i / sr;
                    double cyc = (t % 0.5) < 0.25 ? f1 : f2;          // switch every 250ms
                    double v = Math.sin(cyc * t) + 0.5 * Math.sin(2 * cyc * t); // fundamental + harmonic
                    v += 0.25 * Math.sin(3 * cyc * t);                        // third harmonic
                    // The fundamental plus harmonics can reach about ±1.75, so the sum is clamped
                    // to ±1, and the 24 000 scale keeps samples below the 32 767 limit of a short.
                    v = Math.max(-1, Math.min(1, v));
                    b[i] = (short) (v * 24000);
                }
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(n * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
                track.write(b, 0, n);
                // The loop runs from frame 0 to n, and a loop count of -1 repeats it until stop();
                // the data has to be written before loop points are set on a static track.
                track.setLoopPoints(0, n, -1);
                track.setVolume(1f);
                running = true;
                track.play();
            } catch (Exception ignored) {}
        }

        /**
         * Each step has its own try so release still runs if pause or flush throws; being
         * synchronized with start keeps a start and a stop from interleaving.
         */
        synchronized void stop() {
            running = false;
            if (track != null) {
                try { track.pause(); } catch (Exception ignored) {}
                try { track.flush(); } catch (Exception ignored) {}
                try { track.release(); } catch (Exception ignored) {}
                track = null;
            }
        }
    }

    // CTA button with two text lines: bold main label + smaller subtitle (RelativeSizeSpan)
    private class SubBtn extends Button {
        SubBtn() { super(MainActivity.this); }
        @Override public void setText(CharSequence t, BufferType type) {
            try {
                String line1 = t == null ? "" : t.toString();
                // Empty or null text, and text that already holds a line break, are passed through
                // unchanged, so two-line text is never wrapped again.
                if (line1.length() == 0 || line1.contains("\n")) { super.setText(t, type); return; }
                // Compares with the stop label in the current language; applyLanguage sets the
                // label again after a language switch, so the match stays correct.
                boolean isStop = line1.equals(s(4));
                String line2 = lang == L_AR
                        ? (isStop ? "المراقبة نشطة" : "اضغط للبدء")
                        : (isStop ? "Active & Protecting" : "Tap to begin");
                android.text.SpannableStringBuilder ssb =
                        new android.text.SpannableStringBuilder(line1 + "\n" + line2);
                ssb.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), 0, line1.length(), 0);
                ssb.setSpan(new android.text.style.RelativeSizeSpan(0.74f),
                        line1.length() + 1, ssb.length(), 0);
                super.setText(ssb, type);
                // The header therefore shows "active" exactly when the button shows the stop
                // label.
                updateHeader(isStop);
            } catch (Throwable ignore) {
                super.setText(t, type);
            }
        }
    }

    // small stroke icons drawn on a canvas. Stroke + simple fills only, single color; sizes in dp.
    private class Icon extends android.graphics.drawable.Drawable {
        static final int MOON = 0, GLOBE = 1, INFO = 2, POWER = 3, SHIELD = 4;
        final int type, color, size;
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        Icon(int type, int color, int dpSize) {
            this.type = type; this.color = color; this.size = dp(dpSize);
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

        @Override
        public void draw(android.graphics.Canvas c) {
            Rect b = getBounds();
            float w = b.width(), cx = b.exactCenterX(), cy = b.exactCenterY();
            float r = Math.min(w, b.height()) / 2f * 0.82f; // slight optical padding
            paint.setColor(color);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            // The stroke scales with the icon: a 26 dp icon at density 2.75 is 72 px wide, giving
            // a stroke of about 6.5 px, never below 2 px.
            paint.setStrokeWidth(Math.max(2f, w / 11f));
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            if (type == MOON) {
                // crescent: filled circle minus an offset circle (Path.op DIFFERENCE)
                android.graphics.Path outer = new android.graphics.Path();
                outer.addCircle(cx, cy, r, android.graphics.Path.Direction.CW);
                android.graphics.Path inner = new android.graphics.Path();
                inner.addCircle(cx + r * 0.55f, cy - r * 0.35f, r * 0.85f, android.graphics.Path.Direction.CW);
                // Cutting the offset circle out of the full one leaves the crescent, which is then
                // filled rather than stroked.
                outer.op(inner, android.graphics.Path.Op.DIFFERENCE);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                c.drawPath(outer, paint);
            } else if (type == GLOBE) {
                c.drawCircle(cx, cy, r, paint);
                c.drawOval(new android.graphics.RectF(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r), paint);
                c.drawLine(cx - r, cy, cx + r, cy, paint);
            } else if (type == INFO) {
                c.drawCircle(cx, cy, r, paint);
                c.drawLine(cx, cy - r * 0.05f, cx, cy + r * 0.5f, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                c.drawCircle(cx, cy - r * 0.45f, Math.max(1.5f, w / 14f), paint);
            } else if (type == POWER) {
                // power symbol: open arc + vertical stroke at the top
                c.drawArc(new android.graphics.RectF(cx - r, cy - r, cx + r, cy + r),
                        -60, 300, false, paint);
                c.drawLine(cx, cy - r, cx, cy - r * 0.1f, paint);
            } else { // SHIELD
                // Shield outline with straight upper sides and curved lower sides meeting at the
                // bottom point; an eye-shaped oval and a filled pupil are drawn inside it.
                android.graphics.Path s = new android.graphics.Path();
                s.moveTo(cx, cy - r);
                s.lineTo(cx + r * 0.85f, cy - r * 0.55f);
                s.lineTo(cx + r * 0.85f, cy + r * 0.1f);
                s.quadTo(cx + r * 0.85f, cy + r * 0.7f, cx, cy + r);
                s.quadTo(cx - r * 0.85f, cy + r * 0.7f, cx - r * 0.85f, cy + r * 0.1f);
                s.lineTo(cx - r * 0.85f, cy - r * 0.55f);
                s.close();
                c.drawPath(s, paint);
                c.drawOval(new android.graphics.RectF(cx - r * 0.5f, cy - r * 0.25f, cx + r * 0.5f, cy + r * 0.25f), paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                c.drawCircle(cx, cy, r * 0.12f, paint);
            }
        }
    }

    // alignment guide over the preview: dashed vertical center line, dashed horizontal line at
    // 55% height, and corner brackets marking where the face should be
    private class GuideView extends View {
        final android.graphics.Paint dash = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint br = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        GuideView() {
            super(MainActivity.this);
            dash.setColor(Color.argb(95, 255, 255, 255));
            dash.setStyle(android.graphics.Paint.Style.STROKE);
            dash.setStrokeWidth(dp(1));
            dash.setPathEffect(new android.graphics.DashPathEffect(new float[]{dp(6), dp(6)}, 0));
            br.setColor(Color.argb(210, 255, 255, 255));
            br.setStyle(android.graphics.Paint.Style.STROKE);
            br.setStrokeWidth(dp(3));
            br.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }
        @Override protected void onDraw(android.graphics.Canvas c) {
            float w = getWidth(), h = getHeight(), cx = w / 2f;
            c.drawLine(cx, 0, cx, h, dash);                 // vertical center line
            c.drawLine(0, h * 0.55f, w, h * 0.55f, dash);   // horizontal line at 55% of the height
            // bracket box 56% of the width wide, 1.05x as tall, centered at 52% of the height
            float bw = w * 0.56f, ih = bw * 1.05f, l = cx - bw / 2f, t = h * 0.52f - ih / 2f,
                  r = cx + bw / 2f, b = t + ih, L = dp(18);
            c.drawLine(l, t, l + L, t, br); c.drawLine(l, t, l, t + L, br);
            c.drawLine(r, t, r - L, t, br); c.drawLine(r, t, r, t + L, br);
            c.drawLine(l, b, l + L, b, br); c.drawLine(l, b, l, b - L, br);
            c.drawLine(r, b, r - L, b, br); c.drawLine(r, b, r, b - L, br);
        }
    }
}
