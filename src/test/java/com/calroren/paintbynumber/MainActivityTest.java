/*
 * Drives the main screen and the pattern screen under Robolectric. It covers the toolbar, the
 * about and support items, and opening pictures from the picker, the camera and the emoji picker.
 * It also covers opening project zips and the grid of saved projects. Results from other
 * activities are delivered by hand with receiveResult, and the started pattern screen is reached
 * through TestSupport helpers.
 */
package com.calroren.paintbynumber;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity main;

    @Before
    public void setUp() {
        // Each test starts from a fresh main screen with paper size and a colour count of four
        // stored in Prefs, so conversions use four colours unless a test changes it.
        main = TestSupport.main().get();
        Prefs.setPaperSize(main, "");
        Prefs.setNumColors(main, 4);
    }

    /**
     * The pattern screen's view must hold a BitmapDrawable for this cast.
     */
    private Bitmap shown(PatternActivity pattern) {
        return ((BitmapDrawable) pattern.mView.getDrawable()).getBitmap();
    }

    @Test
    public void startShowsToolbarButtonsAndSplash() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Paint by Number", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.action_open_zip));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNull(menu.findItem(R.id.privacy_polycy));
        // Without a camera feature the camera button is invisible while the others show; the
        // splash shows while no project has been saved.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.camera).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emoji).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_photo).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());

        // The feature is set before a new activity is built, and the button is checked on that
        // fresh instance.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity withCamera = TestSupport.main().get();
        assertEquals(View.VISIBLE, withCamera.findViewById(R.id.camera).getVisibility());

        // Leaving the main screen and coming back keeps one pair of dividers in the grid.
        ActivityController<MainActivity> screen = TestSupport.main();
        // Two pause and resume cycles must leave exactly two decorations on the grid, so resuming
        // does not add them again.
        screen.pause().resume().pause().resume();
        assertEquals(2, ((RecyclerView) screen.get().findViewById(R.id.projects)).getItemDecorationCount());
    }

    @Test
    public void aboutShowsVersionAndMailsSupport() {
        // The dialog's version and mail lines are checked; a click on the mail line starts a
        // chooser whose wrapped intent is a SENDTO.
        TestSupport.menu(main, R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("v.1.0.45", ((TextView) about.findViewById(R.id.version)).getText().toString());
        TextView email = about.findViewById(R.id.email);
        assertEquals("support@paintapp.example", email.getText().toString());
        email.performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    }

    @Test
    public void supportOpensMailWithVersionSubject() {
        TestSupport.menu(main, R.id.support);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto Uri carries the subject, with the at sign and the spaces percent-encoded.
        assertEquals("mailto:support%40paintapp.example?subject=Paint%20by%20Number%20v.1.0.45", mail.getData().toString());
    }

    @Test
    public void openPictureShowsItInThePatternScreen() throws Exception {
        main.findViewById(R.id.fab_photo).performClick();
        // The photo button opens the document picker limited to images.
        assertEquals("image/*", TestSupport.startedForResult(main, Intent.ACTION_OPEN_DOCUMENT).getType());
        PatternActivity pattern = TestSupport.open(main, TestSupport.quadrants(400, 300));
        assertEquals(400, shown(pattern).getWidth());
        // Pixel (300, 50) lies in the blue upper-right quadrant, and the shown bitmap keeps the
        // full 400-pixel width.
        assertEquals(TestSupport.BLUE, shown(pattern).getPixel(300, 50));
    }

    @Test
    public void openPictureTurnsItUprightByExif() throws Exception {
        File jpeg = TestSupport.write(main, TestSupport.quadrants(400, 300), "turned.jpg");
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Orientation 6 is the EXIF value for a picture that must be turned 90 degrees clockwise,
        // so the opened bitmap swaps width and height.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        main.findViewById(R.id.fab_photo).performClick();
        Intent picker = TestSupport.startedForResult(main, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        Bitmap upright = shown(TestSupport.startNext(main, PatternActivity.class));
        assertEquals(300, upright.getWidth());
        assertEquals(400, upright.getHeight());
        // Turned clockwise: the lower left (yellow) quadrant comes to the upper left.
        int c = upright.getPixel(50, 50);
        // JPEG compression shifts colours, so the check uses ranges rather than one exact value.
        assertTrue(Color.red(c) > 200 && Color.green(c) > 190 && Color.blue(c) < 100);
    }

    @Test
    public void openUndecodableFileToastsOpenError() throws Exception {
        File junk = new File(main.getExternalCacheDir(), "junk.png");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // Text bytes under a picture's file name make a file that cannot be decoded.
            out.write("not a picture".getBytes());
        }
        main.findViewById(R.id.fab_photo).performClick();
        Intent picker = TestSupport.startedForResult(main, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        assertEquals(main.getString(R.string.open_error), ShadowToast.getTextOfLatestToast());
        // The error toast shows and no pattern screen is started.
        assertNull(TestSupport.started(main, PatternActivity.class));
    }

    @Test
    public void cameraShotOpensInThePatternScreen() throws Exception {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.camera).performClick();
        // The click asks for the camera permission; the grant and the result callback are then
        // delivered by hand.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_CAMERA_PERM,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent capture = TestSupport.startedForResult(main, MediaStore.ACTION_IMAGE_CAPTURE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri must come from the app's file provider so that the camera app can write
        // through it.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calroren.paintbynumber.fileprovider", output.getAuthority());
        // The camera app writes the shot through the Uri it was handed.
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(output)) {
            TestSupport.quadrants(320, 240).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data, so the picture can reach the pattern screen only through the
        // file written via the output Uri.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(320, shown(TestSupport.startNext(main, PatternActivity.class)).getWidth());
    }

    @Test
    public void cameraPermissionDeniedShowsAlert() {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.camera).performClick();
        // A request that the user interrupts comes back with no results and opens no camera.
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_CAMERA_PERM, new String[0], new int[0]);
        // The next activity started for a result must not be the capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        main.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_CAMERA_PERM,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A denial shows the no_permission alert and starts no pattern screen.
        assertEquals(main.getString(R.string.no_permission), shadowOf(alert).getMessage().toString());
        assertNull(TestSupport.started(main, PatternActivity.class));
    }

    @Test
    public void noCameraToastsCantCamera() {
        // With no camera feature set, Utils.camera only shows the cantcamera toast.
        Utils.camera(main);
        assertEquals(main.getString(R.string.cantcamera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emojiIsDrawnOnWhiteAndOpens() throws Exception {
        main.findViewById(R.id.emoji).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        EmojiActivity picker = org.robolectric.Robolectric.buildActivity(EmojiActivity.class, request).setup().get();
        View smiley = null;
        // The picker fills in asynchronously, so the test waits up to 100 rounds of 50 ms for an
        // EmojiView to appear.
        for (int i = 0; i < 100 && smiley == null; i++) {
            Thread.sleep(50);
            TestSupport.idle();
            smiley = TestSupport.find(picker.findViewById(R.id.emojiPickerView), v -> v.getClass().getSimpleName().equals("EmojiView"));
        }
        smiley.performClick();
        // A pick finishes the picker with RESULT_OK; its result intent is then handed back to the
        // main screen.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Bitmap emoji = shown(TestSupport.startNext(main, PatternActivity.class));
        assertEquals(2048, emoji.getWidth());
        assertEquals(2048, emoji.getHeight());
        // ORing 0x030303 sets the two low bits of each channel, so a corner of 252 to 255 per
        // channel counts as white; the centre must hold the drawn emoji.
        assertEquals(Color.WHITE, emoji.getPixel(5, 5) | 0x030303);
        assertTrue(emoji.getPixel(1024, 1024) != Color.WHITE);
    }

    @Test
    public void incompleteZipShowsWrongZipAndAddsNoProject() throws Exception {
        ActivityController<MainActivity> screen = TestSupport.main();
        main = screen.get();
        File zip = new File(main.getExternalCacheDir(), "other.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // A zip holding one single-byte entry, which does not make a full project.
            zos.putNextEntry(new ZipEntry("initial.dat"));
            zos.write(1);
        }
        TestSupport.menu(main, R.id.action_open_zip);
        Intent picker = TestSupport.startedForResult(main, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("application/zip", picker.getType());
        // The screen is paused while the result arrives and resumed afterwards.
        screen.pause();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals(main.getString(R.string.wrong_zip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(TestSupport.started(main, PatternActivity.class));
        screen.resume();
        // The splash still shows after resume, so no project reached the grid.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void zipWithAFolderEntryExtractsAgainIntoTheSameFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry("notes/"));
            // A folder entry followed by a file inside that folder.
            zos.putNextEntry(new ZipEntry("notes/a.txt"));
            zos.write(1);
        }
        File folder = new File(main.getCacheDir(), "unzipped");
        // Extracting twice into the same folder must work even though the folder already exists
        // the second time, and the file keeps its one byte.
        for (int i = 0; i < 2; i++)
            Utils.unzip(new ByteArrayInputStream(bytes.toByteArray()), folder);
        assertEquals(1, new File(folder, "notes/a.txt").length());
    }

    /** How many colours of the open project are painted. */
    private static int painted() {
        // Integer division by 100 counts only colours whose percent has reached 100, so a percent
        // of 99 adds 0 and one of 100 adds 1.
        int n = 0;
        for (int i = 0; i < Document.getInstance().getPalette().length / 3; i++)
            n += Document.getInstance().getPalettePercent(i) / 100;
        return n;
    }

    @Test
    public void projectsGridListsNewestFirstOpensAndDeletes() throws Exception {
        PatternActivity first = TestSupport.open(main, TestSupport.quadrants(400, 300));
        TestSupport.convert(first);
        // Each conversion saves into its own project folder, read from mDocFolder right after the
        // conversion.
        File older = new File(main.getFilesDir(), Document.getInstance().mDocFolder);
        Prefs.setNumColors(main, 3);
        TestSupport.convert(first);
        File newer = new File(main.getFilesDir(), Document.getInstance().mDocFolder);
        // Paint one area of the newer project: the swatch that fits is found as a user would.
        for (int i = 0; i < 3 && painted() == 0; i++) {
            first.mPalette.getChildAt(i).performClick();
            TestSupport.tap(first, 220, 130);
        }
        assertEquals(1, painted());
        // The percents are reset before the project is reopened, so the 1 seen after opening has
        // to come from the saved project.
        Document.getInstance().resetPallletePercents();
        // Setting the older project's converted file far back in time makes the newer project sort
        // first.
        Document.getConverteFile(older).setLastModified(1000000000000L);

        MainActivity again = TestSupport.main().get();
        RecyclerView grid = again.findViewById(R.id.projects);
        assertEquals(View.GONE, again.findViewById(R.id.splash).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        View top = grid.getLayoutManager().findViewByPosition(0);
        // The top entry is the newer project, converted with three colours.
        assertEquals("3 colors", ((TextView) top.findViewById(R.id.info)).getText().toString());
        assertNotNull(((android.widget.ImageView) top.findViewById(R.id.imageView)).getDrawable());

        top.performClick();
        TestSupport.startNext(again, PatternActivity.class);
        assertEquals(newer.getName(), Document.getInstance().mDocFolder);
        // Three colours give a palette of 9 ints.
        assertEquals(9, Document.getInstance().getPalette().length);
        assertEquals(1, painted());

        top.findViewById(R.id.deleteButton).performClick();
        // Confirming the delete removes only the newer project's folder, and after idling the grid
        // drops to one item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
