/*
 * Finds the Pantone code closest to an RGB color. On the first call it loads the asset panton.json
 * into a static array, one entry per top-level key. Every later call reuses that array and picks
 * the entry with the smallest squared RGB distance.
 */
package com.calroren.paintbynumber;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PantoneColors {
	static private class PColor {
		String name;
		String panton;
		int    r = 0; 
		int    g = 0;
		int    b = 0;
		
		PColor(String nm, String ptn, String rgb){
			name   = nm;
			panton = ptn;
			// The asset stores hex without a leading '#', so it is added here, e.g. "A7D0D4" gives
			// r=167, g=208, b=212.
			int c = Color.parseColor("#" + rgb);
			r = Color.red(c);
			g = Color.green(c);
			b = Color.blue(c);
		}
		
	}
	
	private static PColor[] mColors = null;
	
	static String getPantonFHI(Context context, int r, int g, int b) {
		
		// The array is built once and cached in the static field for all later calls.
		if(mColors == null){
		
			
			
			try {
			    InputStream is = context.getAssets().open("panton.json");

			    int size = is.available();

			    byte[] buffer = new byte[size];

			    is.read(buffer);

			    is.close();

			    String json = new String(buffer, "UTF-8");
	        	JSONObject jsobj = new JSONObject(json);
	        	JSONArray names = jsobj.names();
	        	int N = names.length();
	        	mColors = new PColor[N];
	        	for(int i = 0; i < N; ++i){
	        		String name =  names.getString(i);		// ex : "7482 C"
	        		JSONObject obj1 = jsobj.getJSONObject(name);
	        		String codec = obj1.getString("hex");	// ex : "A7D0D4"
	        		String namec = obj1.getString("name");
	        		mColors[i] = new PColor(namec, name, codec); 
	        	}
	        	
			} catch (IOException ex) {
			    // Opening or reading fails before mColors is assigned, so it stays null and the
			    // next call tries to load again.
			    return "";
			} catch (JSONException e) {
				return "";
			}
		}
		
		// Squared distance avoids a square root, e.g. (170,200,212) against (167,208,212) gives
		// 9+64+0=73. Strict < keeps the first entry on ties, and an empty table returns "".
		int min = Integer.MAX_VALUE;
		String  panton = "";
		for(int i = 0, n = mColors.length; i < n; ++i){
			int d = (r - mColors[i].r) * (r - mColors[i].r) + 
					(g - mColors[i].g) * (g - mColors[i].g) + 
					(b - mColors[i].b) * (b - mColors[i].b);
			
			if(d < min){
				min = d;
				panton = mColors[i].panton;
			}
		}
		
		return panton; 
	}
}
