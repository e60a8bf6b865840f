package com.welrovan.theme.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider whose thumb bitmap is dragged across a track bitmap. The offset is the thumb's
 * left x in pixels, from 0 to maxOffset.
 */
public class SlideButton extends View {
    private SlideListener listener;
    public int maxOffset;
    private Bitmap thumbBitmap;
    private Bitmap trackBitmap;
    private int centerOffset;
    private int offset = 0;
    private int trackWidth;
    private int thumbWidth;
    float lastTouchX = 0.0f;

    public interface SlideListener {
    }

    public SlideButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Log.e("SlideButton", "构造方法--AttributeSet");
        Bitmap bitmap3 = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.base_ic_adjust)).getBitmap();
        float f = getResources().getDisplayMetrics().density;
        // Sizes are fixed in dp. At density 2 the track is 240×130 px and the thumb 112×128 px,
        // giving maxOffset 128 and centerOffset 64.
        this.trackBitmap = scaleBitmap(bitmap3, (int) (f * 120.0f), (int) (f * 65.0f));
        this.thumbBitmap = scaleBitmap(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.base_ic_adjust_thumb)).getBitmap(), (int) (f * 56.0f), (int) (f * 64.0f));
        this.trackWidth = this.trackBitmap.getWidth();
        this.thumbWidth = this.thumbBitmap.getWidth();
        this.maxOffset = this.trackWidth - this.thumbWidth;
        this.centerOffset = (this.trackWidth / 2) - (this.thumbWidth / 2);
        this.offset = this.centerOffset;
    }

    /**
     * Scales to exactly i × i2 pixels with filtering; aspect ratio is not preserved.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int i, int i2) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) i / width, (float) i2 / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public void setListener(SlideListener slideListener) {
        this.listener = slideListener;
    }

    /**
     * f is a fraction of maxOffset, e.g. 0.5 × 128 = 64. Unlike dragging, it is not clamped to the
     * track.
     */
    public void setProgress(float f) {
        this.offset = (int) (this.maxOffset * f);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e("SlideButton", "onDraw");
        canvas.drawBitmap(this.trackBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(this.thumbBitmap, this.offset, 0.0f, null);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        Log.e("SlideButton", "onLayout");
    }

    @Override
    protected void onMeasure(int i, int i2) {
        Log.e("SlideButton", "onMeasure");
        // The size always equals the track bitmap; the parent's measure specs are ignored.
        setMeasuredDimension(this.trackBitmap.getWidth(), this.trackBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == 0) {
            Log.e("SlideButton", "ACTION_DOWN");
            // Recording the down position makes the first move's delta start from the touch point,
            // not from the previous gesture.
            this.lastTouchX = motionEvent.getX();
        } else if (action == 1) {
            Log.e("SlideButton", "ACTION_UP");
        } else if (action == 2) {
            Log.e("SlideButton", "ACTION_MOVE");
            float x = motionEvent.getX();
            // The thumb follows the finger's relative movement, so it does not jump to where the
            // track was touched. Only whole pixels are moved; the fraction stays in lastTouchX.
            int moved = (int) (x - this.lastTouchX);
            this.offset = this.offset + moved;
            this.lastTouchX = this.lastTouchX + moved;
            int i = this.offset;
            if (i < 0) {
                this.offset = 0;
            } else {
                int i2 = this.maxOffset;
                if (i > i2) {
                    this.offset = i2;
                }
            }
            SlideListener slideListener = this.listener;
            if (slideListener != null) {
                ((WallpaperSetActivity) slideListener).onSlideChanged(this.offset, this.trackWidth);
            }
        }
        invalidate();
        // Returning true consumes every event, so move and up events keep arriving.
        return true;
    }
}
