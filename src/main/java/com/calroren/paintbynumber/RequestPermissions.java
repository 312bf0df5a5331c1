/*
 * Gates three user actions (taking a picture, opening an image and opening a zip) behind Android
 * runtime permissions. Each request helper builds an anonymous InternalRequestPermissions whose
 * constructor runs the whole check at once. Below API 23, or when nothing is missing, it calls
 * process straight away; otherwise it asks the system, first showing an indefinite Snackbar when a
 * rationale is due. The new object is kept in the static internalRequest so that
 * onRequestPermissionsResult, to which the activity must forward its permission callback, can
 * match the request code. It then runs process, shows an error dialog, or sends the user to the
 * overlay settings screen.
 */
package com.calroren.paintbynumber;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissions {
    
    static public final int RC_HANDLE_CAMERA_PERM = 1;
    /**
     * Shared by the open-image and open-zip requests; the two are told apart only by which object
     * sits in internalRequest.
     */
    static public final int RC_HANDLE_OPENIMAGE_PERM = 2;
    static public final int RC_HANDLE_ALERT_WINDOW_PERM = 4;
    
    /**
     * Replaced by each request helper call, and only its rcID is compared in
     * onRequestPermissionsResult. An answer that arrives after a newer request with the same code
     * therefore runs the newer object's process.
     */
    static public InternalRequestPermissions internalRequest = null;
    
    /**
     * Subclasses supply the action to run once access is settled: process(Activity) is used when
     * obj is an Activity, process(Fragment) when obj is a Fragment.
     */
    public abstract static class InternalRequestPermissions {
        public int rcID;
        /**
         * obj must be an Activity or a Fragment; with anything else activity stays null and the
         * permission checks below receive null. The constructor itself performs the request, so
         * process can run before the caller's assignment of the new object completes.
         */
        public InternalRequestPermissions(Object obj, final String[] permission, 
                int rcID,
                View layout, int message) {
            boolean versionM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            Activity activity = null;
            Fragment fragment = null;
            
            if(obj instanceof Activity)
                activity = (Activity)obj;
            
            if(obj instanceof Fragment)
                fragment = (Fragment)obj;
            
            // A Fragment is checked against its host activity, which getActivity returns only
            // while the Fragment is attached.
            if(fragment != null)
                activity = fragment.getActivity();
            
            this.rcID = rcID;
            
            // Before API 23 permissions are granted at install time, so the action runs
            // immediately.
            if(!versionM) {
                if(fragment == null)
                    process(activity);
                else
                    process(fragment);
                return;
            }
            
            List<String> listPerm = new ArrayList<>();
            
            for(int i = 0; i < permission.length; i++) {
                // storage permissions are not requested on Android 13 and later
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        permission[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    continue;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        permission[i] == Manifest.permission.READ_EXTERNAL_STORAGE)
                    continue;
                // Already-granted permissions are dropped so that only missing ones are requested.
                // For example, with CAMERA granted and both storage permissions missing on API 30,
                // the list holds two entries.
                if(ActivityCompat.checkSelfPermission(activity, permission[i]) == 
                        PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                listPerm.add(permission[i]);
            }
            
            // With nothing missing the action runs at once; on API 33 and later that includes the
            // camera request once CAMERA alone is granted, since storage is skipped.
            if(listPerm.size() == 0) {
                if(fragment == null)
                    process(activity);
                else
                    process(fragment);
                return;
            }
            
            final String[] regetPermission = new String[listPerm.size()];
            boolean showExplanation = false;
            
            for(int i = 0; i < listPerm.size(); i++) {
                regetPermission[i] = listPerm.get(i);
                // A single permission that needs a rationale is enough to show the Snackbar for
                // the whole set.
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, regetPermission[i])) {
                    showExplanation = true;
                }
            }
            
            // Without a rationale the system dialog is shown directly. A Fragment's own
            // requestPermissions sends the answer to that Fragment's callback instead of the
            // activity's.
            if(!showExplanation) {
                if((fragment != null) && versionM) {
                    fragment.requestPermissions(regetPermission, this.rcID);                    
                } else {
                    ActivityCompat.requestPermissions(activity, regetPermission, this.rcID);                    
                }
                return;
            }

            // Copied into final locals so that the click listener can capture them.
            final Fragment fargmentFinal = fragment;
            final Activity activityFinal = activity;
                        
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((fargmentFinal != null) && versionM) {
                        fargmentFinal.requestPermissions(regetPermission, InternalRequestPermissions.this.rcID);                    
                    } else {
                        ActivityCompat.requestPermissions(activityFinal, regetPermission, InternalRequestPermissions.this.rcID);                    
                    }
                }
            };
            
            // LENGTH_INDEFINITE keeps the message up until the user acts. Tapping OK sends the
            // same request as the direct path above, and the layout view is where the Snackbar
            // looks for its parent.
            Snackbar.make(layout, message,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, listener).show();
        }
       
        public abstract void process(Activity activity);
        public abstract void process(Fragment fragment);
    }
    
    static void requestCameraPermission(final Activity activity, View layout) {
        
        // Asks for CAMERA plus both storage permissions; on API 33 and later only CAMERA is
        // checked. Only the Activity variant of process can run here, because an Activity is
        // passed.
        internalRequest = new InternalRequestPermissions(activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_CAMERA_PERM, layout, R.string.permission_camera) {
            @Override
            public void process(Activity activity) {
                Utils.camera(activity);
            }
            public void process(Fragment fragment) {
            }
        };
    }
    
    static void requestOpenImagePermission(final Activity activity, View layout) {
                       
        internalRequest = new InternalRequestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_OPENIMAGE_PERM, layout, R.string.permission_storage) {
            @Override
            public void process(Activity activity) {
                Utils.loadPicture(activity);
            }
            public void process(Fragment fragment) {
            }
        };
    }    
    
    static void requestOpenZipPermission(final Activity activity, View layout) {
        
        // Uses the same permissions and request code as the image request; only the action
        // differs.
        internalRequest = new InternalRequestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_OPENIMAGE_PERM, layout, R.string.permission_storage) {
            @Override
            public void process(Activity activity) {
                Utils.loadZip(activity);
            }
            public void process(Fragment fragment) {
            }
        };
    }
    
    /**
     * Returns false when the result belongs to no pending request. Otherwise it handles the result
     * and returns true. For the overlay request code, process or showError runs and nothing else.
     */
    static public boolean onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // A stale or foreign request code returns false so that the caller can handle it
        // elsewhere.
        if((internalRequest == null) || (internalRequest.rcID != requestCode))
            return false;
        
        boolean needSystemAlertPermission = false;
        
        // This is the code that requestAlertWindowPerm passes to startActivityForResult. The
        // settings screen returns no grant array, so the live overlay setting decides, and below
        // API 23 overlays need no runtime grant.
        if(requestCode == RC_HANDLE_ALERT_WINDOW_PERM) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || 
                    Settings.canDrawOverlays(activity))  {
                internalRequest.process(activity);
            } else {
                showError(activity);
            }
            return true;
        }

        // A request that the user interrupts comes back with empty arrays and is cancelled.
        if(grantResults.length == 0)
            return true;
        
        // The first denied permission other than SYSTEM_ALERT_WINDOW ends handling with the error
        // dialog. A denied SYSTEM_ALERT_WINDOW only marks the overlay settings screen as needed,
        // and only when overlays are not already allowed. For example, results [GRANTED, DENIED]
        // for CAMERA and WRITE_EXTERNAL_STORAGE show the error, and process never runs.
        for(int i = 0; i < permissions.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                boolean systemAleartPermission =
                        permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0;
                if(!systemAleartPermission) {
                    showError(activity);
                    return true;
                } else {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M 
                            && !Settings.canDrawOverlays(activity)) {
                        needSystemAlertPermission = true;
                    }
                }
            }
        }
        
        // A missing overlay permission defers the action: the settings screen opens, and its
        // outcome must come back through the alert-window branch above.
        if(needSystemAlertPermission) {
            requestAlertWindowPerm(activity);
        } else {
            internalRequest.process(activity);
        }
        
        return true;
    }
    
    static void requestAlertWindowPerm(Activity activity) {
        String packageName = activity.getPackageName();
        // The package: URI opens the overlay setting for this app rather than the general list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, RC_HANDLE_ALERT_WINDOW_PERM);
    }
    
    static private void showError(Activity activity) {
        // The listener does nothing, so OK just closes the dialog and the pending action is
        // dropped.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        
        new AlertDialog.Builder(activity).setTitle(activity.getTitle()).setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, listener).show();
    }
}
