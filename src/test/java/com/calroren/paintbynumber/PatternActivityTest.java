/*
 * Robolectric tests that drive the pattern screen end to end, one test per feature. Before each
 * test, setUp builds a fresh main screen, asks for four colours, no paper size and a magenta
 * number colour, opens a 400x300 four-quadrant picture and converts it. Tests then act only
 * through swatch clicks, menu items and synthetic touches. They check the Document from
 * getInstance, the files in its project folder, the shown bitmap and image matrix, toasts,
 * vibration and the intents started. Helpers map a colour to its palette index, paint by swatch
 * and tap, and collect what is saved, shared or printed.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {
    /**
     * Magenta is far from all four quadrant colours (red differs by 225 in blue), so counting
     * pixels near it finds drawn numbers, not fills.
     */
    static final int NUMBERS = Color.rgb(255, 0, 255);
    MainActivity main;
    PatternActivity pattern;
    Document doc = Document.getInstance();

    @Before
    public void setUp() throws Exception {
        main = TestSupport.main().get();
        Prefs.setPaperSize(main, "");
        Prefs.setNumColors(main, 4);
        Prefs.setNumberColor(main, NUMBERS);
        // The quadrants meet at (200, 150): red upper left, blue upper right, green lower right,
        // yellow lower left.
        pattern = TestSupport.open(main, TestSupport.quadrants(400, 300));
        // convert waits up to two minutes for the progress dialog to close, then a further second
        // for the zoom animation.
        TestSupport.convert(pattern);
    }

    /** The palette index of the colour nearest to c. */
    private int index(int c) {
        // The palette is a flat array of r, g, b triples, so it holds length / 3 colours; with
        // four colours that is 12 ints.
        int[] pal = doc.getPalette();
        int best = 0;
        // Nearest means the smallest sum of channel differences. The comparison is strict, so on a
        // tie the lower index wins; a quadrant colour that reappears exactly in the palette scores
        // 0.
        for (int i = 1; i < pal.length / 3; i++)
            if (Math.abs(pal[3 * i] - Color.red(c)) + Math.abs(pal[3 * i + 1] - Color.green(c)) + Math.abs(pal[3 * i + 2] - Color.blue(c))
                    < Math.abs(pal[3 * best] - Color.red(c)) + Math.abs(pal[3 * best + 1] - Color.green(c)) + Math.abs(pal[3 * best + 2] - Color.blue(c)))
                best = i;
        return best;
    }

    /** Picks the swatch of that colour and taps the image at (x, y). */
    private void paint(int color, int x, int y) {
        // This assumes the swatch views are in palette order, so that child i is palette entry i.
        pattern.mPalette.getChildAt(index(color)).performClick();
        // tap maps the centre of bitmap pixel (x, y) through the image matrix, so it hits the same
        // pixel at any zoom or pan.
        TestSupport.tap(pattern, x, y);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) pattern.mView.getDrawable()).getBitmap();
    }

    private float scale() {
        float[] v = new float[9];
        pattern.mView.getImageMatrix().getValues(v);
        // Only the x scale is read; a matrix with different x and y scales would not be caught
        // here.
        return v[Matrix.MSCALE_X];
    }

    private File folder() {
        return new File(main.getFilesDir(), doc.mDocFolder);
    }

    @Test
    public void imageZoomsWithPinchAndDragAndNumbersShowOverOutlines() {
        // fit is the scale at which the whole 400x300 bitmap fits the view; after a conversion the
        // view starts six times closer than that.
        float fit = Math.min(pattern.mView.getWidth() / 400f, pattern.mView.getHeight() / 300f);
        assertEquals(6 * fit, scale(), 0.01);
        float[] v = new float[9];
        pattern.mView.getImageMatrix().getValues(v);
        float tx = v[Matrix.MTRANS_X];
        // A one-finger drag of 40 view pixels must move the x translation by 40, within 1.
        TestSupport.touch(pattern.mView, MotionEvent.ACTION_DOWN, 160, 200);
        TestSupport.touch(pattern.mView, MotionEvent.ACTION_MOVE, 200, 200);
        TestSupport.touch(pattern.mView, MotionEvent.ACTION_UP, 200, 200);
        pattern.mView.getImageMatrix().getValues(v);
        assertEquals(tx + 40, v[Matrix.MTRANS_X], 1);
        // While zoomed in this far, no pixel near the number colour is drawn.
        assertEquals(0, TestSupport.count(TestSupport.draw(pattern.mView), NUMBERS, 40));

        // Two fingers moving together, a few times, zoom out until the whole picture shows.
        for (int pinch = 0; pinch < 8; pinch++) {
            TestSupport.touch(pattern.mView, MotionEvent.ACTION_DOWN, 10, 200);
            // Pointer index 1 is shifted into the action bits so that the second finger goes down
            // at (310, 200).
            TestSupport.touch(pattern.mView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
            // The span shrinks from 300 to 180 in steps of 30, a factor of 0.6 per pinch. After
            // four pinches 0.6^4 is about 0.13, already below 1/6, so the check after eight
            // expects the zoom to stop at fit rather than go past it.
            for (int d = 150; d >= 90; d -= 15)
                TestSupport.touch(pattern.mView, MotionEvent.ACTION_MOVE, 160 - d, 200, 160 + d, 200);
            TestSupport.touch(pattern.mView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 200, 250, 200);
            TestSupport.touch(pattern.mView, MotionEvent.ACTION_UP, 70, 200);
        }
        // Zoomed out to fit, more than 20 number-coloured pixels are drawn over the outlines, and
        // switching to the converted view removes them all.
        assertEquals(fit, scale(), 0.01);
        assertTrue(TestSupport.count(TestSupport.draw(pattern.mView), NUMBERS, 40) > 20);
        TestSupport.menu(pattern, R.id.view_converted);
        assertEquals(0, TestSupport.count(TestSupport.draw(pattern.mView), NUMBERS, 40));
    }

    @Test
    public void convertShowsNumberedOutlinesPaletteTipAndSavesNewProject() throws Exception {
        // After a conversion the outline view is the one shown.
        assertEquals(Document.WHAT_VIEW.VIEW_BOUNDS, doc.getWhatView());
        assertEquals(4, pattern.mPalette.getChildCount());
        for (int c : new int[] {TestSupport.RED, TestSupport.BLUE, TestSupport.GREEN, TestSupport.YELLOW}) {
            int[] pal = doc.getPalette();
            int i = index(c);
            // Flat quadrants must come back exactly as palette entries, with no rounding.
            assertEquals(c, Color.rgb(pal[3 * i], pal[3 * i + 1], pal[3 * i + 2]));
        }
        // (100, 50) lies in the red quadrant, which stays white on the outlines until it is
        // painted.
        assertEquals(Color.WHITE, shown().getPixel(100, 50));
        TextView tip = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
        assertEquals(main.getString(R.string.tip), tip.getText().toString());
        List<String> files = Arrays.asList(folder().list());
        // Each of these files must be in the project folder right after the first conversion.
        for (String f : new String[] {"initial.dat", "converted.dat", "bounds.dat", "progress.dat", "palette.dat", "palette_per.dat", "frags.dat", "thumb.dat"})
            assertTrue(f, files.contains(f));
        String first = doc.mDocFolder;
        // Converting again starts a new project folder and leaves the first one on disk.
        TestSupport.convert(pattern);
        assertNotEquals(first, doc.mDocFolder);
        assertTrue(new File(main.getFilesDir(), first).exists());
    }

    @Test
    public void menuSwitchesViews() {
        TestSupport.menu(pattern, R.id.view_initial);
        assertEquals(doc.getBitmap(Document.WHAT_VIEW.VIEW_INITIAL), shown());
        TestSupport.menu(pattern, R.id.view_converted);
        // The converted view shows the quadrant's own colour, not white.
        assertEquals(TestSupport.RED, shown().getPixel(100, 50));
        TestSupport.menu(pattern, R.id.view_bounds);
        assertEquals(doc.getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS), shown());
    }

    @Test
    public void paintingFillsTheRightColourOnlyAndNumbersGoWhenSolved() {
        // (220, 130) is in the blue quadrant, so painting it red is wrong. The device vibrates for
        // 100 ms, blue stays at 0 percent and (250, 50) stays white. Or-ing 0x030303 sets the two
        // low bits of each channel, so any channel from 252 to 255 reads as 255.
        paint(TestSupport.RED, 220, 130);
        assertEquals(100, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(0, doc.getPalettePercent(index(TestSupport.BLUE)));
        assertEquals(Color.WHITE, shown().getPixel(250, 50) | 0x030303);

        // The red quadrant is one region, so one correct tap brings red to 100 percent and writes
        // the progress file.
        paint(TestSupport.RED, 180, 130);
        assertEquals(100, doc.getPalettePercent(index(TestSupport.RED)));
        assertEquals(TestSupport.RED, shown().getPixel(100, 50));
        assertTrue(new File(folder(), "progress.dat").exists());

        // The remaining three taps land in the blue, green and yellow quadrants, which solves the
        // picture.
        paint(TestSupport.BLUE, 220, 130);
        paint(TestSupport.GREEN, 220, 170);
        paint(TestSupport.YELLOW, 180, 170);
        assertTrue(doc.solved());
        // A pattern activity built with no intent shows the solved picture without numbers.
        PatternActivity whole = Robolectric.buildActivity(PatternActivity.class).setup().get();
        assertEquals(0, TestSupport.count(TestSupport.draw(whole.mView), NUMBERS, 40));
    }

    /** Runs a menu item and returns the file that the toast names. */
    private File saved(int id) {
        // The toast reads the savedas string, a space, then the path. For a prefix of eight
        // characters, the path starts at index 9.
        TestSupport.menu(pattern, id);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(main.getString(R.string.savedas) + " "));
        File f = new File(toast.substring(main.getString(R.string.savedas).length() + 1));
        assertTrue(f.exists());
        return f;
    }

    @Test
    public void savesOutlinesConvertedAndKeyAsJpeg() {
        // The initial view is not saved; the call says so with an empty path.
        assertEquals("", doc.saveBitmap(pattern, Document.WHAT_VIEW.VIEW_INITIAL, false));
        // The outlines are saved at the picture's 400-pixel width, with the numbers baked in; a
        // tolerance of 60 allows for JPEG error.
        Bitmap bounds = BitmapFactory.decodeFile(saved(R.id.save_bounds).getPath());
        assertEquals(400, bounds.getWidth());
        assertTrue(TestSupport.count(bounds, NUMBERS, 60) > 20);
        Bitmap converted = BitmapFactory.decodeFile(saved(R.id.save_converted).getPath());
        // The green quadrant holds 200 × 150 = 30000 pixels, and more than 25000 must survive JPEG
        // compression.
        assertTrue(TestSupport.count(converted, TestSupport.GREEN, 8) > 25000);
        Bitmap key = BitmapFactory.decodeFile(saved(R.id.save_key).getPath());
        // The key keeps the picture's height and holds blue swatch pixels, but fewer than 1000
        // green ones, so it is not the converted picture.
        assertEquals(300, key.getHeight());
        assertTrue(TestSupport.count(key, TestSupport.BLUE, 8) > 30);
        assertTrue(TestSupport.count(key, TestSupport.GREEN, 8) < 1000);
    }

    /** The file that the ACTION_SEND of the last chooser streams, checked for its type. */
    private Uri sent(String type) {
        // Each share starts a chooser that wraps an ACTION_SEND, whose stream is a content URI
        // from the app's FileProvider.
        Intent chooser = shadowOf(pattern).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calroren.paintbynumber.fileprovider", uri.getAuthority());
        return uri;
    }

    @Test
    public void sharesOutlinesConvertedAndKey() throws Exception {
        for (int id : new int[] {R.id.share_bounds, R.id.share_converted, R.id.share_key}) {
            TestSupport.menu(pattern, id);
            try (InputStream in = main.getContentResolver().openInputStream(sent("image/jpeg"))) {
                // The outlines, the converted picture and the key are each shared as a
                // 400-pixel-wide JPEG.
                assertEquals(400, BitmapFactory.decodeStream(in).getWidth());
            }
        }
    }

    private List<Bitmap> printed(int id, String job) throws Exception {
        // The job name sets the file name, and print_bounds and print_bounds_key share one. The
        // old file is deleted first so that a length of 0 means not yet written.
        File pdf = new File(main.getCacheDir(), "print/" + job + ".pdf");
        pdf.delete();
        TestSupport.menu(pattern, id);
        // This polls at most 200 times, 20 ms apart, about four seconds in all, and idles the main
        // looper each time so that the print work it posts can run.
        for (int i = 0; i < 200 && pdf.length() == 0; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        return TestSupport.pdfPages(pdf);
    }

    @Test
    public void printsOutlinesConvertedKeyAndBoth() throws Exception {
        List<Bitmap> bounds = printed(R.id.print_bounds, "Paint by Number Paint key");
        assertEquals(1, bounds.size());
        assertTrue(TestSupport.count(bounds.get(0), NUMBERS, 60) > 10);
        // The outline page must have more than 300 pixels in the border colour and at least 11
        // number pixels.
        assertTrue(TestSupport.count(bounds.get(0), Prefs.getBorderColor(main), 20) > 300);
        List<Bitmap> converted = printed(R.id.print_converted, "Converted");
        assertEquals(1, converted.size());
        assertTrue(TestSupport.count(converted.get(0), TestSupport.YELLOW, 8) > 10000);
        List<Bitmap> key = printed(R.id.print_key, "Paint by Number Key");
        assertEquals(1, key.size());
        assertTrue(TestSupport.count(key.get(0), TestSupport.YELLOW, 8) > 30);
        // The key page carries no numbers.
        assertEquals(0, TestSupport.count(key.get(0), NUMBERS, 60));
        List<Bitmap> both = printed(R.id.print_bounds_key, "Paint by Number Paint key");
        // Printing both gives two pages: the outlines first, then the key.
        assertEquals(2, both.size());
        assertTrue(TestSupport.count(both.get(0), NUMBERS, 60) > 10);
        assertTrue(TestSupport.count(both.get(1), TestSupport.YELLOW, 8) > 30);
    }

    @Test
    public void savesAndSharesPaintKeyPdf() throws Exception {
        // The saved paint-key PDF has the outlines as its first page and the key as its second;
        // each page image is 842 pixels wide.
        List<Bitmap> pages = TestSupport.pdfPages(saved(R.id.save_paint_key));
        assertEquals(2, pages.size());
        assertEquals(842, pages.get(0).getWidth());
        assertTrue(TestSupport.count(pages.get(0), NUMBERS, 60) > 10);
        assertTrue(TestSupport.count(pages.get(1), TestSupport.RED, 8) > 30);
        TestSupport.menu(pattern, R.id.share_paint_key);
        try (InputStream in = main.getContentResolver().openInputStream(sent("application/pdf"))) {
            // ISO-8859-1 maps each byte to one character, so binary streams cannot break the
            // search for the page count.
            assertTrue(new String(in.readAllBytes(), "ISO-8859-1").contains("/Count 2"));
        }
    }

    private boolean resetOffered() {
        // The menu is only rebuilt after invalidation and an idle; without them the item's old
        // visibility would be read.
        pattern.invalidateOptionsMenu();
        TestSupport.idle();
        return ((Toolbar) pattern.findViewById(R.id.toolbar)).getMenu().findItem(R.id.reset).isVisible();
    }

    @Test
    public void resetDropsProgress() {
        paint(TestSupport.RED, 180, 130);
        // Reset is offered only once some progress exists. After a reset, progress is 0, the
        // progress file is gone, the region is white again and the item is hidden.
        assertTrue(resetOffered());
        TestSupport.menu(pattern, R.id.reset);
        assertEquals(0, doc.getPalettePercent(index(TestSupport.RED)));
        assertFalse(new File(folder(), "progress.dat").exists());
        assertEquals(Color.WHITE, shown().getPixel(100, 50) | 0x030303);
        assertFalse(resetOffered());
    }

    @Test
    public void rebuildBordersRedrawsThemInTheBorderColour() {
        int grey = Color.rgb(64, 64, 64);
        Prefs.setBorderColor(main, grey);
        TestSupport.menu(pattern, R.id.rebuild_borders);
        // (199, 50) lies on the vertical border between the red and blue quadrants, at x = 200.
        assertEquals(grey, shown().getPixel(199, 50));
        // Rebuilding the borders without progress leaves the regions unpainted.
        assertEquals(Color.WHITE, shown().getPixel(100, 50) | 0x030303);

        // With progress, the fills stay and the borders take the colour.
        paint(TestSupport.RED, 180, 130);
        Prefs.setBorderColor(main, Color.BLACK);
        TestSupport.menu(pattern, R.id.rebuild_borders);
        assertEquals(Color.BLACK, shown().getPixel(199, 50));
        assertEquals(TestSupport.RED, shown().getPixel(100, 50));
    }

    @Test
    public void sharedProjectZipOpensAgainAsNewProject() throws Exception {
        TestSupport.menu(pattern, R.id.share_project);
        Uri zip = sent("application/zip");
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(main.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                names.add(e.getName());
        }
        // The shared zip must hold these project files; progress.dat is not required because
        // nothing was painted here.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("initial.dat", "converted.dat", "bounds.dat",
                "palette.dat", "palette_per.dat", "frags.dat", "thumb.dat")));

        String shared = doc.mDocFolder;
        // A copy, so the later comparison is against the palette as it is now.
        int[] palette = doc.getPalette().clone();
        // A file that is no project zip is turned down and leaves the open project as it is.
        File other = TestSupport.write(main, TestSupport.quadrants(40, 30), "other.zip");
        TestSupport.menu(main, R.id.action_open_zip);
        Intent picker = TestSupport.startedForResult(main, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        // The rejected file leaves the open project's folder unchanged.
        assertEquals(shared, doc.mDocFolder);
        TestSupport.menu(main, R.id.action_open_zip);
        picker = TestSupport.startedForResult(main, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(zip));
        // The real zip starts a pattern activity on a new folder that has the same palette and
        // four swatches.
        PatternActivity opened = TestSupport.startNext(main, PatternActivity.class);
        assertNotEquals(shared, doc.mDocFolder);
        assertTrue(Arrays.equals(palette, doc.getPalette()));
        assertEquals(4, opened.mPalette.getChildCount());
    }

    @Test
    public void survivesRecreationMidPainting() {
        // This activity is built with no intent, so it shows the current document.
        ActivityController<PatternActivity> controller = Robolectric.buildActivity(PatternActivity.class).setup();
        pattern = controller.get();
        paint(TestSupport.RED, 180, 130);
        String folder = doc.mDocFolder;
        // Recreation must keep the folder, the red progress and the outline view. The red fill is
        // checked within 8 in the red channel only.
        controller.recreate();
        pattern = controller.get();
        assertEquals(folder, doc.mDocFolder);
        assertEquals(100, doc.getPalettePercent(index(TestSupport.RED)));
        assertEquals(Document.WHAT_VIEW.VIEW_BOUNDS, doc.getWhatView());
        assertTrue(Math.abs(Color.red(shown().getPixel(100, 50)) - Color.red(TestSupport.RED)) < 8);
    }
}
