/*
 * Converts the shared document's scaled initial image into a paint-by-number pattern. Convert
 * fills a pattern bitmap, an RGB_565 border image, a palette and a count of centers. The center
 * data must be read with getcenters before free. The results are then stored back into the
 * Document singleton: bounds, palette and centers, followed by a zoom.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.calroren.pbnlib.Convert;

 public class Processor {
 	
 	public static void convert(Activity activity,  int[] stage, int numColors)
 	{		
 	 	Bitmap scaledBitmap = Document.getInstance().getScaledInitialBitmap(activity);
 	 	
 	// Convert Image to Pattern
 	Bitmap pattern = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);

 	Bitmap rgb565 = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.RGB_565);
 	Convert convert;

 	// Three ints per color, so 8 colors need 24 slots.
 	int[] pal = new int[3 * numColors];
 	// One-element array used as an out parameter through which convert reports how many centers it
 	// found.
 	int[] numCenters = new int[1];
 	
 	convert = new Convert();
 	convert.convert(scaledBitmap, pattern, rgb565, numColors, pal, numCenters, stage);
 	
 	Document.getInstance().setBitmap(pattern, Document.WHAT_VIEW.VIEW_CONVERTED);

 	// copy the border image into an ARGB bitmap
 	Bitmap borders = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
 	{
         // Drawing the RGB_565 image onto an ARGB_8888 canvas copies it into a bitmap with an
         // alpha channel, the format stored as VIEW_BOUNDS.
         Canvas canvas = new Canvas(borders);

         canvas.drawBitmap(rgb565, 0, 0, null);

 	}
 	
 	// Four ints per center, so 50 centers need 200 slots, read in groups of four below.
 	int[] centers = new int[4 * numCenters[0]];
 	
     convert.getcenters(centers);
     // Called only after getcenters, since the centers are read from this Convert instance.
     convert.free();
   	 

 	Paint paint = new Paint();
	paint.setColor(Color.rgb(0xC0, 0xC0, 0xC0));
	paint.setTextSize(numColors <= 16? 24 : 12);
 	paint.setTextAlign(Paint.Align.CENTER);
 	paint.setHinting(Paint.HINTING_ON);
 	
 	Fragments mCenters = new Fragments();
 	for(int i = 0; i < numCenters[0]; ++i){
     	int xx = 4 * i;
 		 // Each group of four consecutive ints is passed in order as one fragment.
 		 mCenters.addFragment(centers[xx], centers[xx + 1], centers[xx + 2], centers[xx + 3]);
  	}
 	
 	
 	// Borders are corrected before being stored, so the bounds view holds the corrected image.
 	Document.getInstance().correctBorders(activity, borders);
 	Document.getInstance().setBitmap(borders, Document.WHAT_VIEW.VIEW_BOUNDS);
 	Document.getInstance().setPalette(pal);
 	Document.getInstance().setCenters(mCenters);
 	Document.getInstance().zoomToMax();
 	}
}
