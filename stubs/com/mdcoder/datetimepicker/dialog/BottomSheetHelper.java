// Stand-in for the bottom sheet of the maker's date/time picker module (not published): display() posts
// datetimepicker.sheet.BottomSheetShowTask, which adds layoutId as a window and slides it up; hide() slides it
// down, removes it and tells the listener.
package com.mdcoder.datetimepicker.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import datetimepicker.sheet.BottomSheetShowTask;

public class BottomSheetHelper {
    public interface Listener {
        void onOpen();

        void onLoaded(View view);

        void onClose();
    }

    public final Context context;
    public final int layoutId;
    public View view;
    public Listener listener;
    public WindowManager windowManager;

    public BottomSheetHelper(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void display() {
        new Handler(Looper.getMainLooper()).post(new BottomSheetShowTask(this));
    }

    public void hide() {
        if (view == null) {
            return;
        }
        final View sheet = view;
        view = null;
        ObjectAnimator animator = ObjectAnimator.ofFloat(sheet, View.TRANSLATION_Y, sheet.getTranslationY(), sheet.getHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                windowManager.removeView(sheet);
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        animator.start();
    }
}
