package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures to open and the waits that the app's own threads need. */
final class TestSupport {
    /** Four flat quadrants: red, blue (upper right), green (lower right) and yellow (lower left). */
    static Bitmap quadrants(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        c.drawColor(RED);
        p.setColor(BLUE);
        c.drawRect(w / 2, 0, w, h / 2, p);
        p.setColor(GREEN);
        c.drawRect(w / 2, h / 2, w, h, p);
        p.setColor(YELLOW);
        c.drawRect(0, h / 2, w / 2, h, p);
        return bmp;
    }

    static final int RED = Color.rgb(220, 30, 30);
    static final int BLUE = Color.rgb(30, 60, 200);
    static final int GREEN = Color.rgb(40, 170, 60);
    static final int YELLOW = Color.rgb(250, 230, 40);

    static File write(Activity activity, Bitmap bmp, String name) throws IOException {
        File f = new File(activity.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    static ActivityController<MainActivity> main() {
        // FileProvider keeps the paths of the first app it saw; each test's app has new ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the picture from the main screen as the document picker would return it. */
    static PatternActivity open(MainActivity main, Bitmap picture) throws IOException {
        Uri uri = Uri.fromFile(write(main, picture, "picked.png"));
        main.findViewById(R.id.fab_photo).performClick();
        Intent picker = startedForResult(main, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return startNext(main, PatternActivity.class);
    }

    /** Starts, as the system would, the activity of that type that from started. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = started(from, type);
        assertNotNull("no " + type.getSimpleName() + " started", next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The intent from started for an activity of that type, or null. */
    static Intent started(Activity from, Class<?> type) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                return i;
        return null;
    }

    /** The intent from started for a result with that action. */
    static Intent startedForResult(Activity from, String action) {
        for (ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult(); i != null;
             i = shadowOf(from).getNextStartedActivityForResult())
            if (action.equals(i.intent.getAction()))
                return i.intent;
        throw new AssertionError("nothing started for " + action);
    }

    /** Chooses a menu item as a user would and lets the main thread run what it posted. */
    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Converts from the pattern screen's menu and waits for the worker thread and the result. */
    static void convert(PatternActivity activity) throws InterruptedException {
        menu(activity, R.id.convert);
        long end = System.currentTimeMillis() + 120000;
        while (MyProgressDialog.mDialog != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // The zoom after a conversion is animated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("conversion did not finish", MyProgressDialog.mDialog == null);
    }

    /** Touches the image view at the view point where the bitmap pixel (x, y) is shown. */
    static void tap(PatternActivity activity, int x, int y) {
        float[] pt = {x + 0.5f, y + 0.5f};
        activity.mView.getImageMatrix().mapPoints(pt);
        touch(activity.mView, MotionEvent.ACTION_DOWN, pt[0], pt[1]);
        touch(activity.mView, MotionEvent.ACTION_UP, pt[0], pt[1]);
        idle();
    }

    /** A touch event with one pointer per (x, y) pair. */
    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The pages of a PDF written by the PDF stand-in, one image each. */
    static List<Bitmap> pdfPages(File pdf) throws IOException {
        byte[] data = Files.readAllBytes(pdf.toPath());
        String text = new String(data, StandardCharsets.ISO_8859_1);
        List<Bitmap> pages = new ArrayList<>();
        Matcher m = Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n").matcher(text);
        while (m.find()) {
            int w = Integer.parseInt(m.group(1));
            int h = Integer.parseInt(m.group(2));
            InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data, m.end(), Integer.parseInt(m.group(3))));
            byte[] rgb = new byte[3 * w * h];
            new DataInputStream(in).readFully(rgb);
            Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < w * h; i++)
                page.setPixel(i % w, i / w, Color.rgb(rgb[3 * i] & 255, rgb[3 * i + 1] & 255, rgb[3 * i + 2] & 255));
            pages.add(page);
        }
        return pages;
    }

    /** How many pixels of the bitmap are within tolerance of the colour in each channel. */
    static int count(Bitmap bmp, int color, int tolerance) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(color)) <= tolerance && Math.abs(Color.green(c) - Color.green(color)) <= tolerance
                        && Math.abs(Color.blue(c) - Color.blue(color)) <= tolerance)
                    n++;
            }
        return n;
    }

    /** The first view, depth first, that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The view drawn as the screen shows it. */
    static Bitmap draw(View view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }
}
