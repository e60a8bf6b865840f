/*
 * A horizontal slider drawn from two bitmaps, a track scaled to 120×65 dp and a thumb scaled to
 * 56×64 dp, with the thumb's x offset as its only moving state. The view sizes itself to the track
 * and starts with the thumb centred. The thumb moves by touch drag or by setProgress, and each
 * drag step is reported to a listener.
 */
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

public class SlideButton extends View {
    private SlideListener listener;
    /**
     * Equals track width minus thumb width; at density 2 this is 240 − 112 = 128.
     */
    public int maxOffset;
    private Bitmap thumbBitmap;
    private Bitmap trackBitmap;
    /**
     * At density 2 this is 120 − 56 = 64, the same position as progress 0.5.
     */
    private int centerOffset;
    private int offset = 0;
    private int trackWidth;
    private int thumbWidth;
    float lastTouchX = 0.0f;

    public interface SlideListener {
        /**
         * Called on every move event with the clamped offset and the full track width, not
         * maxOffset.
         */
        void onSlideChanged(int offset, int trackWidth);
    }

    public SlideButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Log.e("SlideButton", "构造方法--AttributeSet");
        Bitmap trackSource = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.base_ic_adjust)).getBitmap();
        float density = getResources().getDisplayMetrics().density;
        // Target sizes are cast to int, truncating fractions; for example, density 1.5 × 65 = 97.5
        // becomes 97.
        this.trackBitmap = scaleBitmap(trackSource, (int) (density * 120.0f), (int) (density * 65.0f));
        this.thumbBitmap = scaleBitmap(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.base_ic_adjust_thumb)).getBitmap(), (int) (density * 56.0f), (int) (density * 64.0f));
        this.trackWidth = this.trackBitmap.getWidth();
        this.thumbWidth = this.thumbBitmap.getWidth();
        this.maxOffset = this.trackWidth - this.thumbWidth;
        this.centerOffset = (this.trackWidth / 2) - (this.thumbWidth / 2);
        this.offset = this.centerOffset;
    }

    /**
     * Scales to exactly newWidth × newHeight pixels with filtering; aspect ratio is not preserved.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public void setListener(SlideListener slideListener) {
        this.listener = slideListener;
    }

    /**
     * progress is a fraction of maxOffset, e.g. 0.5 × 128 = 64. Unlike dragging, it is not clamped
     * to the track.
     */
    public void setProgress(float progress) {
        this.offset = (int) (this.maxOffset * progress);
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
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.e("SlideButton", "onLayout");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.e("SlideButton", "onMeasure");
        // Ignores the measure specs, so layout params cannot resize the view. The thumb is drawn
        // at y 0, and at density 1 it is 1 px shorter than the track.
        setMeasuredDimension(this.trackBitmap.getWidth(), this.trackBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Down only records the position. Returning true for it below keeps the following move
        // events coming to this view.
        if (action == MotionEvent.ACTION_DOWN) {
            Log.e("SlideButton", "ACTION_DOWN");
            this.lastTouchX = motionEvent.getX();
        } else if (action == MotionEvent.ACTION_UP) {
            Log.e("SlideButton", "ACTION_UP");
        } else if (action == MotionEvent.ACTION_MOVE) {
            Log.e("SlideButton", "ACTION_MOVE");
            float x = motionEvent.getX();
            // The thumb follows the finger's relative movement, so it does not jump to where the
            // track was touched. Only whole pixels are moved; the fraction stays in lastTouchX.
            int moved = (int) (x - this.lastTouchX);
            this.offset = this.offset + moved;
            this.lastTouchX = this.lastTouchX + moved;
            // Keeps the thumb inside the track, from 0 to maxOffset.
            if (this.offset < 0) {
                this.offset = 0;
            } else if (this.offset > this.maxOffset) {
                this.offset = this.maxOffset;
            }
            if (this.listener != null) {
                this.listener.onSlideChanged(this.offset, this.trackWidth);
            }
        }
        // Redraws on every event, including down and up, which do not change the offset.
        invalidate();
        return true;
    }
}
