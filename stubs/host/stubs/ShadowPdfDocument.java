/*
 * Stand-in for the host's PDF writer (android.graphics.pdf.PdfDocument), which has no working
 * implementation under Robolectric. Registered for every Robolectric run in robolectric.properties.
 * Each page draws on a white bitmap of the page's size in points; writeTo writes a real PDF with
 * each page as one image.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Pages are raster bitmaps at one pixel per point, so text and vector drawing end up as images in
 * the written PDF, unlike the platform, which writes vector content.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> mBitmaps = new ArrayList<>();
    private final List<PdfDocument.PageInfo> mPages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        mBitmaps.add(bitmap);
        mPages.add(pageInfo);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * Empty here, while the platform's finishPage commits the page and throws when it is not the
     * current page.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Returns the live list, including pages started but never finished; the platform lists only
     * finished pages in an unmodifiable list.
     */
    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return mPages;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = mBitmaps.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++)
            kids.append(3 + 3 * i).append(" 0 R ");
        ascii(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = mBitmaps.get(i);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
            object(pdf, offsets, "", ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(rgb);
            for (int p : pixels) {
                deflater.write(p >> 16);
                deflater.write(p >> 8);
                deflater.write(p);
            }
            deflater.close();
            object(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
        }
        int xref = pdf.size();
        ascii(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            ascii(pdf, String.format("%010d 00000 n \n", offset));
        ascii(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** Writes the next object: a dictionary, or with stream its data under that dictionary. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        int num = offsets.size();
        if (stream == null) {
            ascii(pdf, num + " 0 obj\n" + dict + "\nendobj\n");
        } else {
            ascii(pdf, num + " 0 obj\n<< " + dict + " /Length " + stream.length + " >>\nstream\n");
            pdf.write(stream);
            ascii(pdf, "\nendstream\nendobj\n");
        }
    }

    private static void ascii(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
