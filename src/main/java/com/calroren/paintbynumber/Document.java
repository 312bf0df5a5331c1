/*
 * Keeps one shared paint-by-number project in memory: the source photo, its color-reduced version,
 * the outline image the user fills in, the flat RGB palette, how far each color is done, and the
 * numbered region fragments. A background task runs Processor.convert, then switches to the
 * outline view and saves the project. Taps copy pixels of the matching color from the converted
 * image into the outline and save progress. Each project is a ".ProjectN" folder of fixed file
 * names, written by save, read by load, and packed into or read from a zip. setView must come
 * first for the methods that read mActivity.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Toast;

import androidx.print.PrintHelper;

import com.calroren.pbnlib.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Singleton: every screen reaches the same state through getInstance(), so loading, converting and
 * painting all act on the one current project.
 */
public class Document {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final Document ourInstance = new Document();

    /**
     * File layout inside a project folder. The initial image is a JPEG. The converted image is a
     * PNG held as the one entry of a zip. Bounds is the unpainted outline and progress is the
     * painted outline, both JPEG. Palette and palette-percent files are an int count followed by
     * that many ints. Frags is written by Fragments.save and centers is the older x, y, color
     * triple format. Thumb is a JPEG 320 pixels wide.
     */
    private static final String INITIAL_NAME = "initial.dat";
    private static final String CONVERTED_NAME = "converted.dat";
    private static final String BOUNDS_NAME = "bounds.dat";
    private static final String PROGRESS_NAME = "progress.dat";
    private static final String FRAGS_NAME = "frags.dat";
    private static final String PALETTE_PERCENT_NAME = "palette_per.dat";
    private static final String CENTERS_NAME = "centers.dat";
    private static final String PALETTE_NAME = "palette.dat";
    private static final String THUMB_NAME = "thumb.dat";
    /**
     * Bundle key under which the current project folder name survives activity recreation.
     */
    private static final String DOC_FOLDER = "DOC_FOLDER";

    /**
     * Every project is a subfolder of the app's private files directory, named by getDocFolder.
     */
    public static File getProjectsPath(Activity activity) {
        return activity.getFilesDir();
    }

    static File getConverteFile(File project) {
        return new File(project, CONVERTED_NAME);
    }

    public static Document getInstance() {
        return ourInstance;
    }

    /**
     * VIEW_KEY has no stored bitmap: getBitmap falls back to the initial image for it, setWhatView
     * ignores it, and only saveBitmap renders it, on the fly.
     */
    public enum WHAT_VIEW {
        VIEW_INITIAL,
        VIEW_CONVERTED,
        VIEW_BOUNDS,
        VIEW_KEY
    }

    /**
     * A missing array or an index at or past its length gives 0, so callers can ask before a
     * palette is loaded.
     */
    public int getPalettePercent(int index) {
        if (mPalettePercent == null || mPalettePercent.length <= index)
            return 0;
        return mPalettePercent[index];
    }

    public enum COLOR_CODES {
        NONE, RAL, RGB, HEX, PANTON_FHI
    }

    /**
     * Zeroes the percentages in place and keeps the array length; nothing is written to disk until
     * the next savePalettePercent.
     */
    public void resetPallletePercents() {
        if (mPalettePercent != null) {
            for (int i = 0, n = mPalettePercent.length; i < n; i++)
                mPalettePercent[i] = 0;
        }
    }

    /**
     * Stays null until setWhatView finds a bitmap for the requested view; drawNumbers compares
     * against it.
     */
    private WHAT_VIEW mWhatView;
    private Bitmap mInitialBitmap = null;
    private Bitmap mConvertedBitmap = null;
    /**
     * The outline the user paints into. setBitmap, loadBounds and loadProgress each keep it
     * mutable, because fillColor and correctBorders write pixels into it.
     */
    private Bitmap mBoundsBitmap = null;

    private TouchImageView mView = null;
    private PatternActivity mActivity = null;
    /**
     * Flat r, g, b triples, so the color count is length / 3 and color i sits at indexes 3i to
     * 3i+2.
     */
    int[] mPalette = null;
    /**
     * One value per palette color, 0 to 100; fillColor sets 100, and solved() is true once every
     * entry reaches 100.
     */
    int[] mPalettePercent = null;
    Fragments mFragments = new Fragments();
    /**
     * Display name per palette color, built by ColorsNames; a name with a newline is drawn on two
     * lines in the key.
     */
    String[] mColorNames = null;
    /**
     * Percentage of outline pixels that equal the converted image, refreshed by each successful
     * fill.
     */
    float mFillPercent = 0.0f;

    /**
     * Folder name, not a path; null makes the next getDocFolder create a fresh ".ProjectN" folder.
     */
    String mDocFolder = null;
    /**
     * Set by loadPalette when the percent file is missing or its count disagrees with the palette;
     * load and save clear it.
     */
    private boolean mOldDocument = false;

    /**
     * Replaces any previous progress with a zeroed array of one slot per triple, e.g. 36 ints give
     * 12 colors at 0 percent.
     */
    public void setPalette(int[] palette) {
        mPalette = palette;
        mPalettePercent = new int[palette.length / 3];
    }

    public void setCenters(Fragments frgaments) {
        this.mFragments = frgaments;
    }

    public int[] getPalette() {
        return mPalette;
    }

    /**
     * Hooks the view so the number overlay is drawn every time it redraws; the activity is kept
     * even when the view is null.
     */
    public void setView(PatternActivity activity, TouchImageView view) {
        mActivity = activity;
        mView = view;
        if (view != null) {
            view.setOnDrawImageViewListener(new TouchImageView.OnDrawImageViewListener() {
                @Override
                public void onDraw(Canvas canvas, Context context) {
                    drawNumbers(canvas, false, context);
                }

            });
        }
    }

    /**
     * The parse is (bounds view and not solved) or paint. On screen, numbers show only over the
     * outline while colors remain; paint = true forces them for exports and printing.
     */
    private void drawNumbers(Canvas canvas, boolean paint, Context context) {
        if (mWhatView == Document.WHAT_VIEW.VIEW_BOUNDS && !solved() || paint) {
            mFragments.drawNumbers(canvas, context);
        }
    }

    /**
     * Reads the singleton's array, which is this instance. An empty array counts as solved, and
     * the array must already exist.
     */
    public boolean solved() {
        for (int p : getInstance().mPalettePercent) {
            if (p < 100)
                return false;
        }
        return true;
    }

    /**
     * Bitmaps are stored by reference. A new outline is made mutable for painting and written at
     * once to bounds.dat as the project's clean outline. That path goes through
     * getDocFolder(mActivity), so setView must have run, and with no current folder a new one is
     * created.
     */
    public void setBitmap(Bitmap bitmap, WHAT_VIEW whatView) {

        switch (whatView) {
            case VIEW_INITIAL:
                mInitialBitmap = bitmap;
                break;
            case VIEW_CONVERTED:
                mConvertedBitmap = bitmap;
                break;
            case VIEW_BOUNDS:
                mBoundsBitmap = bitmap;
                if (!mBoundsBitmap.isMutable()) {
                    mBoundsBitmap = mBoundsBitmap.copy(mBoundsBitmap.getConfig(),true);
                }
                saveBounds(getDocFolder(mActivity));
                break;
        }
    }


