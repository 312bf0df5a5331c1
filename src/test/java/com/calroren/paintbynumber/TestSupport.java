package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        idle();
        assertTrue("conversion did not finish", MyProgressDialog.mDialog == null);
    }

    /** The view drawn as the screen shows it. */
    static Bitmap draw(View view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }
}
