/*
 * Runs the home screen. It lists saved projects in a two-column grid and offers ways to start a
 * new picture: a camera shot, an opened image, an emoji or a zip. Camera, image and zip requests
 * go through RequestPermissions first. When a picked result arrives, Utils handles it, and if
 * Document then holds an initial bitmap, PatternActivity opens. The pending camera file name is
 * kept in the static Utils.shotFileName and copied through the saved-instance bundle, so it is not
 * lost if the activity is recreated. Two static helpers show color-picker dialogs that store
 * border and number colors in Prefs.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import petrov.kristiyan.colorpicker.ColorPicker;

public class MainActivity extends AppCompatActivity {
    private static final String CAMERA_FILE = "CAMERA_FILE";
    TouchImageView mView;
    HorizontalScrollView mPaletteView;

	Menu mainMenu;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera file name saved by onSaveInstanceState into the static field, so it
        // is set again after the activity is recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CAMERA_FILE))
                Utils.shotFileName = savedInstanceState.getString(CAMERA_FILE, null);
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Document.getInstance().setView(null, null);

        ImageButton cameraButton = findViewById(R.id.camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera is reached only through a permission request, and its result comes
                // back through onRequestPermissionsResult.
                RequestPermissions.requestCameraPermission(MainActivity.this, findViewById(R.id.toolbar));
            }});
        ImageButton emojiButton = findViewById(R.id.emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadEmoji();
            }});
        FloatingActionButton fab = findViewById(R.id.fab_photo);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestPermissions.requestOpenImagePermission(MainActivity.this, findViewById(R.id.toolbar));
            }
        });

        // INVISIBLE hides the button on devices without a camera but keeps its space, so the other
        // toolbar buttons do not shift.
        if (!isCameraAvailable())
            cameraButton.setVisibility(View.INVISIBLE);

        AdsManager.initOnStart(this);

        processDynamicLink();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // A new adapter is built on every resume, so the list also reflects projects saved while
        // another activity was in front.
        RecyclerView rv = findViewById(R.id.projects);
        ProjectsAdapter adapter = new ProjectsAdapter(this);

        TextView splash = findViewById(R.id.splash);
        // The splash text shows only when there are no projects.
        if (adapter.getItemCount() != 0)
            splash.setVisibility(View.GONE);
        else
            splash.setVisibility(View.VISIBLE);

        rv.setAdapter(adapter);
        rv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // The RecyclerView survives across resumes, so dividers are added only once; adding them
        // on each resume would stack duplicates.
        if (rv.getItemDecorationCount() == 0) {
            rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mainMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// The privacy item is removed right after inflation, so it is never shown in this menu.
		menu.removeItem(R.id.privacy_polycy);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intent intent = null;

        // Zip opening asks for permission first, support and about are handed to Utils, and
        // settings only builds an intent, which is started below.
        switch (item.getItemId()) {
            case R.id.action_open_zip:
                RequestPermissions.requestOpenZipPermission(this, findViewById(R.id.toolbar));
            	break;
            case R.id.support:
                Utils.mailToSupport(this);
                break;
            case R.id.about:
                Utils.about(this);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.privacy_polycy:
                AdsManager.huaweiDummyContestDlg(MainActivity.this, true);
                break;
        }

        if (intent != null) {
            // CLEAR_TOP means that if settings is already in the back stack, the activities above
            // it are cleared instead of a second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // RequestPermissions returns true when it took care of the request code; otherwise the
        // default handling runs.
        if (RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
            return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle the returned Uri
        if (Utils.onActivityResult(this, requestCode, resultCode, intent)) {
            // Success is judged by whether Document now holds an initial bitmap; with none, an
            // error toast is shown and the user stays on this screen.
            if (Document.getInstance().getBitmap(Document.WHAT_VIEW.VIEW_INITIAL) == null)
                Toast.makeText(this, R.string.open_error, Toast.LENGTH_LONG).show();
            else {
                Intent in = new Intent(this, PatternActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
            }
            // Returning here keeps the superclass from also seeing a result that Utils has already
            // consumed.
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a name exists, which is why onCreate checks containsKey
        // before reading it.
        if (Utils.shotFileName != null)
            outState.putString(CAMERA_FILE, Utils.shotFileName);
    }

    private boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA_ANY is true for a front, back or external camera.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    // Method to show dialog where you can choose border color
    static void borderColor(final Activity activity) {
        final ColorPicker colorPicker = new ColorPicker(activity);
        colorPicker.setTitle(activity.getString(R.string.border_color));
        int c[] = new int[8];
        for (int i = 0; i < c.length; i++) {
            // This gives eight grays from black upward: i=0 gives 0, i=3 gives 96, and i=7 gives
            // 224.
            int g = i * 192 / 6;
            c[i] = Color.rgb(g, g, g);
            Prefs.getBorderColor(activity);
        }
        colorPicker.setColors(c);
        // Picking a swatch stores the color at once; the replacement OK button below stores it
        // again.
        colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
            @Override
            public void onChooseColor(int position, int color) {
                Prefs.setBorderColor(activity, color);
            }

            @Override
            public void onCancel() {
            }
        }).disableDefaultButtons(true).addListenerButton(activity.getString(android.R.string.cancel), new ColorPicker.OnButtonListener() {
            public void onClick(View v, int position, int color) {
                colorPicker.dismissDialog();
            }
        }).addListenerButton(activity.getString(android.R.string.ok), new ColorPicker.OnButtonListener() {
            @Override
            public void onClick(View view, int position, int color) {
                // A negative position means no swatch was chosen, so the stored color stays
                // unchanged and the dialog just closes.
                if (position >= 0)
                    Prefs.setBorderColor(activity, color);
                colorPicker.dismissDialog();
            }
        }).setDefaultColorButton(Prefs.getBorderColor(activity)).setColumns(4).show();
    }

    // Method to show dialog where you can choose number color
    static void numberColor(final Activity activity) {
        final ColorPicker colorPicker = new ColorPicker(activity);
        colorPicker.setTitle(activity.getString(R.string.number_color));
        int c[] = new int[8];
        for (int i = 0; i < c.length; i++) {
            // With 202 the grays are 0, 33, 67, 101, 134, 168, 202 and 235 for i=0 through 7.
            int g = i * 202 / 6;
            c[i] = Color.rgb(g, g, g);
            Prefs.getNumberColor(activity);
        }
        colorPicker.setColors(c);
        colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
            @Override
            public void onChooseColor(int position, int color) {
                Prefs.setNumberColor(activity, color);
            }

            @Override
            public void onCancel() {
            }
        }).disableDefaultButtons(true).addListenerButton(activity.getString(android.R.string.cancel), new ColorPicker.OnButtonListener() {
            public void onClick(View v, int position, int color) {
                colorPicker.dismissDialog();
            }
        }).addListenerButton(activity.getString(android.R.string.ok), new ColorPicker.OnButtonListener() {
            @Override
            public void onClick(View view, int position, int color) {
                // As with the border picker, the color is saved only when a swatch has been
                // chosen.
                if (position >= 0)
                    Prefs.setNumberColor(activity, color);
                colorPicker.dismissDialog();
            }
        }).setDefaultColorButton(Prefs.getNumberColor(activity)).setColumns(4).show();
    }

	/**
	 * The emoji picking and loading are done in Utils.
	 */
	void loadEmoji() {
        Utils.loadEmoji(this);
	}

    private void processDynamicLink(){
    }
}
