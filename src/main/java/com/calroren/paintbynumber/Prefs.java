/*
 * Static accessors for app settings held in the default SharedPreferences. Each getter supplies
 * its own default when a key was never written, and each setter commits with apply(), which
 * updates the in-memory values at once and writes to disk in the background. The color count is
 * stored as a string, and the color-code choice is stored as a string mapped to an enum.
 */
package com.calroren.paintbynumber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

public class Prefs {
    static int getNumColors(Context context){
    	SharedPreferences    settings = null;
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
    	
 	    // Kept as a string with default "8"; Integer.parseInt throws NumberFormatException if a
 	    // non-numeric value was stored.
 	    String strNC =  settings.getString("pref_numcolors", "8");
  	    	
 	    return Integer.parseInt(strNC);
     }
     
     static void setNumColors(Context context, int numColors){
     	// Written as a string so getNumColors can read it with getString and parse it.
     	String strNumC = Integer.toString(numColors);
    	SharedPreferences    settings = null;

    	settings = PreferenceManager.getDefaultSharedPreferences(context);
     	SharedPreferences.Editor editor = settings.edit();

     	editor.putString("pref_numcolors", strNumC);	
     	editor.apply();
     }
   
     
     
    static int getBorderColor(Context context){
    	SharedPreferences    settings = null;
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
   	    
   	    
    	// Default is an opaque light grey, RGB 0xCA for each channel.
    	return settings.getInt("pref_bordercolor", Color.rgb(0xCA, 0xCA, 0xCA));

    }

    static void setBorderColor(Context context, int color)
    {
		SharedPreferences    settings = null;
		settings = PreferenceManager.getDefaultSharedPreferences(context);    	
		SharedPreferences.Editor editor = settings.edit();

    	editor.putInt("pref_bordercolor", color);	
    	editor.apply();

    }
 


static int getNumberColor(Context context){
	SharedPreferences    settings = null;
	settings = PreferenceManager.getDefaultSharedPreferences(context);
	
	
	// Same light-grey default as the border color.
	return settings.getInt("pref_numbercolor", Color.rgb(0xCA, 0xCA, 0xCA));
	    
}

static void setNumberColor(Context context, int color)
{
	SharedPreferences    settings = null;
	settings = PreferenceManager.getDefaultSharedPreferences(context);  	
	SharedPreferences.Editor editor = settings.edit();

	editor.putInt("pref_numbercolor", color);	
	editor.apply();
     
	
	    
}

	 public static void setShowNoPersonAds(Context context, boolean value){
			SharedPreferences    settings = null;
			settings = PreferenceManager.getDefaultSharedPreferences(context);  	
			SharedPreferences.Editor editor = settings.edit();

			editor.putBoolean("show_no_person_ads", value);	
			editor.apply();
			
	 }
	 
	 public static boolean getShowNoPersonAds(Context context){
			SharedPreferences    settings = null;
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			
			// True when the key was never written.
			return settings.getBoolean("show_no_person_ads", true);
			
	 }

     /**
      * Writes use_ralcodes, while getColorCodes reads the separate color_codes key, so this value
      * does not change what getColorCodes returns.
      */
     public static void setUseRALCodes(Context context, boolean value){
		SharedPreferences    settings = null;
		settings = PreferenceManager.getDefaultSharedPreferences(context);  	
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("use_ralcodes", value);	
		editor.apply();
		
    }
     
     public static Document.COLOR_CODES getColorCodes(Context context) {
 		SharedPreferences    settings = null;
 		settings = PreferenceManager.getDefaultSharedPreferences(context);

 		// Maps the stored string to the enum, e.g. "pantone_fhi" gives PANTON_FHI. A missing key
 		// reads as "none", and any unrecognized string also falls back to NONE.
 		switch (settings.getString("color_codes", "none")) {
		case "none":
			return Document.COLOR_CODES.NONE;
		case "ral":
			return Document.COLOR_CODES.RAL;
		case "pantone_fhi":
			return Document.COLOR_CODES.PANTON_FHI;
		case "rgb":
			return Document.COLOR_CODES.RGB;
		case "hex":
			return Document.COLOR_CODES.HEX;
		default:
			return Document.COLOR_CODES.NONE;
		}
     }
     
 	public static String getPaperSize(Context context) {
 		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 		// "A4" is returned when no paper size was saved.
 		String papersize = preferences.getString("paper_size", "A4");
 		return papersize;
 	}

 	public static void setPaperSize(Context context, String val){
		SharedPreferences    settings = null;
		settings = PreferenceManager.getDefaultSharedPreferences(context);  	
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("paper_size", val);	
		editor.apply();
 	}
 	
  	public static boolean getAskFolder(Context context) {
 		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 		
 		// False unless the setting was turned on.
 		return preferences.getBoolean("ask_folder", false);
 	}

 	
}
