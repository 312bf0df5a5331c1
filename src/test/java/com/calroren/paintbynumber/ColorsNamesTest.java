/*
 * Checks that ColorsNames, built from the RAL colour set, names a palette colour and appends the
 * code line that each COLOR_CODES value selects. Each test also checks that the tint's first line
 * keeps the plain name with its percent, whatever the code format.
 */
package com.calroren.paintbynumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Palette names in each colour-code format: RAL Traffic red (204, 6, 5) and a light tint of it. */
@RunWith(RobolectricTestRunner.class)
public class ColorsNamesTest {
    /**
     * The tint mixes 25% red with 75% white per channel with integer division: red (204*25 +
     * 255*75) / 100 = 242, green 192 and blue 192.
     */
    static final int[] PALETTE = {204, 6, 5, (204 * 25 + 255 * 75) / 100, (6 * 25 + 255 * 75) / 100, (5 * 25 + 255 * 75) / 100};
    ColorsNames names;

    @Before
    public void setUp() {
        names = new ColorsNames(Robolectric.buildActivity(MainActivity.class).get(), ColorsNames.COLORS_SET.COLORS_RAL);
    }

    /**
     * Names come back one per palette colour, with any code on a line after the name, so index 1
     * is the tint.
     */
    private String name(Document.COLOR_CODES codes) {
        String[] n = names.getColorsNames(PALETTE, codes);
        assertEquals("Traffic red (25%)", n[1].split("\n")[0]);
        return n[0];
    }

    @Test
    public void none() {
        assertEquals("Traffic red", name(Document.COLOR_CODES.NONE));
    }

    @Test
    public void ral() {
        assertEquals("Traffic red\nRAL 3020", name(Document.COLOR_CODES.RAL));
    }

    @Test
    public void rgb() {
        assertEquals("Traffic red\nRGB204,6,5", name(Document.COLOR_CODES.RGB));
    }

    @Test
    public void hex() {
        assertEquals("Traffic red\n#cc0605", name(Document.COLOR_CODES.HEX));
    }

    @Test
    public void pantone() {
        assertEquals("Traffic red\n18-1664 TCX", name(Document.COLOR_CODES.PANTON_FHI));
    }
}