    /**
     * VIEW_KEY and any other value fall through to the initial image.
     */
    public Bitmap getBitmap(WHAT_VIEW whatView) {
        switch (whatView) {
            case VIEW_INITIAL:
                return mInitialBitmap;
            case VIEW_CONVERTED:
                return mConvertedBitmap;
            case VIEW_BOUNDS:
                return mBoundsBitmap;
        }
        return mInitialBitmap;
    }

    /**
     * An empty paper-size preference returns the original bitmap itself. Otherwise a new ARGB
     * image of the getOutputSize dimensions is drawn, stretched over the whole target.
     * getOutputSize already keeps the photo's aspect ratio, so nothing is distorted, and an
     * unknown size name yields an equal-size copy.
     */
    public Bitmap getScaledInitialBitmap(Context context) {
        String paperSize = Prefs.getPaperSize(context);
        if (paperSize.isEmpty())
            return mInitialBitmap;
        Point targetSize = getOutputSize(paperSize);

        Bitmap res = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        Paint bmPaint = new Paint();
        bmPaint.setAntiAlias(true);
        bmPaint.setDither(true);
        canvas.drawBitmap(mInitialBitmap,
                new Rect(0,0, mInitialBitmap.getWidth(), mInitialBitmap.getHeight()),
                new Rect(0,0, targetSize.x, targetSize.y),
                bmPaint);
        return res;
    }

    public WHAT_VIEW getWhatView() {
        return mWhatView;
    }

    /**
     * The view changes only when the requested image exists, so asking for the outline before a
     * conversion leaves mWhatView and the screen unchanged. The palette bar follows whether a
     * converted image exists, whatever was asked.
     */
    public void setWhatView(WHAT_VIEW whatView) {
        Bitmap bitmap = null;
        switch (whatView) {
            case VIEW_INITIAL:
                bitmap = mInitialBitmap;
                break;
            case VIEW_CONVERTED:
                bitmap = mConvertedBitmap;
                break;
            case VIEW_BOUNDS:
                bitmap = mBoundsBitmap;
                break;
        }
        if (bitmap != null) {
            mWhatView = whatView;
            if (mView != null) {
                mView.setImageBitmap(bitmap);
                mView.invalidate();
            }
        }
        // Runs even when nothing switched, and needs mActivity set by setView.
        mActivity.showPalette(mConvertedBitmap != null);
    }

    private void updateView() {
        if (mView != null)
            mView.invalidate();
    }

    /**
     * The photo passes through Utils.removeExif before decoding. The old conversion and outline
     * are dropped so they never show with the new photo. mDocFolder is kept; convert's newProject
     * flag decides whether results go to a new folder.
     */
    public void loadImage(Uri imgUri, Activity activity) {
        setBitmap(Utils.decodeUri(Utils.removeExif(imgUri, activity), activity), Document.WHAT_VIEW.VIEW_INITIAL);
        mConvertedBitmap = null;
        mBoundsBitmap = null;
    }

    /**
     * When newProject is true, mDocFolder is cleared so the conversion is saved into a new project
     * folder and does not overwrite the current one, and the current outlines are dropped so that
     * correctBorders does not stamp the new ones into them.
     */
    public void convert(Activity activity, int numColors, boolean newProject, final View.OnClickListener onOkClickListener) {
        if (newProject) {
            mDocFolder = null;
            mBoundsBitmap = null;
        }
        AsyncConvert convertTask = new AsyncConvert(activity, numColors, onOkClickListener);
        convertTask.execute();

    }

    /**
     * x and y are bitmap pixel coordinates. The tap is accepted only when the converted pixel's
     * nearest palette color is the selected colorIndex; otherwise the device beeps and vibrates.
     * On success every pixel of that color in the whole image is painted, not just the tapped
     * region. The color is then marked 100 percent and the overall fill percentage is recounted.
     */
    public void fillColor(Activity activity, int x, int y, int colorIndex) {
        if (mConvertedBitmap == null || mBoundsBitmap == null)
            return;
        int bmWidth = mBoundsBitmap.getWidth();
        int bmHeight = mBoundsBitmap.getHeight();
        if (x < 0 || x >= bmWidth || y < 0 || y >= bmHeight)
            return;
        if (colorIndex == -1)
            return;
        int clr = mConvertedBitmap.getPixel(x, y);
        int r = Color.red(clr);
        int g = Color.green(clr);
        int b = Color.blue(clr);
        int count = mPalette.length/3;
        int found = -1;
        // Starting at MAX_VALUE means the first entry always wins, and the strict less-than keeps
        // the lower index on a tie. Example: touched (10,0,0) against entry (13,4,0) gives 9 + 16
        // + 0 = 25.
        int dist = Integer.MAX_VALUE;
        // nearest palette entry to the touched color
        for (int i = 0; i < count; i++ ) {
            int r2 = mPalette[i * 3];
            int g2 = mPalette[i * 3 + 1];
            int b2 = mPalette[i * 3 + 2];
            int dr = r2 - r;
            int dg = g2 - g;
            int db = b2 - b;
            int d = dr*dr + dg*dg + db*db;
            if (d < dist) {
                found = i;
                dist = d;
            }
        }
        if (found != colorIndex) {
            Utils.beep();
            Utils.vibrate(activity);
            return;
        }
        // The scan works one row at a time with two width-sized buffers, so it never copies the
        // whole bitmap into an int array.
        int n = 0;
        int[] bmData = new int[bmWidth];
        int[] bndData = new int[bmWidth];
        for (int yy = 0; yy < bmHeight; yy++) {
            mConvertedBitmap.getPixels(bmData, 0, bmWidth, 0, yy, bmWidth, 1);
            mBoundsBitmap.getPixels(bndData, 0, bmWidth, 0, yy, bmWidth, 1);
            for (int xx = 0; xx < bmWidth; xx++) {
                int clr2 = bmData[xx];
                // A pixel matches when each channel differs from the touched color by at most 3.
                // Touched (100,50,20) matches (103,47,20) but not (104,50,20).
                if (Math.abs(r-Color.red(clr2)) < 4 &&
                        Math.abs(g-Color.green(clr2)) < 4 &&
                        Math.abs(b-Color.blue(clr2)) < 4) {
                    bndData[xx] = clr2;
                }

                // Counts every pixel whose outline already equals the converted image, including
                // earlier fills and pixels just copied. For example, 200000 equal pixels in a 1000
                // x 800 image give 25.0 percent.
                if (bndData[xx] == bmData[xx])
                    n++;
            }
            mBoundsBitmap.setPixels(bndData, 0, bmWidth, 0, yy, bmWidth, 1);
        }
        mPalettePercent[found] = 100;
        mFillPercent = 100.0f * n / (bmWidth * bmHeight);
        // No pixel equal to the converted image means nothing worth saving, so the disk copy is
        // left alone.
        if (n > 0)
            saveProgress(getDocFolder(activity));
    }

    /**
     * Needs the view passed to setView; returns early while it has no drawable to zoom.
     */
    public void zoomToMax() {
        if (mView.getDrawable() == null) {
            return;
        }
        mView.animToZoom(6.0f);
    }

