/*
 * Robolectric tests for the settings screen, opened from the main menu. Each test changes a
 * preference through its own row, either by picking from a list dialog or by choosing a grey
 * swatch and pressing OK. It then checks both the stored Prefs value and its effect on a fresh
 * conversion of the four-quadrant picture. setUp clears the paper size so that conversions keep
 * the picture's own size unless a test picks one.
 */
package com.calroren.paintbynumber;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    MainActivity main;
    SettingsActivity settings;
    PreferenceFragmentCompat fragment;

    @Before
    public void setUp() {
        main = TestSupport.main().get();
        Prefs.setPaperSize(main, "");
        TestSupport.menu(main, R.id.action_settings);
        settings = TestSupport.startNext(main, SettingsActivity.class);
        // The preference fragment is hosted in the activity's content container.
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the setting's row, then the entry in its list. */
    private void choose(String key, int entry) {
        // The click opens the list as a dialog fragment under the androidx preference tag. An item
        // click at that position picks and stores the entry, and each idle lets the posted work
        // run.
        fragment.findPreference(key).performClick();
        TestSupport.idle();
        DialogFragment list = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView items = ((androidx.appcompat.app.AlertDialog) list.getDialog()).getListView();
        items.performItemClick(null, entry, entry);
        TestSupport.idle();
    }

    /** Taps the colour row, a swatch of the grey picker, then OK. */
    private void pickColor(String key, int swatch) {
        Preference row = fragment.findPreference(key);
        row.performClick();
        // The picker is the latest alert dialog: its first GridLayout holds the swatches, and its
        // OK button is found by the platform's ok text.
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((GridLayout) TestSupport.find(picker, v -> v instanceof GridLayout)).getChildAt(swatch).performClick();
        TestSupport.find(picker, v -> v instanceof Button && ((Button) v).getText().toString().equals(main.getString(android.R.string.ok))).performClick();
        TestSupport.idle();
    }

    private PatternActivity converted() throws Exception {
        PatternActivity pattern = TestSupport.open(main, TestSupport.quadrants(400, 300));
        TestSupport.convert(pattern);
        return pattern;
    }

    @Test
    public void numberOfColoursSetsThePaletteSize() throws Exception {
        // Entry 1 stores 6 colours, so the palette array holds 6 × 3 = 18 ints and six swatches.
        choose("pref_numcolors", 1);
        assertEquals(6, Prefs.getNumColors(main));
        PatternActivity pattern = converted();
        assertEquals(18, Document.getInstance().getPalette().length);
        assertEquals(6, pattern.mPalette.getChildCount());
    }

    @Test
    public void paperSizeSetsTheConvertedSize() throws Exception {
        PatternActivity pattern = converted();
        choose("paper_size", 0);
        assertEquals("A4", Prefs.getPaperSize(main));
        TestSupport.convert(pattern);
        Bitmap bmp = Document.getInstance().getBitmap(Document.WHAT_VIEW.VIEW_CONVERTED);
        // With A4 chosen, a new conversion of the 400x300 picture comes out 3306 by 2480.
        assertEquals(3306, bmp.getWidth());
        assertEquals(2480, bmp.getHeight());
        // The larger outlines of a new conversion take the border colour too.
        Bitmap row = Bitmap.createBitmap(Document.getInstance().getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS), 1640, 50, 30, 1);
        assertTrue(TestSupport.count(row, Prefs.getBorderColor(main), 0) > 0);
        // Entry 3 clears the paper size back to the empty string.
        choose("paper_size", 3);
        assertEquals("", Prefs.getPaperSize(main));
    }

    @Test
    public void colourCodesNameThePalette() throws Exception {
        choose("color_codes", 3);
        assertEquals(Document.COLOR_CODES.RGB, Prefs.getColorCodes(main));
        PatternActivity pattern = converted();
        String tooltip = pattern.mPalette.getChildAt(0).getTooltipText().toString();
        assertEquals(Document.getInstance().mColorNames[0], tooltip);
        // Entry 3 selects RGB codes: the tooltip is the first colour's name, then a line such as
        // RGB220,30,30.
        assertTrue(tooltip, tooltip.matches("[A-Za-z ()%0-9]+\nRGB\\d+,\\d+,\\d+"));
    }

    @Test
    public void borderColourColoursTheOutlines() throws Exception {
        // Swatch 2 is grey (64, 64, 64); it is stored, shown in the centre of the row's swatch,
        // and drawn on the outline at x = 199 after a conversion.
        pickColor("pref_bordercolor", 2);
        int grey = Color.rgb(64, 64, 64);
        assertEquals(grey, Prefs.getBorderColor(main));
        // The row's swatch shows the saved colour.
        Bitmap swatch = TestSupport.draw(fragment.getListView().findViewById(R.id.color_btn));
        assertEquals(grey, swatch.getPixel(swatch.getWidth() / 2, swatch.getHeight() / 2));
        PatternActivity pattern = converted();
        assertEquals(grey, ((BitmapDrawable) pattern.mView.getDrawable()).getBitmap().getPixel(199, 50));
    }

    @Test
    public void numberColourColoursTheNumbers() throws Exception {
        // Swatch 0 is black; a freshly built pattern activity draws more than 20 pixels within 40
        // of black.
        pickColor("pref_numbercolor", 0);
        assertEquals(Color.BLACK, Prefs.getNumberColor(main));
        converted();
        PatternActivity whole = Robolectric.buildActivity(PatternActivity.class).setup().get();
        assertTrue(TestSupport.count(TestSupport.draw(whole.mView), Color.BLACK, 40) > 20);
    }
}
