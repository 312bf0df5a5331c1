/*
 * Stand-in for the colour picker dialog library of this package, which no registry here serves.
 * Written from the calls in MainActivity, with only the members it uses: a dialog with a title,
 * the given colours as swatches in the given number of columns, the default colour marked, a
 * callback on each tap and the added buttons, which call back with the chosen position (-1 when
 * none was tapped) and colour. The dialog has no buttons of its own: its one caller disables them.
 */
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ColorPicker {
    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);
        void onCancel();
    }

    public interface OnButtonListener {
        void onClick(View v, int position, int color);
    }

    private final Activity mActivity;
    private String mTitle;
    private int[] mColors = new int[0];
    private int mColumns = 5;
    private int mDefaultColor;
    private int mPosition = -1;
    private OnChooseColorListener mListener;
    private final ArrayList<Button> mButtons = new ArrayList<>();
    private final ArrayList<View> mSwatches = new ArrayList<>();
    private AlertDialog mDialog;

    public ColorPicker(Activity activity) {
        mActivity = activity;
    }

    public ColorPicker setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ColorPicker setColors(int[] colors) {
        mColors = colors;
        return this;
    }

    public ColorPicker setColumns(int columns) {
        mColumns = columns;
        return this;
    }

    public ColorPicker setDefaultColorButton(int color) {
        mDefaultColor = color;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        mListener = listener;
        return this;
    }

    public ColorPicker disableDefaultButtons(boolean disable) {
        return this;
    }

    public ColorPicker addListenerButton(String text, final OnButtonListener listener) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, mPosition, mPosition >= 0 ? mColors[mPosition] : 0);
            }
        });
        mButtons.add(button);
        return this;
    }

    public void show() {
        int size = (int) (48 * mActivity.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(mActivity);
        grid.setColumnCount(mColumns);
        for (int i = 0; i < mColors.length; i++) {
            final int position = i;
            View swatch = new View(mActivity);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPosition = position;
                    mark();
                    if (mListener != null)
                        mListener.onChooseColor(position, mColors[position]);
                }
            });
            mSwatches.add(swatch);
            grid.addView(swatch);
        }
        mark();
        LinearLayout buttons = new LinearLayout(mActivity);
        for (Button button : mButtons)
            buttons.addView(button);
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(grid);
        content.addView(buttons);
        mDialog = new AlertDialog.Builder(mActivity).setTitle(mTitle).setView(content)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mListener != null)
                            mListener.onCancel();
                    }
                }).show();
    }

    public void dismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /** The chosen swatch, or the default colour before any tap, gets a thick red ring. */
    private void mark() {
        for (int i = 0; i < mSwatches.size(); i++) {
            boolean marked = mPosition >= 0 ? i == mPosition : mColors[i] == mDefaultColor;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(mColors[i]);
            shape.setStroke(marked ? 6 : 1, marked ? Color.RED : Color.DKGRAY);
            mSwatches.get(i).setBackground(shape);
        }
    }
}