    /**
     * Reuses the named folder only if it still exists on disk. Otherwise it probes ".Project1",
     * ".Project2" and so on, creates the first free name, and records it. Even read-only callers
     * such as progressExist can create a folder this way.
     */
    private File getDocFolder(Activity activity) {
        File docFolder;
        if (mDocFolder != null) {
            File f = new File(getProjectsPath(activity), mDocFolder);
            if (f.exists()) {
                return new File(getProjectsPath(activity), mDocFolder);
            }
        }
        int i = 1;
        do {
            docFolder = new File(getProjectsPath(activity), ".Project" + Integer.toString(i++));
        } while (docFolder.exists());
        docFolder.mkdirs();
        mDocFolder = docFolder.getName();

        return docFolder;
    }

    /**
     * Writes every part except bounds.dat, which setBitmap, rebuildBorders and correctBorders
     * maintain. The percentages are written twice, once inside saveProgress and once directly, and
     * the thumbnail is always regenerated.
     */
    void save(Activity activity) {
        mOldDocument = false;
        File folder = getDocFolder(activity);
        saveInitial(folder);
        saveConverted(folder);
        saveProgress(folder);
        savePalette(folder);
        savePalettePercent(folder);
        saveCenters(folder);
        storeThumb(folder, true);
    }

    /**
     * progress.dat, the painted outline, wins over bounds.dat, so the clean outline is only read
     * into memory when nothing has been painted yet. Each loader swallows its own errors, so a
     * missing file leaves that field as it was. The folder name is recorded only after all parts
     * are read, and the thumbnail is written only if absent.
     */
    void load(Activity activity, File folder) {
        mOldDocument = false;
        loadInitial(activity, folder);
        loadConverted(activity, folder);
        File f = new File(folder, PROGRESS_NAME);
        if (f.exists())
            loadProgress(folder);
        else
            loadBounds(activity, folder);

        loadPalette(activity, folder);
        loadCenters(activity, folder);
        mDocFolder = folder.getName();
        storeThumb(folder, false);
    }

