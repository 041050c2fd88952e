// Stand-in for the TouchImageView library (not on Maven Central) with this app's fling hook: pinch or double tap
// zooms (1x-4x), a drag pans while zoomed, and a fling is handed to the TouchImageViewFlingGesture.
package com.ortiz.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    public interface TouchImageViewFlingGesture {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public TouchImageViewFlingGesture flingGesture;
    public float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(isNormalizedScale() ? 2f : 1f);
                return true;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!isNormalizedScale()) {
                    float maxX = getWidth() * (scale - 1) / 2, maxY = getHeight() * (scale - 1) / 2;
                    setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() - dx)));
                    setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() - dy)));
                }
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return flingGesture != null && flingGesture.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    public void setTouchImageViewFlingGesture(TouchImageViewFlingGesture gesture) {
        flingGesture = gesture;
    }

    public boolean isNormalizedScale() {
        return scale == 1f;
    }

    private void zoomTo(float newScale) {
        scale = Math.max(1f, Math.min(4f, newScale));
        setScaleX(scale);
        setScaleY(scale);
        if (isNormalizedScale()) {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
