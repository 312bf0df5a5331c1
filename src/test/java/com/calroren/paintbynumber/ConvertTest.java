/*
 * Runs the native Convert library on drawn and generated bitmaps and checks its outputs against
 * rules computed here. The outputs checked are the palette colours, the region image, the border
 * image and the per-area label centres. The convert helper fills the test's fields, the helpers
 * independently derive borders and 4-connected areas, and each test compares the two.
 */
package com.calroren.paintbynumber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.calroren.pbnlib.Convert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the native conversion library. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    /**
     * Outputs of the last convert call; count and stage are one-element arrays that the library
     * writes into.
     */
    int[] palette;
    int[] count = new int[1];
    int[] stage = new int[1];
    /**
     * Four ints per area: label x, label y, a room size and the palette index, as the tests read
     * them.
     */
    int[] centers;
    Bitmap regions;
    Bitmap lines;

    /**
     * Order matters: centers can be sized only after convert has set count[0], and free comes
     * last, after the centres are read.
     */
    private void convert(Bitmap src, int numColors) {
        regions = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        lines = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
        palette = new int[3 * numColors];
        Convert convert = new Convert();
        convert.convert(src, regions, lines, numColors, palette, count, stage);
        centers = new int[4 * count[0]];
        convert.getcenters(centers);
        convert.free();
    }

    private Set<Integer> paletteColors() {
        Set<Integer> colors = new HashSet<>();
        for (int i = 0; i < palette.length / 3; i++)
            colors.add(Color.rgb(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
        return colors;
    }

    /** Borders are dark exactly where a pixel differs from its right or lower neighbour. */
    private static void assertBorders(Bitmap areas, Bitmap borders, int dark) {
        // Example: a red pixel whose right neighbour is blue must be dark; pixels in the last
        // column and row are compared only with the neighbours that exist.
        for (int y = 0; y < areas.getHeight(); y++)
            for (int x = 0; x < areas.getWidth(); x++) {
                int c = areas.getPixel(x, y);
                boolean edge = (x + 1 < areas.getWidth() && areas.getPixel(x + 1, y) != c)
                        || (y + 1 < areas.getHeight() && areas.getPixel(x, y + 1) != c);
                assertEquals(x + "," + y, edge ? dark : Color.WHITE, borders.getPixel(x, y));
            }
    }

    /** The sizes of the 4-connected areas of equal colour. */
    private static List<Integer> areaSizes(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        boolean[] seen = new boolean[w * h];
        List<Integer> sizes = new ArrayList<>();
        // Flood fill by queue; a pixel is marked seen before it is queued, so each pixel is
        // counted once. The index is y * w + x, and -1 marks a neighbour outside the bitmap.
        for (int start = 0; start < w * h; start++) {
            if (seen[start])
                continue;
            int c = bmp.getPixel(start % w, start / w), size = 0;
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(start);
            seen[start] = true;
            while (!todo.isEmpty()) {
                int p = todo.poll(), x = p % w, y = p / w;
                size++;
                for (int q : new int[] {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1})
                    if (q >= 0 && !seen[q] && bmp.getPixel(q % w, q / w) == c) {
                        seen[q] = true;
                        todo.add(q);
                    }
            }
            sizes.add(size);
        }
        return sizes;
    }

    @Test
    public void flatShapesKeepTheirColoursAreasBordersAndLabels() {
        // Anti-aliasing is off, so the disc adds exactly one flat colour, giving five in all.
        Bitmap src = TestSupport.quadrants(240, 180);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAntiAlias(false);
        new Canvas(src).drawCircle(60, 45, 25, p);
        convert(src, 5);

        assertEquals(new HashSet<>(List.of(TestSupport.RED, TestSupport.BLUE, TestSupport.GREEN, TestSupport.YELLOW, Color.WHITE)), paletteColors());
        int wrong = 0;
        for (int y = 0; y < 180; y++)
            for (int x = 0; x < 240; x++)
                if (regions.getPixel(x, y) != src.getPixel(x, y))
                    wrong++;
        // Fewer than 100 of the 43,200 pixels may leave their shape's colour.
        assertTrue("pixels off their shape: " + wrong, wrong < 100);
        assertBorders(regions, lines, Color.BLACK);

        assertEquals(5, count[0]);
        Set<Integer> labelled = new HashSet<>();
        for (int i = 0; i < count[0]; i++) {
            // Each label point must lie on a pixel of its own palette colour.
            int x = centers[4 * i], y = centers[4 * i + 1], size = centers[4 * i + 2], index = centers[4 * i + 3];
            assertEquals(Color.rgb(palette[3 * index], palette[3 * index + 1], palette[3 * index + 2]), regions.getPixel(x, y));
            labelled.add(index);
            if (regions.getPixel(x, y) == Color.WHITE) {
                // The disc has radius 25, so its label must be within 4 pixels of the centre and
                // its room more than 25 and at most 50.
                assertTrue(Math.hypot(x - 60, y - 45) < 4);
                assertTrue("disc label room " + size, size > 25 && size <= 50);
            } else {
                assertTrue("label room " + size, size > 30);
            }
        }
        // Five labels with five different indices: one per area, and every colour used.
        assertEquals(5, labelled.size());
        assertEquals(4, stage[0]);
    }

    /** Red and green gradients across, blue noise of the given deviation around 128. */
    private static Bitmap noisyGradient(int w, int h, int noise) {
        Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise on every run.
        Random random = new Random(1);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++)
                row[x] = Color.rgb(x * 255 / w, y * 255 / h, Math.min(255, Math.max(0, 128 + (int) (random.nextGaussian() * noise))));
            src.setPixels(row, 0, w, 0, y, w, 1);
        }
        return src;
    }

    @Test
    public void noisyGradientGivesTheColoursAndOnlyPaintableAreasInStageOrder() throws Exception {
        int w = 1200, h = 900;
        Bitmap src = noisyGradient(w, h, 30);
        List<Integer> seen = new ArrayList<>();
        Thread worker = new Thread(() -> convert(src, 6));
        worker.start();
        // The test thread polls stage while the worker runs and records each change, so the list
        // holds the stages in the order they were observed.
        while (worker.isAlive()) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != stage[0])
                seen.add(stage[0]);
        }
        for (int i = 1; i < seen.size(); i++)
            assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
        assertEquals(4, stage[0]);

        assertEquals(6, paletteColors().size());
        List<Integer> sizes = areaSizes(regions);
        assertEquals(sizes.size(), count[0]);
        // No area may be smaller than w*h/3000, which here is 1,080,000 / 3000 = 360 pixels.
        for (int size : sizes)
            assertTrue("area of " + size, size >= w * h / 3000);
        // Every seventh pixel in each direction must be a palette colour.
        for (int y = 0; y < h; y += 7)
            for (int x = 0; x < w; x += 7)
                assertTrue(paletteColors().contains(regions.getPixel(x, y)));
    }

    @Test
    public void everyPaletteColourKeepsAnAreaToPaint() {
        // With 32 colours and stronger noise, each palette index must still label at least one
        // area.
        convert(noisyGradient(900, 600, 60), 32);
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < count[0]; i++)
            used.add(centers[4 * i + 3]);
        assertEquals(32, used.size());
    }

    @Test
    public void correctBoundsDrawsTheBordersInTheGivenGrey() {
        Bitmap converted = TestSupport.quadrants(120, 90);
        Bitmap out = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // correctBounds takes a grey level; 100 gives borders of rgb(100, 100, 100) on white.
        new Convert().correctBounds(converted, out, 100);
        assertBorders(converted, out, Color.rgb(100, 100, 100));
    }
}
