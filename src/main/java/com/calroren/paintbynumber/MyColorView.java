/*
 * Draws one palette swatch as a fixed square: the color with its one-based number, or a thumbs-up
 * once Document reports that color at 100 percent. The selection is static and shared by all
 * swatches. setSelected moves it and repaints the old and new views, and every constructor clears
 * it, so building swatches starts with nothing selected.
 */
package com.calroren.paintbynumber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class MyColorView extends View
{
    /**
     * One index for the whole app; -1 means no swatch is selected.
     */
    private static int mSelected = -1;
    private static MyColorView mSelectedView = null;
    private static int mTxtColorSel = Color.rgb(255, 0, 0);
    private static int mTxtColor = Color.LTGRAY;
    int mColor;
    int mIndex;

    public MyColorView(Context context) {
        super(context);
        mSelected = -1;
        mSelectedView = null;
    }

    public MyColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelected = -1;
        mSelectedView = null;
    }

    public MyColorView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        mSelected = -1;
        mSelectedView = null;
    }

    public static int getSelected() {
        return mSelected;
    }

    public void setColor(int r, int g, int b, int index) {
        mColor = Color.rgb(r, g, b);
        mIndex = index;

        // Tooltips exist from API 26 on; mIndex must be a valid position in Document's
        // mColorNames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setTooltipText(Document.getInstance().mColorNames[mIndex]);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts 48dp to pixels with rounding, so density 2.0 gives 96.5, which becomes 96; the
        // measure specs from the parent are ignored.
        int dim = (int)(48 * getContext().getResources().getDisplayMetrics().density+0.5f);
        setMeasuredDimension(dim, dim);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int percent = Document.getInstance().getPalettePercent(mIndex);
        // A color that reaches 100 percent loses the selection, so the next setSelected picks
        // again.
        if (percent == 100 && mIndex == mSelected)
            mSelected = -1;

        canvas.drawColor(Color.WHITE);
        int width = getWidth();
        int height = getHeight();
        Rect box = new Rect(0, 0, width, height);
        // The selected swatch has a thinner border, so it looks larger: at 96px wide the inset is
        // 12 normally and 4 when selected.
        int d = width /8;
        if (mIndex == mSelected) d = width / 20;
        box.inset(d, d);
        Paint p = new Paint();
        p.setColor(mColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(box, p);

        // Foreground contrast uses the mean channel; for example, (200, 200, 100) averages 166,
        // which is above 128, so it gets black.
        int brightness = (Color.red(mColor) + Color.green(mColor) + Color.blue(mColor))/3;
        boolean dark_fg = false;
        if (brightness > 128) {
            dark_fg = true;
            p.setColor(Color.BLACK);
        }
        else
            p.setColor(Color.WHITE);
        if (percent >= 100) {
            VectorDrawableCompat checkmarkRes = VectorDrawableCompat.create(getContext().getResources(), dark_fg ? R.drawable.thumb_up_b : R.drawable.thumb_up_w, null);
            checkmarkRes.setBounds(box);
            checkmarkRes.draw(canvas);
        }
        else {
            float textSize = height / 3f + 3.0f;
            float xPos = width / 2f;
            // The baseline sits half a text height below the vertical center, so the digits look
            // roughly centered.
            float yPos = (height + textSize) / 2.0f;

            p.setTextSize(textSize);
            p.setHinting(Paint.HINTING_ON);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(Integer.toString(mIndex + 1), xPos, yPos, p);
        }

        super.onDraw(canvas);
    }

    public static void setSelected(MyColorView mcv) {
        // Completed colors cannot be selected; otherwise the old view is repainted without its
        // highlight, and the new one with it.
        if (Document.getInstance().getPalettePercent(mcv.mIndex) < 100) {
            mSelected = mcv.mIndex;
            if (mSelectedView != null)
                mSelectedView.invalidate();
            mSelectedView = mcv;
            mcv.invalidate();
        }
    }
}