    /**
     * A missing file leaves mInitialBitmap unchanged; data that BitmapFactory cannot decode sets
     * it to null.
     */
    void loadInitial(Activity activity, File folder) {
        try {
            FileInputStream in = new FileInputStream(new File(folder, INITIAL_NAME));
            mInitialBitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Reads only the first zip entry, matching the single entry that saveConverted writes.
     */
    void loadConverted(Activity activity, File folder) {
        try {
            FileInputStream in = new FileInputStream(new File(folder, CONVERTED_NAME));
            ZipInputStream zipFile = new ZipInputStream(new BufferedInputStream(in));
            zipFile.getNextEntry();
            mConvertedBitmap = BitmapFactory.decodeStream(zipFile);
            zipFile.closeEntry();
            zipFile.close();
            in.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * A mutable copy is taken because fills are written into this bitmap. If decoding yields null,
     * isMutable throws and is caught, leaving the field null.
     */
    void loadBounds(Activity activity, File folder) {
        try {
            FileInputStream in = new FileInputStream(new File(folder, BOUNDS_NAME));
            mBoundsBitmap = BitmapFactory.decodeStream(in);
            if (!mBoundsBitmap.isMutable()) {
                mBoundsBitmap = mBoundsBitmap.copy(mBoundsBitmap.getConfig(),true);
            }

            in.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * The count is checked against the file size before allocating. Example: 48 ints need at least
     * 4 + 192 = 196 bytes. The long cast keeps length * 4 from overflowing. Any IOException is
     * swallowed and leaves earlier fields as they were.
     */
    void loadPalette(Activity activity, File folder) {
        try {
            File paletteFile = new File(folder, PALETTE_NAME);
            FileInputStream in = new FileInputStream(paletteFile);
            DataInputStream dis = new DataInputStream(in);
            int length = dis.readInt();
            if (length < 0 || (long) length * 4 > paletteFile.length() - 4) {
                dis.close();
                in.close();
                throw new IOException("Invalid palette length");
            }
            mPalette = new int[length];
            for (int i = 0; i < length; i++)
                mPalette[i] = dis.readInt();
            dis.close();
            in.close();

            File fle = new File(folder, PALETTE_PERCENT_NAME);
            if (fle.exists()) {
                in = new FileInputStream(fle);
                dis = new DataInputStream(in);
                int l = dis.readInt();
                // Saved percentages are used only when their count equals the number of palette
                // colors; otherwise they start at zero and the document is flagged as old.
                if (l == length / 3) {
                    mPalettePercent = new int[l];
                    for (int i = 0; i < l; i++)
                        mPalettePercent[i] = dis.readInt();
                } else {
                    mOldDocument = true;
                    mPalettePercent = new int[mPalette.length / 3];
                }
                dis.close();
                in.close();
            } else {
                mOldDocument = true;
                mPalettePercent = new int[mPalette.length / 3];
            }

            // Color names are rebuilt on every load, so they follow the current color-code
            // preference rather than whatever was set when the project was saved.
            mColorNames = new ColorsNames(activity, ColorsNames.COLORS_SET.COLORS_RAL).getColorsNames(mPalette, Prefs.getColorCodes(activity));
        }  catch (IOException ex) {
        }
    }

    /**
     * Reads just the palette header, so a project list can show color counts without loading
     * images; any failure gives 0.
     */
    int loadNumColors(Activity activity, File folder) {
        try {
            FileInputStream in = new FileInputStream(new File(folder, PALETTE_NAME));
            DataInputStream dis = new DataInputStream(in);
            int l = dis.readInt();
            dis.close();
            in.close();
            return l / 3;
        }  catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Clears first, so a read error leaves an empty fragment list rather than a mix of two
     * projects. frags.dat is preferred; centers.dat is read only when frags.dat is absent.
     */
    void loadCenters(Activity activity, File folder) {
        mFragments.clear();
        File fl = new File(folder, FRAGS_NAME);
        boolean exists = fl.exists();
        try {
            if (exists) {
                FileInputStream in = new FileInputStream(fl);
                DataInputStream dis = new DataInputStream(in);
                mFragments.read(dis);
                dis.close();
                in.close();
            } else {
                // older projects store x, y, color triples
                FileInputStream in = new FileInputStream(new File(folder, CENTERS_NAME));
                DataInputStream dis = new DataInputStream(in);
                // The header counts ints, not triples: a header of 30 yields 10 fragments, each
                // added with 0 as its third argument.
                int l = dis.readInt();
                for (int i = 0; i < l/3; i++) {
                    int x = dis.readInt();
                    int y = dis.readInt();
                    int c = dis.readInt();
                    mFragments.addFragment(x, y, 0, c);
                }
                dis.close();
                in.close();
            }
        } catch (Exception ex) {
            ;
        }
    }

    void loadCentersOld(Activity activity, File folder) {
    }

    /**
     * JPEG at quality 85, so the stored photo is a lossy copy of the decoded one.
     */
    void saveInitial(File folder) {
        if (mInitialBitmap == null)
            return;
        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, INITIAL_NAME));
            mInitialBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fo);
            fo.close();
        }catch (Exception ex) {
            ;
        }
    }

    /**
     * PNG is lossless and ignores the quality argument, so the palette colors come back exactly
     * and fillColor's nearest-color match still works after a reload. The stream is zipped under
     * the same name as the file.
     */
    void saveConverted(File folder) {
        if (mConvertedBitmap == null)
            return;
        try {
            FileOutputStream fop = new FileOutputStream(new File(folder, CONVERTED_NAME));
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fop));
            zos.putNextEntry(new ZipEntry(CONVERTED_NAME));
            mConvertedBitmap.compress(Bitmap.CompressFormat.PNG, 85, zos);
            zos.close();
            fop.close();
        }catch (Exception ex) {
        }
    }

    /**
     * Writes whatever the outline currently holds. setBitmap calls it right after installing a new
     * outline, while it is still unpainted.
     */
    void saveBounds(File folder) {
        if (mBoundsBitmap == null)
            return;
        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, BOUNDS_NAME));
            mBoundsBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fo);
            fo.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Numbers are forced on (paint = true), so an exported outline carries them even after the
     * picture is solved.
     */
    private Bitmap createBoundsBitmap(Context context) {
        Bitmap bndBitmap = Bitmap.createBitmap(mBoundsBitmap);
        Canvas  bndCanvas = new Canvas(bndBitmap);
        drawNumbers(bndCanvas, true, context);
        return bndBitmap;
    }

    /**
     * Same layout as the palette file: a count, then one int per color.
     */
    void savePalettePercent(File folder) {
        if (mPalettePercent == null)
            return;
        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, PALETTE_PERCENT_NAME));
            DataOutputStream dos = new DataOutputStream(fo);
            int l = mPalettePercent.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++)
                dos.writeInt(mPalettePercent[i]);
            dos.close();
            fo.close();
        } catch (Exception ex) {
            ;
        }
    }
    /**
     * Writes as many zeros as the in-memory array has entries, without touching memory. restore
     * and saveToTempZip use it so the project, or the exported copy, opens with nothing marked
     * done.
     */
    void saveZeroPalettePercent(File folder) {
        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, PALETTE_PERCENT_NAME));
            DataOutputStream dos = new DataOutputStream(fo);
            int l = mPalettePercent.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++)
                dos.writeInt(0);
            dos.close();
            fo.close();
        } catch (Exception ex) {
            ;
        }
    }

    void savePalette(File folder) {
        if (mPalette == null)
            return;
        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, PALETTE_NAME));
            DataOutputStream dos = new DataOutputStream(fo);
            int l = mPalette.length;
            dos.writeInt(l);
            for (int i = 0; i < l; i++)
                dos.writeInt(mPalette[i]);
            dos.close();
            fo.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Always writes the newer frags.dat layout, so saving an old centers.dat project moves it to
     * the new format.
     */
    void saveCenters(File folder) {
        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, FRAGS_NAME));
            DataOutputStream dos = new DataOutputStream(fo);
            mFragments.save(dos);
            dos.close();
            fo.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Stores the painted outline, then the percentages, so the two stay in step on disk. With no
     * outline in memory, neither is written.
     */
    void saveProgress(File folder) {
        if (mBoundsBitmap == null)
            return;

        try {
            FileOutputStream fo = new FileOutputStream(new File(folder, PROGRESS_NAME));
            mBoundsBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fo);
            fo.close();
        } catch (Exception ex) {
            ;
        }
        savePalettePercent(folder);
    }

    /**
     * Same mutable-copy rule as loadBounds, because painting continues on the loaded image.
     */
    void loadProgress(File folder) {
        try {
            FileInputStream in = new FileInputStream(new File(folder, PROGRESS_NAME));
            mBoundsBitmap = BitmapFactory.decodeStream(in);
            if (!mBoundsBitmap.isMutable()) {
                mBoundsBitmap = mBoundsBitmap.copy(mBoundsBitmap.getConfig(),true);
            }
            in.close();
        } catch (Exception ex) {
            ;
        }
    }

    void deleteProgress(Activity activity) {
        File folder = getDocFolder(activity);
        new File(folder, PROGRESS_NAME).delete();
    }

    /**
     * Reloads the clean outline into memory, deletes the painted copy, and writes zero percentages
     * to disk. The in-memory percentages and color-done marks are not cleared here;
     * resetPallletePercents does that. mFillPercent is reset.
     */
    void restore(Activity activity) {
        File folder = getDocFolder(activity);
        loadBounds(activity, folder);
        deleteProgress(activity);
        saveZeroPalettePercent(getDocFolder(activity));
        mFillPercent = 0.0f;
    }

    /**
     * force = false keeps an existing thumbnail. Height keeps the aspect ratio at a fixed width of
     * 320, e.g. 1600 x 1200 gives 320 x 240. Throwable is caught so running out of memory while
     * scaling only skips the thumbnail.
     */
    void storeThumb(File folder, boolean force) {
        File fle = new File(folder, THUMB_NAME);
        if (!force && fle.exists())
            return;
        if (mConvertedBitmap == null)
            return;
        try {
            FileOutputStream fos = new FileOutputStream(fle);
            final int NM = 320;
            int h = NM * mConvertedBitmap.getHeight() / mConvertedBitmap.getWidth();
            Bitmap bmp = Bitmap.createScaledBitmap(mConvertedBitmap, NM, h, true);
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
        } catch (Throwable th) {
            ;
        }
    }

    /**
     * When the thumbnail is missing, the folder's converted image is loaded into mConvertedBitmap
     * to build it. This replaces the current project's converted image as a side effect. null
     * means neither a thumbnail nor a converted image was available.
     */
    Bitmap getThumb(Activity activity, File folder) {
        File fle = new File(folder, THUMB_NAME);
        if (!fle.exists()) {
            loadConverted(activity, folder);
            storeThumb(folder, true);
        }
        if (!fle.exists())
            return null;
        try {
            FileInputStream in = new FileInputStream(fle);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Lays the palette out in a grid: margin l = w / 48, two columns on portrait canvases and
     * three otherwise, and a row height of 1/24 or 1/16 of the usable height. Past 48 colors it
     * shrinks to 1/32 or 1/22. On a 2480 x 3508 page this gives l = 51, sz = 141 and column width
     * d = 1189. mPalette and mColorNames must both cover every color.
     */
    void drawKeys(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int l = w/48;
        int n = w < h ? 2 : 3;
        int sz = (h - 2*l)/(n == 2 ? 24 : 16);
        int d = (w - 2 * l ) / n;
        int numColors = mPalette.length / 3;
        if (numColors > 48)
            sz = (h - 2*l)/(n == 2 ? 32 : 22);
        int px = l;
        int py = l;
        for (int i = 0; i < numColors; i++) {
            if (i != 0) {
                // Colors fill left to right and wrap every n entries, so with two columns colors 0
                // and 1 share the first row and color 2 starts the second.
                if (i % n == 0 && i != 0) {
                    py += sz;
                    px = l;
                } else
                    px += d;
            }
            Rect rc = new Rect(px, py, px + sz, py + sz);
            rc.inset(sz/10, sz/10);
            Paint pnt = new Paint();
            int clr = Color.rgb(mPalette[i*3], mPalette[i*3+1], mPalette[i*3+2]);
            pnt.setColor(clr);
            pnt.setStyle(Paint.Style.FILL);
            canvas.drawRect(rc, pnt);
            // Dark text on swatches whose brightest channel exceeds 128, white text otherwise, so
            // the number stays readable on both.
            if (Math.max(Color.red(clr), Math.max(Color.green(clr), Color.blue(clr))) > 128)
                pnt.setColor(Color.BLACK);
            else
                pnt.setColor(Color.WHITE);
            float ts = sz / 3.0f + 3;
            pnt.setTextSize(ts);
            pnt.setHinting(Paint.HINTING_ON);
            pnt.setTextAlign(Paint.Align.CENTER);
            pnt.setTypeface(Typeface.DEFAULT_BOLD);
            float cx = (rc.left + rc.right)/2.0f;
            // Adding ts before halving lowers the baseline by about half the text size, which
            // roughly centers the digits in the swatch.
            float cy = (rc.top + rc.bottom + ts)/2.0f;

            canvas.drawText(Integer.toString(i + 1), cx, cy, pnt);

            pnt.setColor(Color.BLACK);
            pnt.setTextAlign(Paint.Align.LEFT);
            pnt.setTypeface(Typeface.DEFAULT);

            cx = rc.right + l;
            cy = (rc.top + rc.bottom + ts)/2.0f;
            // Two-line names are drawn at the base text size. The first baseline is raised by half
            // a line so the pair stays centered on the swatch. Single-line names are drawn at 1.2
            // times the size.
            if (mColorNames[i].indexOf("\n") != -1) {

                pnt.setTextSize(ts);
                cy = cy - (pnt.descent() - pnt.ascent()) / 2.0f;
                String[] ss= mColorNames[i].split("\n");
                for (String s : ss) {
                    canvas.drawText(s, cx, cy,pnt);
                    cy += pnt.descent() - pnt.ascent();
                }
            } else {
                pnt.setTextSize(ts * 1.2f);
                canvas.drawText(mColorNames[i], cx, cy, pnt);
            }
        }
    }

    /**
     * The stage sits in a one-element array so Processor.convert can update it from the worker
     * thread while a Timer thread polls it. Only stages 1 to 4 have progress texts.
     */
    private class AsyncConvert extends MyAsyncTask<Void, Void, Void> {

        int[] mStage = new int[] {0};
        int mPrevStage = 0;
        Timer mTimer = null;
        Activity mActivity;
        int mNumColors;
        View.OnClickListener mPosListener;

        AsyncConvert(Activity activity, int nmColors, final View.OnClickListener pos_listener) {
            mActivity = activity;
            mPosListener = pos_listener;
            mStage[0] = 0;
            mNumColors = nmColors;
        }

        /**
         * The dialog is shown before the task starts, and the polling timer begins with it.
         */
        protected void onPreExecute() {
            MyProgressDialog.show(mActivity, R.string.processing);
            super.onPreExecute();

            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    if (mStage[0] != mPrevStage) {
                        mPrevStage = mStage[0];
                        int r = 0;
                        switch (mPrevStage) {
                            case 1:
                                r = R.string.stage_opt_colors;
                                break;
                            case 2:
                                r = R.string.stage_templates;
                                break;
                            case 3:
                                r = R.string.stage_smooth;
                                break;
                            case 4:
                                r = R.string.stage_bounds;
                                break;
                        }
                        final String s = mActivity.getString(r);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                MyProgressDialog.seText(s);
                            }
                        });
                    }
                }
            };
            // The first poll comes after 3 seconds, then one every second. A stage that starts and
            // ends between polls is never shown.
            mTimer.schedule(task, 3000,1000);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mTimer.cancel();
            MyProgressDialog.hide();
            Document.getInstance().setWhatView(Document.WHAT_VIEW.VIEW_BOUNDS);
            mFillPercent = 0.0f;
            super.onPostExecute(aVoid);
            save(mActivity);
            new MyToastAlert(mActivity, R.string.tip, "switch_view_tip", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Document.getInstance().setWhatView(Document.WHAT_VIEW.VIEW_CONVERTED);
                    if (mPosListener != null)
                        mPosListener.onClick(null);
                }
            });

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Processor.convert(mActivity, mStage, mNumColors);
            mColorNames = new ColorsNames(mActivity, ColorsNames.COLORS_SET.COLORS_RAL).getColorsNames(mPalette, Prefs.getColorCodes(mActivity));
            return null;
        }
    }

    /**
     * The outline is exported with numbers, the converted image as it is, and the key drawn onto a
     * blank image. Any other view gives "". Sharing writes to a temporary name; saving picks a
     * unique image name, asks the media scanner to index the file and shows its path. Any failure
     * returns "".
     */
    public String saveBitmap(Activity context, WHAT_VIEW whatBitmap, boolean share) {
        Bitmap bmpOut = null;
        int r = 0;
        switch (whatBitmap) {
            case VIEW_BOUNDS:
                bmpOut = createBoundsBitmap(context);
                r = R.string.view_bounds;
                break;
            case VIEW_CONVERTED:
                bmpOut = mConvertedBitmap;
                r = R.string.view_converted;
                break;
            case VIEW_KEY:
                bmpOut = generateKey();
                r = R.string.key;
                break;
        }
        if (bmpOut == null) return "";
        String subFolder = context.getString(r);
        String path;
        if (!share)
            path = Utils.uniqueImageFileName(context, subFolder, ".jpg");
        else {
            subFolder = context.getString(r);
            path = Utils.uniqueTmpFileName(context, subFolder, ".jpg");
        }
        try {
            FileOutputStream fo = new FileOutputStream(new File(path));
            bmpOut.compress(Bitmap.CompressFormat.JPEG, 85, fo);
            fo.close();
            if (!share) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(new File(path)));
                context.sendBroadcast(mediaScanIntent);
                Toast toast = Toast.makeText(context, context.getString(R.string.savedas) + " " + path, Toast.LENGTH_LONG);
                toast.show();
            }
            return path;
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * The subject is the file name without its last four characters, the ".jpg" that saveBitmap
     * adds.
     */
    public void shareBitmap( Activity activity, WHAT_VIEW what) {
        String path = saveBitmap(activity, what, true);
        if (path.isEmpty()) return;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(activity, new File(path)));
        i.setType("image/jpeg");
        File f = new File(path);
        String subject = f.getName();
        subject = subject.substring(0, subject.length()-4);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(i, activity.getText(R.string.share)));
    }

    /**
     * The outline goes through the PDF adapter so the numbers are printed too. The converted image
     * goes to PrintHelper scaled to fit, and other views print nothing.
     */
    public void printBitmap( Activity activity, WHAT_VIEW what) {
        if (what == WHAT_VIEW.VIEW_BOUNDS) {
            printBounds(activity);
        } else {
            Bitmap bmpOut = null;
            int r = 0;
            switch (what) {
                case VIEW_BOUNDS:
                    bmpOut = mBoundsBitmap;
                    r = R.string.view_bounds;
                    break;
                case VIEW_CONVERTED:
                    bmpOut = mConvertedBitmap;
                    r = R.string.view_converted;
                    break;
            }
            if (bmpOut == null) return;
            String subFolder = activity.getString(r);
            PrintHelper photoPrinter = new PrintHelper(activity);

            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            photoPrinter.printBitmap(subFolder, bmpOut);
        }
    }

    /**
     * Prints the numbered outline as a one-page PDF. The document is rebuilt on every layout pass
     * for the chosen paper and released after each write.
     */
    private void printBounds( Activity activity) {
        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter pda = new PrintDocumentAdapter() {

            PrintedPdfDocument pdfDocument;
            SparseIntArray mWrittenPages = new SparseIntArray();

            // Turns the recorded page indexes into ranges of consecutive pages. Traced: values 0
            // then 1 give the single range 0 to 1; a lone 0, or 0 recorded twice, gives 0 to 0.
            private PageRange[] computeWrittenPages(SparseIntArray pages) {
                List<PageRange> result = new ArrayList<PageRange>();

                int count = pages.size();
                for (int i = 0; i < count; i++) {
                    final int first = pages.valueAt(i);
                    int last = first;
                    int prev = first;
                    while (i < count && (last - prev <= 1)) {
                        int next = pages.valueAt(i);
                        i++;
                        prev = last;
                        last = next;
                    }
                    result.add(new PageRange(first, last));
                }
                PageRange[] finalResult = new PageRange[result.size()];
                result.toArray(finalResult);

                return finalResult;
            }

            private boolean containsPage(PageRange[] pageRanges, int page) {
                for (PageRange pageRange : pageRanges) {
                    if (pageRange.getStart() <= page &&
                            pageRange.getEnd() >= page) {
                        return true;
                    }
                }
                return false;
            }

            // Each layout pass may bring a new paper size or orientation, so the previous PDF is
            // closed and a new one made from the new attributes before the single page is
            // reported.
            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {

                if (pdfDocument != null) pdfDocument.close();
                pdfDocument = new PrintedPdfDocument(activity, newAttributes);

                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                callback.onLayoutFinished(new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1)
                        .build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {

                // Appended under the next free key, so repeated writes record page 0 again rather
                // than replacing it.
                mWrittenPages.append(mWrittenPages.size(),0);
                PdfDocument.Page page = pdfDocument.startPage(0);

                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                Canvas canvas = page.getCanvas();
                Bitmap bitmap = mBoundsBitmap;
                Rect rctPdf = page.getInfo().getContentRect();
                RectF rctDst = new RectF(rctPdf);
                // Letterboxes by comparing aspect ratios through cross-multiplication. A 500 x 800
                // content area and a 1000 x 1000 image fail the test, so nn = (800 - 500) / 2 =
                // 150 and the target becomes a centered 500 x 500 square.
                if (rctPdf.width() * bitmap.getHeight() > rctPdf.height() * bitmap.getWidth()) {
                    int nn = (rctPdf.width() - rctPdf.height() * bitmap.getWidth()/bitmap.getHeight())/2;
                    rctDst.inset(nn,0);
                } else {
                    int nn = (rctPdf.height() - rctPdf.width() * bitmap.getHeight()/bitmap.getWidth())/2;
                    rctDst.inset(0,nn);
                }
                Paint bmPaint = new Paint();
                bmPaint.setAntiAlias(true);
                bmPaint.setDither(true);

                Matrix matrix = new Matrix();

                matrix.setRectToRect(new RectF(0, 0,bitmap.getWidth(), bitmap.getHeight()),
                        rctDst, Matrix.ScaleToFit.CENTER);
                final int saveCount = canvas.getSaveCount();
                canvas.save();
                // Numbers are drawn under the same matrix as the bitmap, so their image-pixel
                // coordinates land on the scaled picture; restoreToCount drops the matrix
                // afterwards.
                canvas.setMatrix(matrix);
                canvas.drawBitmap(bitmap, 0, 0, bmPaint);
                drawNumbers(canvas,true, activity);
                canvas.restoreToCount(saveCount);

                pdfDocument.finishPage(page);

                // The finally block releases the PDF on success and failure alike, so the next
                // onWrite must follow a new onLayout.
                try {
                    pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }
                PageRange[] writtenPages = computeWrittenPages(mWrittenPages);

                callback.onWriteFinished(writtenPages);
            }
        };
        printManager.print(activity.getString(R.string.app_name) + " " + activity.getString(R.string.paint_key), pda, null);
    }

    /**
     * Prints only the color key, on one page sized by the print dialog, and always reports page 0
     * as written.
     */
    public void printKey( Activity activity) {
        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter pda = new PrintDocumentAdapter() {

            PrintedPdfDocument pdfDocument;

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {

                if (pdfDocument != null) pdfDocument.close();
                pdfDocument = new PrintedPdfDocument(activity, newAttributes);

                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                callback.onLayoutFinished(new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1)
                        .build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {

                PdfDocument.Page page = pdfDocument.startPage(0);

                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                drawKeys(page.getCanvas());

                pdfDocument.finishPage(page);

                try {
                    pdfDocument.writeTo(new FileOutputStream(
                            destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }

                callback.onWriteFinished(new PageRange[] {new PageRange(0,0)});
            }
        };
        printManager.print(activity.getString(R.string.app_name) + " " + activity.getString(R.string.key), pda, null);
    }

    /**
     * Two-page PDF: page 0 is the numbered outline and page 1 the key. Only pages the print system
     * asks for are drawn.
     */
    public void printBoundsKey( Activity activity) {
        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter pda = new PrintDocumentAdapter() {

            PrintedPdfDocument pdfDocument;
            SparseIntArray mWrittenPages = new SparseIntArray();

            private PageRange[] computeWrittenPages(SparseIntArray pages) {
                List<PageRange> result = new ArrayList<PageRange>();

                int count = pages.size();
                for (int i = 0; i < count; i++) {
                    final int first = pages.valueAt(i);
                    int last = first;
                    int prev = first;
                    while (i < count && (last - prev <= 1)) {
                        int next = pages.valueAt(i);
                        i++;
                        prev = last;
                        last = next;
                    }
                    result.add(new PageRange(first, last));
                }
                PageRange[] finalResult = new PageRange[result.size()];
                result.toArray(finalResult);

                return finalResult;
            }

            // Range ends are inclusive, so the range 0 to 1 contains both pages.
            private boolean containsPage(PageRange[] pageRanges, int page) {
                for (PageRange pageRange : pageRanges) {
                    if (pageRange.getStart() <= page &&
                            pageRange.getEnd() >= page) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {

                if (pdfDocument != null) pdfDocument.close();
                pdfDocument = new PrintedPdfDocument(activity, newAttributes);

                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                callback.onLayoutFinished(new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(2)
                        .build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {

                for (int i = 0; i < 2; i++) {
                    if (containsPage(pages, i)) {
                        // Records each page index as it is drawn, so computeWrittenPages reports
                        // exactly the requested pages.
                        mWrittenPages.append(mWrittenPages.size(), i);
                        PdfDocument.Page page = pdfDocument.startPage(i);

                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            pdfDocument.close();
                            pdfDocument = null;
                            return;
                        }

                        Canvas canvas = page.getCanvas();
                        if (i == 0) {
                            Bitmap bitmap = mBoundsBitmap;
                            Rect rctPdf = page.getInfo().getContentRect();
                            RectF rctDst = new RectF(rctPdf);
                            if (rctPdf.width() * bitmap.getHeight() > rctPdf.height() * bitmap.getWidth()) {
                                int nn = (rctPdf.width() - rctPdf.height() * bitmap.getWidth() / bitmap.getHeight()) / 2;
                                rctDst.inset(nn, 0);
                            } else {
                                int nn = (rctPdf.height() - rctPdf.width() * bitmap.getHeight() / bitmap.getWidth()) / 2;
                                rctDst.inset(0, nn);
                            }
                            Paint bmPaint = new Paint();
                            bmPaint.setAntiAlias(true);
                            bmPaint.setDither(true);
                            Matrix matrix = new Matrix();
                            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                    rctDst, Matrix.ScaleToFit.CENTER);
                            final int saveCount = canvas.getSaveCount();
                            canvas.save();
                            canvas.setMatrix(matrix);
                            canvas.drawBitmap(bitmap, 0, 0, bmPaint);
                            drawNumbers(canvas, true, activity);
                            canvas.restoreToCount(saveCount);
                        }
                        else
                            drawKeys(canvas);

                        pdfDocument.finishPage(page);
                    }
                 }

                try {
                    pdfDocument.writeTo(new FileOutputStream(
                            destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }
                PageRange[] writtenPages = computeWrittenPages(mWrittenPages);

                callback.onWriteFinished(writtenPages);
            }
        };
        printManager.print(activity.getString(R.string.app_name) + " " + activity.getString(R.string.paint_key), pda, null);
    }

    /**
     * Builds the same two pages as printBoundsKey, but at fixed A4 size in PDF points (595 x 842).
     * The page is turned landscape when the outline is wider than tall. The content rectangle is
     * the whole page. Returns the file name, or "" if anything throws.
     */
    public String savePaintKey( Activity activity, boolean share) {
        String fileName;
        Bitmap bmp = mBoundsBitmap;

        String subFolder = activity.getString(R.string.paint_key);
        if (!share)
            fileName = Utils.uniqueDocFileName(activity, subFolder, ".pdf");
        else {
            fileName = Utils.uniqueTmpFileName(activity, subFolder, ".pdf");
        }
        try {
            FileOutputStream fo = new FileOutputStream(new File(fileName));
            PdfDocument pdfDoc = new PdfDocument();
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int w1 = (w > h) ? 842 : 595;
            int h1 = (w > h) ? 595 : 842;

            PdfDocument.Page pg = pdfDoc.startPage(new PdfDocument.PageInfo.Builder(w1, h1,1).create());
            Canvas canvas = pg.getCanvas();
            Rect rctPdf = pg.getInfo().getContentRect();
            RectF rctDst = new RectF(rctPdf);
            if (rctPdf.width() * bmp.getHeight() > rctPdf.height() * bmp.getWidth()) {
                int nn = (rctPdf.width() - rctPdf.height() * bmp.getWidth()/bmp.getHeight())/2;
                rctDst.inset(nn,0);
            } else {
                int nn = (rctPdf.height() - rctPdf.width() * bmp.getHeight()/bmp.getWidth())/2;
                rctDst.inset(0,nn);
            }
            Paint bmPaint = new Paint();
            bmPaint.setAntiAlias(true);
            bmPaint.setDither(true);
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0,bmp.getWidth(), bmp.getHeight()),
                    rctDst, Matrix.ScaleToFit.CENTER);
            final int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bmp, 0, 0, bmPaint);
            drawNumbers(canvas,true, activity);
            canvas.restoreToCount(saveCount);
            pdfDoc.finishPage(pg);
            // The key page uses the same size and orientation as the outline page, so drawKeys
            // picks three columns on landscape pages and two on portrait ones.
            pg = pdfDoc.startPage(new PdfDocument.PageInfo.Builder(w1, h1,2).create());
            canvas = pg.getCanvas();
            drawKeys(canvas);
            pdfDoc.finishPage(pg);

            pdfDoc.writeTo(fo);
            pdfDoc.close();

            fo.close();
            if (!share) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(new File(fileName)));
                activity.sendBroadcast(mediaScanIntent);
                Toast toast = Toast.makeText(activity, activity.getString(R.string.savedas) + " " + fileName, Toast.LENGTH_LONG);
                toast.show();
            }
            return fileName;
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Same flow as shareBitmap, except the PDF MIME type and the ".pdf" suffix that is stripped
     * from the subject.
     */
    public void sharePaintKey(Activity activity) {
        String path = savePaintKey(activity, true);
        if (path.isEmpty()) return;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(activity, new File(path)));
        i.setType("application/pdf");
        File f = new File(path);
        String subject = f.getName();
        subject = subject.substring(0, subject.length()-4);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(i, activity.getText(R.string.share)));
    }

    /**
     * Same size and pixel format as the converted image on a white ground, so the key matches the
     * picture's proportions when saved or shared.
     */
    private Bitmap generateKey() {
        Bitmap res = Bitmap.createBitmap(mConvertedBitmap.getWidth(), mConvertedBitmap.getHeight(), mConvertedBitmap.getConfig());
        Canvas canvas = new Canvas(res);
        canvas.drawColor(Color.WHITE);
        drawKeys(canvas);
        return res;
    }




    /**
     * Only the folder name goes into the Bundle. Painted progress is flushed to disk here, because
     * onLoadInstanceState rebuilds everything from the folder.
     */
    public void onSaveInstanceState(Activity activity, Bundle state) {
        state.putString(DOC_FOLDER, mDocFolder);
        if (mDocFolder != null) {
            File folder = getDocFolder(activity);
            saveProgress(folder);
        }
    }

    /**
     * Reloads the whole project from disk. If the named folder is gone, getDocFolder creates an
     * empty new one, and the loaders leave the fields as they are.
     */
    public void onLoadInstanceState(Activity activity, Bundle state) {
        mDocFolder = state.getString(DOC_FOLDER);
        if (mDocFolder != null) {
            File folder = getDocFolder(activity);
            load(activity, folder);
        }
    }

    /**
     * May create a project folder as a side effect of getDocFolder.
     */
    public boolean progressExist(Activity activity) {
        File folder = getDocFolder(activity);
        return new File(folder, PROGRESS_NAME).exists();
    }

    /**
     * Resetting makes sense only for a saved project that either has a painted outline on disk or
     * any color marked done in memory. The percentages are checked before the folder is touched.
     */
    public boolean canReset(Activity activity) {
        if (mDocFolder == null)
            return false;
        boolean percentNotNULL = false;
        if (mPalettePercent != null) {
            for(int i = 0; i < mPalettePercent.length; i++) {
                if (mPalettePercent[i] != 0) {
                    percentNotNULL = true;
                    break;
                }
            }
        }
        File folder = getDocFolder(activity);

        return new File(folder, PROGRESS_NAME).exists() || percentNotNULL;
    }

    /**
     * Saves first, then copies the parts into a fixed cache folder and zips it. progress.dat is
     * left out and zero percentages are written, so the receiver starts unpainted. frags.dat is
     * copied when present, otherwise centers.dat. Zip errors are swallowed and the path is
     * returned either way.
     */
    String saveToTempZip(Activity activity) {
        save(activity);
        File tempFolder = new File(Utils.getCacheDir(activity), getZipDirName(activity));
        tempFolder.mkdirs();
        File folder = getDocFolder(activity);
        Utils.copy(new File(folder, INITIAL_NAME), new File(tempFolder, INITIAL_NAME));
        Utils.copy(new File(folder, CONVERTED_NAME), new File(tempFolder, CONVERTED_NAME));
        Utils.copy(new File(folder, BOUNDS_NAME), new File(tempFolder, BOUNDS_NAME));
        Utils.copy(new File(folder, PALETTE_NAME), new File(tempFolder, PALETTE_NAME));
        saveZeroPalettePercent(tempFolder);
        if (new File(folder,FRAGS_NAME).exists()) {
            Utils.copy(new File(folder, FRAGS_NAME), new File(tempFolder, FRAGS_NAME));
        }
        else {
            Utils.copy(new File(folder, CENTERS_NAME), new File(tempFolder, CENTERS_NAME));
        }
        Utils.copy(new File(folder, THUMB_NAME), new File(tempFolder, THUMB_NAME));

        File zip = new File(Utils.getCacheDir(activity), getZipDirName(activity) + ".zip");
        try {
            FileOutputStream fo = new FileOutputStream(zip);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fo));
            Utils.zip(tempFolder, tempFolder, zos);
            zos.close();
            fo.close();

        }  catch (Throwable th) {

        }
        return zip.getPath();
    }

    /**
     * Fixed name for both the temporary folder and the zip, so each export overwrites the previous
     * one.
     */
    public static String getZipDirName(Activity activity) {
        return "Painting Project";
    }

    /**
     * Checks the entry names in a first pass and extracts in a second, which is why the stream is
     * opened twice. The new project folder is made only once the zip is accepted.
     */
    public  boolean loadZip(Uri uri, Activity activity) {

        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            ArrayList<String> files = Utils.unzipTest(inputStream);
            inputStream.close();
            // All seven names must be present, frags.dat included; a zip carrying only the older
            // centers.dat layout is rejected.
            if (files.indexOf(INITIAL_NAME) == -1 ||
                    files.indexOf(CONVERTED_NAME) == -1 ||
                    files.indexOf(BOUNDS_NAME) == -1 ||
                    files.indexOf(PALETTE_NAME) == -1 ||
                    files.indexOf(PALETTE_PERCENT_NAME) == -1 ||
                    files.indexOf(FRAGS_NAME) == -1 ||
                    files.indexOf(THUMB_NAME) == -1) {
                AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);

                adBuilder.setMessage(R.string.wrong_zip);
                adBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                adBuilder.show();

            } else {
                // Clearing the name makes getDocFolder create a fresh folder, so the current
                // project's files are never overwritten. A rejected zip returns false after its
                // dialog, and so does any exception.
                mDocFolder = null;
                File folder = getDocFolder(activity);
                inputStream = activity.getContentResolver().openInputStream(uri);
                Utils.unzip(inputStream, folder);
                load(activity, folder);
                inputStream.close();
                return true;
            }
        } catch (Throwable th) {
            ;
        }
        return false;
    }

    /**
     * Unlike loadZip, this extracts first and checks afterwards. Returns null on success or the
     * error text on rejection, when the previous folder name is restored but the extracted folder
     * stays on disk.
     */
    public String unzip(Activity activity, InputStream inputStream) throws IOException {
        String open = mDocFolder;
        mDocFolder = null;
        File folder = getDocFolder(activity);
        Utils.unzip(inputStream, folder);
        String[] files = folder.list();
        // Only the number of extracted entries is checked, not their names.
        if (files == null || files.length < 7) {
            mDocFolder = open;
            return activity.getString(R.string.wrong_zip);

        } else {
            load(activity, folder);
        }
        return null;
    }

    /**
     * Sets a new border layer. Any pixel whose three channels are all below 240 is taken as line
     * work and recolored to the opaque border color: (200,239,100) counts, (240,0,0) does not.
     * When an outline is in memory, the same pixels are stamped into it so painted areas survive,
     * and progress is saved. The recolored clean outline then replaces bounds.dat. Both bitmaps
     * must be the same size, or getPixels throws and everything after it is skipped.
     */
    public void correctBorders(Activity activity, Bitmap bitmap) {
        try {
            File folder = getDocFolder(activity);
            if (bitmap == null) {
                FileInputStream in = new FileInputStream(new File(folder, BOUNDS_NAME));
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(bitmap.getConfig(),true);
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] clr = new int[w];
            int[] clr2 = new int[w];
            for (int yy = 0; yy < h; yy++) {
                bitmap.getPixels(clr, 0, w, 0, yy, w, 1);
                if (mBoundsBitmap != null)
                    mBoundsBitmap.getPixels(clr2, 0, w, 0, yy, w, 1);
                for (int xx = 0; xx < w; xx++) {
                    int color = clr[xx];
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    if (r < 240 && g < 240 && b < 240) {
                        // Forcing the alpha byte makes the border opaque whatever alpha the
                        // preference value holds.
                        clr[xx] = 0xff000000 | Prefs.getBorderColor(activity);
                        if (mBoundsBitmap != null)
                            clr2[xx] = clr[xx];
                    }
                }
                if (mBoundsBitmap != null)
                    mBoundsBitmap.setPixels(clr2, 0, w, 0, yy, w, 1);
                bitmap.setPixels(clr, 0, w, 0, yy, w, 1);
            }
            if (mBoundsBitmap != null)
                saveProgress(folder);
            FileOutputStream out = new FileOutputStream(new File(folder, BOUNDS_NAME));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Redraws region borders from the converted image with Convert.correctBounds, passing the red
     * component of the border color. Without progress to keep, the result simply becomes the
     * outline and is saved through mActivity. Otherwise correctBorders merges it so existing fills
     * are kept.
     */
    public void rebuildBorders( Activity activity) {
        if (mBoundsBitmap == null)
            return;
        Bitmap bmp = Bitmap.createBitmap(mBoundsBitmap.getWidth(), mBoundsBitmap.getHeight(), mBoundsBitmap.getConfig());

        if (!bmp.isMutable()) {
            bmp = bmp.copy(bmp.getConfig(),true);
        }

        Convert convert = new Convert();
        convert.correctBounds(mConvertedBitmap, bmp, Color.red(Prefs.getBorderColor(activity)));

        if (!canReset(activity)) {
            mBoundsBitmap = bmp;
            saveBounds(getDocFolder(mActivity));
        } else {
            correctBorders(activity, bmp);
        }
    }

    /**
     * Gives A-series sheet sizes in pixels at 300 dpi, turned to match the photo, then shrunk on
     * one side to keep the photo's aspect ratio. Example: 4000 x 3000 on A4 starts at 3508 x 2480.
     * Because 3508 * 3000 > 2480 * 4000, the width becomes 2480 * 4000 / 3000 = 3306. Square
     * photos count as portrait, an unknown size returns the photo's own size, and no photo returns
     * 0 x 0.
     */
    public Point getOutputSize(String paperSize) {
        if (mInitialBitmap == null)
            return new Point(0,0);
        int w = mInitialBitmap.getWidth();
        int h = mInitialBitmap.getHeight();

        final int A2_LONG_SIDE = 7016;
        final int A2_SHORT_SIDE = 4960;
        // Each A size is half the previous one, so its long side equals the previous short side.
        final int A3_LONG_SIDE = A2_SHORT_SIDE;
        final int A3_SHORT_SIDE = 3508;
        final int A4_LONG_SIDE = A3_SHORT_SIDE;
        final int A4_SHORT_SIDE = 2480;

        int dstW = 0;
        int dstH = 0;
        switch (paperSize) {
            case "A4":
                dstW = (w > h) ? A4_LONG_SIDE : A4_SHORT_SIDE;
                dstH = (w > h) ? A4_SHORT_SIDE :  A4_LONG_SIDE;
                break;
            case "A3":
                dstW = (w > h) ? A3_LONG_SIDE : A3_SHORT_SIDE;
                dstH = (w > h) ? A3_SHORT_SIDE : A3_LONG_SIDE;
                break;
            case "A2":
                dstW = (w > h) ? A2_LONG_SIDE : A2_SHORT_SIDE;
                dstH = (w > h) ? A2_SHORT_SIDE : A2_LONG_SIDE;
                break;
            default:
                return new Point(w,h);
        }

        Point ptDst = new Point(dstW, dstH);
        if (dstW * h > dstH * w) {
            ptDst.x = dstH * w / h;

        } else {
            ptDst.y = dstW * h / w;
        }

        return ptDst;
    }
}
