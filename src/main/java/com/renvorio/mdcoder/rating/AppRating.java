package com.renvorio.mdcoder.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import app.rating.RateAppClickListener;
import app.rating.RatingCancelListener;
import app.rating.RatingNoListener;
import app.rating.RatingKeyListener;

import com.renvorio.mdcoder.R;

/**
 * Shows the app rating dialog depending on the user's login count
 */
public class AppRating {

    /**
     * Static state: one configuration, callback and dialog shared by the whole process.
     */
    public static Config config = new Config();

    public static Callback callback = null;

    /**
     * Replaced on every showRateDialog call, so it holds only the most recent dialog.
     */
    public static AlertDialog dialog = null;

    /**
     * Rating dialog configuration class
     */
    public static class Config{

        /**
         * Values for cancelMode; the default lets both the back key and an outside touch close the
         * dialog.
         */
        public static final int CANCEL_MODE_BACK_KEY_OR_TOUCH_OUTSIDE = 0;

        public static final int CANCEL_MODE_BACK_KEY = 1;

        public static final int CANCEL_MODE_NONE = 2;


        public String url = null;

        /**
         * Login count of the first prompt; shouldShowRateDialog uses both counts.
         */
        public int firstPopUpAfterLoginCount = 0;

        public int subsequentPopUpsAfterLoginCount = 0;

        /**
         * String resource ids; 0 means unset, and showRateDialog then uses the rta_dialog strings.
         */
        public int title = 0;

        public int message = 0;

        public int yesButtonText = 0;

        public int noButtonText = 0;

        public int cancelButtonText = 0;

        public int cancelMode = CANCEL_MODE_BACK_KEY_OR_TOUCH_OUTSIDE;

        /**
         * Constructor
         */
        public Config() {

        }

        public static int getTitle(Config config) {
            return config.title;
        }

        public static int getMessage(Config config) {
            return config.message;
        }

        public static int getCancelButtonText(Config config) {
            return config.cancelButtonText;
        }

        public static int getNoButtonText(Config config) {
            return config.noButtonText;
        }

        public static int getYesButtonText(Config config) {
            return config.yesButtonText;
        }

        public static String getUrl(Config config) {
            return config.url;
        }

        /**
         * Setter method for the first threshold
         *
         * @param thresholdAfterNumSessions
         */
        public void setFirstPopUpAfterLoginCount(int thresholdAfterNumSessions) {
            this.firstPopUpAfterLoginCount = thresholdAfterNumSessions;
        }

        /**
         * Setter method for subsequent pop-up thresholds
         *
         * @param thresholdAfterNumSessions
         */
        public void setSubsequentPopUpsAfterLoginCount(int thresholdAfterNumSessions) {
            this.subsequentPopUpsAfterLoginCount = thresholdAfterNumSessions;
        }

        /**
         * Setter method for the dialog title text
         *
         * @param resourceId
         */
        public void setTitle(@StringRes int resourceId) {
            this.title = resourceId;
        }

        /**
         * Setter method for the dialog message text
         *
         * @param resourceId
         */
        public void setMessage(@StringRes int resourceId) {
            this.message = resourceId;
        }

        /**
         * Setter method for the Yes options button text
         *
         * @param resourceId
         */
        public void setYesButtonText(@StringRes int resourceId) {
            this.yesButtonText = resourceId;
        }

        /**
         * Setter method for the No Thanks dialog button text
         *
         * @param resourceId
         */
        public void setNoButtonText(@StringRes int resourceId) {
            this.noButtonText = resourceId;
        }

        /**
         * Setter method for the Cancel button text
         *
         * @param resourceId
         */
        public void setCancelButtonText(@StringRes int resourceId) {
            this.cancelButtonText = resourceId;
        }

        /**
         * Setter method for the cancel mode
         *
         * @param cancelMode one of {@link #CANCEL_MODE_BACK_KEY_OR_TOUCH_OUTSIDE},
         *                   {@link #CANCEL_MODE_BACK_KEY} or {@link #CANCEL_MODE_NONE}
         */
        public void setCancelMode(int cancelMode) {
            this.cancelMode = cancelMode;
        }

        /**
         * Setter method for url
         *
         * @param url
         */
        public void setUrl(String url) {
            this.url = url;
        }

    }

    /**
     * Rating dialog choice interface.
     *
     * @see #setCallback(Callback)
     */
    public static interface Callback{

        /**
         * Called when user clicks cancel button.
         */
        void onCancelClicked();

