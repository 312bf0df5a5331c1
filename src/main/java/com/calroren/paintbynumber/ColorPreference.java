/*
 * Shows a preference row whose widget is a button painted with the stored color, and a tap on that
 * button counts as a tap on the whole preference. setColor may be called before or after the row
 * is bound: the color is kept in mColor and painted onto the button right away if it exists, or on
 * the next bind.
 */
package com.calroren.paintbynumber;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ColorPreference extends Preference {


    public ColorPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.color_preference);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.color_preference);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.color_preference);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.color_preference);
    }

    private int mColor  = Color.WHITE;
    private Button mColorButton;


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mColorButton = (Button) holder.findViewById(R.id.color_btn);
        mColorButton.setBackgroundColor(mColor);
        mColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the button click so that the preference's own click handling runs, as
                // if the row itself had been tapped.
                performClick();
            }
        });
    }

    public void setColor(int color){

        if (mColorButton!=null)
            mColorButton.setBackgroundColor(color);

        mColor = color;
    }
}
