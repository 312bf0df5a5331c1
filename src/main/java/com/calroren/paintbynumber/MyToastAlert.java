/*
 * Shows a dialog with a message string resource and a "don't show again" checkbox, unless the
 * boolean preference under prefsKey is already true. Tapping the message passes the click to the
 * optional listener. Toggling the checkbox writes its state back under the same key, so a later
 * construction returns early once the box was left checked. After showing, a runnable reschedules
 * itself once with an 8000 ms delay and on its second run dismisses the dialog. Errors while
 * building or showing the dialog are swallowed.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class MyToastAlert{
		private AlertDialog alert = null;
		/**
		 * False until the timer runnable's first run, which sets it before scheduling the delayed
		 * second run; that second run sees true, dismisses and resets it.
		 */
		private boolean durationExpired = false;
		 
		
		public MyToastAlert(final Activity activity, final int resid, final String prefsKey, final View.OnClickListener listener){

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// Defaults to false, so the dialog appears until the user has checked the box.
			boolean no_show_and_dismiss = pref.getBoolean(prefsKey, false);
			if (no_show_and_dismiss) 
				return;
			
			
			final View layout = activity.getLayoutInflater().inflate(R.layout.my_toast_alarm, null);
			
			TextView textView = layout.findViewById(R.id.title); 
			
			textView.setText(resid);
			textView.setClickable(true);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Anything thrown by the listener is caught and dropped, so a failing click
					// handler cannot crash the activity.
					try{
						if(listener != null)
							listener.onClick(v);
					}
					catch(Throwable  tr){}
				}
			});
			
			CheckBox checkBox = layout.findViewById(R.id.dontshow);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(activity);

					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean(prefsKey, isChecked);
					edit.apply();
				}
			});
			
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
				builder.setView(layout)
				.setCancelable(true);
				
				alert = builder.create();
				alert.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
				
				// Showing a dialog on a finishing activity's window can fail, so the dialog is
				// only shown while the activity is still alive.
				if(activity.isFinishing())
					return;
				alert.show();
				
				{
					final Handler popupHandler = new Handler();
			        activity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	try{
				                // First run: flag false, so set it and repost itself 8000 ms
				                // later; second run: flag true, so dismiss and clear it.
				                if(!durationExpired){
				                	durationExpired = true;
				                    popupHandler.postDelayed(this, 8000L);
				                }
				                else{
				                	alert.dismiss();
			                		popupHandler.removeCallbacks(this);
			                		durationExpired = false;
				                }
			            	} catch( Throwable tr) {}
			        }});
				}
			
			}
			catch(Throwable tr){}
		}
	}
