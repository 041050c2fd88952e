package com.renvorio.mdcoder.ui.screen.audiomanager;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total milliseconds to hours, minutes, and seconds
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "1:2:05". Minutes
        // are not zero-padded.
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Format hours if present
        if (hours > 0) {
            // Hours appear only when nonzero, so 125000 ms gives "2:05".
            finalTimerString = hours + ":";
        }

        // Format seconds for display
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        // Combine hours, minutes, and seconds
        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // Return the formatted timer string
        return finalTimerString;
    }


    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage = (double) 0;

        // Both values are truncated to whole seconds first. For example, 1999 of 4000 ms gives
        // 1/4, which is 25. A total under 1000 ms is measured in milliseconds instead, and a
        // total of 0 ms or less gives 0.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        if (totalSeconds == 0) {
            return totalDuration > 0 ? (int) (currentDuration * 100 / totalDuration) : 0;
        }

        // calculating percentage
        percentage = (((double) currentSeconds / totalSeconds) * 100);

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        // Works in whole seconds. For example, progress 50 of 61500 ms gives 61 s, then 30 s, then
        // 30000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Helper method for formatting milliseconds
     *
     * @param milliseconds -
     */
    public static String getMilliseconds(long milliseconds)
    {
        // Truncates to whole seconds, so 1999 ms gives "1 sec".
        String millisecondString = String.format(
                "%s%s",
                TimeUnit.MILLISECONDS.toSeconds(milliseconds),
                " sec");

        return millisecondString;
    }
}
