/*
 * Shows the shared Document's picture in a zoomable view and lets the user paint it: a tap is
 * mapped back to a bitmap pixel and filled with the selected swatch from the palette strip. Every
 * action goes through the Document singleton, which gets this screen's view at creation and saves
 * and restores its own state through this activity's Bundle. The options menu starts conversion
 * and switches among the initial, converted and bounds images. It also saves, shares or prints
 * them, and menu items past the first two appear only once a converted bitmap exists. Sharing the
 * whole project zips it and is gated by Monetization.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

/**
 * The painting screen: the document's image in a zoomable view, the palette below it, and the
 * menu of conversion, views, export, print and project jobs.
 */
public class PatternActivity extends AppCompatActivity {
    /**
     * Handed to the Document in onCreate with setView; the tap listener below reads its image
     * matrix to place fills.
     */
    TouchImageView mView;
    /**
     * Holds one MyColorView per palette colour, built by showPalette.
     */
    LinearLayout mPalette;
    /** The palette the swatches were made for; a new one rebuilds them. */
    int[] mShownPalette;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mView = findViewById(R.id.image);
        mPalette = findViewById(R.id.palette);

        // setView comes before onLoadInstanceState, and the view choice comes after both, so it
        // sees the restored bitmaps: bounds when a bounds bitmap exists, otherwise the initial
        // picture.
        final Document doc = Document.getInstance();
        doc.setView(this, mView);
        if (savedInstanceState != null)
            doc.onLoadInstanceState(this, savedInstanceState);
        doc.setWhatView(doc.getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS) != null ?
                Document.WHAT_VIEW.VIEW_BOUNDS : Document.WHAT_VIEW.VIEW_INITIAL);

        mView.setOnTapListener(new TouchImageView.OnTapListener() {
            @Override
            public void onTap(float x, float y) {
                // The view point goes back through the image matrix to the bitmap's pixel.
                float[] pt = {x, y};
                // Example: with a matrix that scales by 2 and moves right by 10, a tap at view x
                // 30 maps to bitmap x (30 - 10) / 2 = 10; the int cast then truncates toward zero.
                Matrix inverse = new Matrix();
                mView.getImageMatrix().invert(inverse);
                inverse.mapPoints(pt);
                // Fills with the colour of the swatch last passed to MyColorView.setSelected.
                doc.fillColor(PatternActivity.this, (int) pt[0], (int) pt[1], MyColorView.getSelected());
                // Passes the current view back to setWhatView after the fill, as the reset and
                // rebuild items also do after changing the document.
                doc.setWhatView(doc.getWhatView());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Document writes its state into the same bundle that onCreate hands to
        // onLoadInstanceState after recreation.
        Document.getInstance().onSaveInstanceState(this, outState);
    }

    /**
     * Hiding only hides the scroll container and keeps the swatches. The palette is a flat array
     * of r, g, b triples, so 12 ints make 4 swatches, and swatch 2 reads indices 6, 7 and 8. Only
     * a different array object triggers a rebuild, because the test is by reference; the final
     * loop invalidates every swatch so each redraws even when nothing is rebuilt.
     */
    public void showPalette(boolean show) {
        findViewById(R.id.palette_scroll).setVisibility(show ? View.VISIBLE : View.GONE);
        int[] palette = Document.getInstance().getPalette();
        if (show && palette != mShownPalette) {
            mShownPalette = palette;
            mPalette.removeAllViews();
            for (int i = 0; i < palette.length / 3; i++) {
                MyColorView colorView = new MyColorView(this);
                colorView.setColor(palette[i * 3], palette[i * 3 + 1], palette[i * 3 + 2], i);
                // Clicking a swatch selects it; onTap reads that selection back through
                // MyColorView.getSelected.
                colorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyColorView.setSelected((MyColorView) v);
                    }
                });
                mPalette.addView(colorView);
            }
        }
        for (int i = 0; i < mPalette.getChildCount(); i++)
            mPalette.getChildAt(i).invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pattern, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Convert and the views are always there; the rest need a conversion.
        Document doc = Document.getInstance();
        // Items from index 2 on show only once a converted bitmap exists; reset also needs
        // canReset to agree.
        boolean converted = doc.getBitmap(Document.WHAT_VIEW.VIEW_CONVERTED) != null;
        for (int i = 2; i < menu.size(); i++)
            menu.getItem(i).setVisible(converted);
        menu.findItem(R.id.reset).setVisible(converted && doc.canReset(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Document doc = Document.getInstance();
        switch (item.getItemId()) {
            case R.id.convert:
                // Converts to the colour count stored in Prefs, which the settings screen edits.
                doc.convert(this, Prefs.getNumColors(this), true, null);
                break;
            case R.id.view_initial:
                doc.setWhatView(Document.WHAT_VIEW.VIEW_INITIAL);
                break;
            case R.id.view_converted:
                doc.setWhatView(Document.WHAT_VIEW.VIEW_CONVERTED);
                break;
            case R.id.view_bounds:
                doc.setWhatView(Document.WHAT_VIEW.VIEW_BOUNDS);
                break;
            case R.id.save_bounds:
                doc.saveBitmap(this, Document.WHAT_VIEW.VIEW_BOUNDS, false);
                break;
            case R.id.save_converted:
                doc.saveBitmap(this, Document.WHAT_VIEW.VIEW_CONVERTED, false);
                break;
            case R.id.save_key:
                doc.saveBitmap(this, Document.WHAT_VIEW.VIEW_KEY, false);
                break;
            case R.id.save_paint_key:
                doc.savePaintKey(this, false);
                break;
            case R.id.share_bounds:
                doc.shareBitmap(this, Document.WHAT_VIEW.VIEW_BOUNDS);
                break;
            case R.id.share_converted:
                doc.shareBitmap(this, Document.WHAT_VIEW.VIEW_CONVERTED);
                break;
            case R.id.share_key:
                doc.shareBitmap(this, Document.WHAT_VIEW.VIEW_KEY);
                break;
            case R.id.share_paint_key:
                doc.sharePaintKey(this);
                break;
            case R.id.share_project:
                // Only processOk runs shareProject; a cancelled offer does nothing.
                Monetization.show(this, Monetization.FEATURES.SEND_ZIP, new Monetization.IFeatureProcess() {
                    @Override
                    public void processOk(Activity activity) {
                        shareProject();
                    }

                    @Override
                    public void processCancel(Activity activity) {
                    }
                });
                break;
            case R.id.print_bounds:
                doc.printBitmap(this, Document.WHAT_VIEW.VIEW_BOUNDS);
                break;
            case R.id.print_converted:
                doc.printBitmap(this, Document.WHAT_VIEW.VIEW_CONVERTED);
                break;
            case R.id.print_key:
                doc.printKey(this);
                break;
            case R.id.print_bounds_key:
                doc.printBoundsKey(this);
                break;
            // Restores the document, clears the paint percents and then switches to the bounds
            // view, in that order.
            case R.id.reset:
                doc.restore(this);
                doc.resetPallletePercents();
                doc.setWhatView(Document.WHAT_VIEW.VIEW_BOUNDS);
                break;
            case R.id.rebuild_borders:
                // The current view is passed back to setWhatView after the borders are rebuilt.
                doc.rebuildBorders(this);
                doc.setWhatView(doc.getWhatView());
                break;
            default:
                // Unhandled ids fall through to the superclass; every handled case returns true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void shareProject() {
        // saveToTempZip returns a path, and the zip is shared through a Uri from
        // Utils.getUriForFile with a read grant so the app picked in the chooser can open it.
        File zip = new File(Document.getInstance().saveToTempZip(this));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(this, zip));
        i.setType("application/zip");
        startActivity(Intent.createChooser(i, getText(R.string.share)));
    }
}
