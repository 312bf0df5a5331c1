package com.calroren.paintbynumber;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose image zooms with a pinch and moves with a drag. The zoom and the image point
 * at the view's centre are kept when the image changes, so switching views keeps the place.
 */
public class TouchImageView extends AppCompatImageView {
    public interface OnDrawImageViewListener {
        /** Called after the image is drawn, with the canvas in the bitmap's coordinates. */
        void onDraw(Canvas canvas, Context context);
    }

    public interface OnTapListener {
        /** A tap that was no drag or pinch, at (x, y) in the view's coordinates. */
        void onTap(float x, float y);
    }

    private static final float MAX_ZOOM = 10.0f;
    private OnDrawImageViewListener mDrawListener;
    private OnTapListener mTapListener;
    /** Scale relative to the one that fits the whole image into the view. */
    private float mZoom = 1.0f;
    /** The image point at the view's centre, as fractions of the image's width and height. */
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                Drawable d = getDrawable();
                if (d == null)
                    return false;
                float s = scale();
                mCenterX += dx / s / d.getIntrinsicWidth();
                mCenterY += dy / s / d.getIntrinsicHeight();
                updateMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mTapListener != null)
                    mTapListener.onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnDrawImageViewListener(OnDrawImageViewListener listener) {
        mDrawListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        mTapListener = listener;
    }

    /** Zooms to scale, animated; may be called from any thread. */
    public void animToZoom(final float scale) {
        post(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = ValueAnimator.ofFloat(mZoom, scale);
                animator.setDuration(400);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mZoom = (Float) animation.getAnimatedValue();
                        updateMatrix();
                    }
                });
                animator.start();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawListener != null && getDrawable() != null) {
            int saveCount = canvas.save();
            canvas.concat(getImageMatrix());
            mDrawListener.onDraw(canvas, getContext());
            canvas.restoreToCount(saveCount);
        }
    }

    private float scale() {
        Drawable d = getDrawable();
        return mZoom * Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /** Changes the zoom so that the image point under the view point (fx, fy) stays there. */
    private void zoomAround(float zoom, float fx, float fy) {
        Drawable d = getDrawable();
        if (d == null)
            return;
        float s = scale();
        mZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom));
        float k = 1.0f / s - 1.0f / scale();
        mCenterX += (fx - getWidth() / 2.0f) * k / d.getIntrinsicWidth();
        mCenterY += (fy - getHeight() / 2.0f) * k / d.getIntrinsicHeight();
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || mScaleDetector == null)
            return;
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        float s = scale();
        // A side larger than the view covers it; a smaller one is centred.
        mCenterX = clampCenter(mCenterX, getWidth() / (s * dw));
        mCenterY = clampCenter(mCenterY, getHeight() / (s * dh));
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate(getWidth() / 2.0f - mCenterX * dw * s, getHeight() / 2.0f - mCenterY * dh * s);
        setImageMatrix(m);
    }

    private static float clampCenter(float center, float visible) {
        if (visible >= 1.0f)
            return 0.5f;
        return Math.max(visible / 2, Math.min(1 - visible / 2, center));
    }
}