        /**
         * Called when user clicks yes button
         */
        void onYesClicked();

        /**
         * Called when user clicks no button
         */
        void onNoClicked();
    }

    //set the rating dialog configuration
    public static void init(Config cnfg) {
        // Replaces the whole configuration. Passing null makes shouldShowRateDialog always return
        // false.
        config = cnfg;
    }

    /**
     * Set user choice event listener.
     *
     * @param callback
     */
    public static void setCallback(Callback callback){
        AppRating.callback = callback;
    }



    /**
     * Returns whether the rate dialog should be shown for the given login count
     *
     */
    public static boolean shouldShowRateDialog(int loginCount) {
        // Check if we should show the dialog based on login count
        if(config != null){
            // With first 5 and subsequent 10 the prompt shows at logins 5, 15, 25 and so on, never
            // before 5.
            if (loginCount == config.firstPopUpAfterLoginCount) {
                return true;
            }
            if (loginCount > config.firstPopUpAfterLoginCount) {
                // Show additional reminders according to configuration
                return config.subsequentPopUpsAfterLoginCount > 0
                        && ((loginCount - config.firstPopUpAfterLoginCount) % config.subsequentPopUpsAfterLoginCount) == 0;
            }
            return false;
        }
        return false;
    }

    //show rating dialog
    public static void showRateDialog(Context context, int loginCount,boolean shouldShowRateDialog) {

        // The flag decides whether the login-count rule applies; false shows the dialog
        // unconditionally.
        if(shouldShowRateDialog){
            if(!shouldShowRateDialog(loginCount)){
                return;
            }
        }

        Config config = AppRating.config != null ? AppRating.config : new Config();

        // Inflated with no parent because the dialog supplies its own container through setView.
        View contentView = LayoutInflater.from(context).inflate(R.layout.custom_rating_dialog,null);
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.ratingDialog)).create();
        if(!dialog.isShowing()) {
            // Only these three modes change anything; any other value keeps AlertDialog's default,
            // which is cancelable.
            switch (config.cancelMode) {
                case Config.CANCEL_MODE_BACK_KEY_OR_TOUCH_OUTSIDE:
                    dialog.setCancelable(true);
                    break;
                case Config.CANCEL_MODE_BACK_KEY:
                    // Not cancelable blocks both back and outside touch; the key listener is what
                    // still reacts to keys in this mode.
                    dialog.setCancelable(false);
                    dialog.setOnKeyListener(RatingKeyListener.keyListener);
                    break;
                case Config.CANCEL_MODE_NONE:
                    dialog.setCancelable(false);
                    break;
            }

            //dialog elements
            TextView title = contentView.findViewById(R.id.ratingTitle);
            TextView subtitle = contentView.findViewById(R.id.ratingSubtitle);
            TextView later = contentView.findViewById(R.id.ratingBtnLater);
            TextView never = contentView.findViewById(R.id.ratingBtnNever);
            TextView proceed = contentView.findViewById(R.id.ratingBtnProceed);

            // A zero id falls back to the default string, so every label always gets text.
            int titleId = AppRating.Config.getTitle(config) != 0 ? AppRating.Config.getTitle(config): R.string.rta_dialog_title;
            int messageId = AppRating.Config.getMessage(config) != 0 ? AppRating.Config.getMessage(config): R.string.rta_dialog_message;
            int cancelId = AppRating.Config.getCancelButtonText(config) != 0 ? AppRating.Config.getCancelButtonText(config): R.string.rta_dialog_cancel;
            int noId = AppRating.Config.getNoButtonText(config) != 0 ? AppRating.Config.getNoButtonText(config): R.string.rta_dialog_no;
            int yesId = AppRating.Config.getYesButtonText(config) != 0 ? AppRating.Config.getYesButtonText(config): R.string.rta_dialog_ok;

            title.setText(titleId);
            subtitle.setText(messageId);
            proceed.setText(yesId);
            never.setText(noId);
            later.setText(cancelId);

            //button click listener
            proceed.setOnClickListener(new RateAppClickListener(context));
            later.setOnClickListener(RatingCancelListener.cancelListener);
            never.setOnClickListener(RatingNoListener.noListener);
            dialog.setView(contentView);
            dialog.show();

        }

    }

    //cancels the rating dialog when the back key is pressed
    public static final boolean cancelOnBackKey(DialogInterface dialog, int keyCode) {
        // Returning true consumes the back key so it goes no further; other keys return false and
        // pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.cancel();
            return true;
        }
        return false;
    }

}
