/*
 * Declares native routines from the paintbynumber library, loaded once when this class
 * initializes.
 */
package com.calroren.pbnlib;

import android.graphics.Bitmap;

public class Convert {
    static {
        // If the library cannot be found, this throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("paintbynumber");
    }

    public native int correctBounds(Bitmap inbitmap, Bitmap outbitmap, int grey);
    public native int convert(Bitmap inbitmap, Bitmap regions, Bitmap lines, int numColors, int[] palette, int[] numCenters, int[] stage);
    public native int getcenters(int[] regionCenters);
    public native int free();
}
