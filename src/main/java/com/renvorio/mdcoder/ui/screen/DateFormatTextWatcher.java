package com.renvorio.mdcoder.ui.screen;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.util.DataHelpers;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom Date Formatting
 *  Format - MM/DD/YYYY
 */
public class DateFormatTextWatcher implements TextWatcher {

    public EditText editText;
    /**
     * Per instance, so each field keeps its own. setText below fires onTextChanged again, and the equality
     * check stops that from recursing.
     */
    public String lastText = "";
	
    public DateFormatTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * onTextChanged
     *  modifies text as user types to fit the format of MM/DD/YYYY
     *  clamps month, day and year of a complete date
     *
     * @param s - text container
     * @param start - text startPoint
     * @param before - length of the replaced text
     * @param count - length
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Detect characters other than uppercase letters and digits
        String[] arrSlashDividedByParts = s.toString().split("/");
        // Placeholder letters and digits pass. Any other character, such as a lowercase letter,
        // moves the cursor one further.
        Pattern problemCharacterFilter = Pattern.compile("[^A-Z0-9]");
        boolean hasProblemCharacter = false;
        for (int i = 0; i < arrSlashDividedByParts.length; i++) {
            Matcher matcher = problemCharacterFilter.matcher(arrSlashDividedByParts[i]);
            if (matcher.find()) {
                hasProblemCharacter = true;
                break;
            }
        }

        if (!s.toString().equals(lastText))
        {
            // Set Cursor DefaultPos
            int cursorPos = 0;

            // Clean Slashes
            String cleanText = s.toString().replaceAll("[^\\d]", "");
            String cleanLastText = lastText.replaceAll("[^\\d]", "");

            // Set Cursor Pos
            cursorPos = cleanText.length();
            // Adds one per slash already passed, at most two. For example, 3 digits give 4, after
            // "12/3".
            for (int i = 2; i <= cleanText.length() && i < 6; i += 2) {
                cursorPos++;
            }

            // If length has not changed, but parts match
            if (cleanText.length() == cleanLastText.length() && arrSlashDividedByParts.length >= 3) {
                cursorPos++;
            }

            if (hasProblemCharacter) {
                cursorPos++;
            }

            // If device deleted character, move cursor back
            if (cleanText.equals(cleanLastText)) {
                cursorPos--;
            }


            // New Date String
            String stringNewDate = "";

            // Pad incomplete input with the format placeholder
            if (cleanText.length() < 8) {
                // Pads to 8 characters. For example, "123" becomes "123DYYYY", shown as
                // "12/3D/YYYY".
                stringNewDate = DataHelpers.newBuilderFromString(cleanText).append("MMDDYYYY".substring(cleanText.length())).toString();
            } else {
                // Complete input: clamp it to a valid date

                // Split into month, day and year
                String monthString = cleanText.substring(0, 2);
                String dayString = cleanText.substring(2, 4);
                String yearString = cleanText.substring(4, 8);

                // Only the first 8 digits are used.
                int month = Integer.parseInt(monthString);
                int day = Integer.parseInt(dayString);
                int year = Integer.parseInt(yearString);

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                // Clamp month to 1..12
                if (month > 12) {
                    month = 12;
                } else if (month < 1) {
                    month = 1;
                }
                calendar.set(Calendar.MONTH, month - 1);

                // Clamp year to 1900..2100
                if (year < 1900) {
                    year = 1900;
                } else if (year > 2100) {
                    year = 2100;
                }
                // The year is set before the day is checked, so February's maximum follows the
                // year. For example, 13/05/1850 becomes 12/05/1900.
                calendar.set(Calendar.YEAR, year);

                // Clamp day to the month's maximum
                if (day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                } else if (day < 1) {
                    day = 1;
                }

                // The year is within 1900..2100 here, so the result is exactly 8 characters.
                stringNewDate = String.format("%02d%02d%02d", month, day, year);
            }

            // Insert the slashes
            stringNewDate = String.format("%s/%s/%s", stringNewDate.substring(0,2), stringNewDate.substring(2,4), stringNewDate.substring(4,8));

            cursorPos = (cursorPos >= 0) ? cursorPos : 0;

            // Pass to lastText String
            lastText = stringNewDate;
            editText.setText(lastText);

            // Place the cursor, limited to the text length
            editText.setSelection(cursorPos >= lastText.length() ? lastText.length() : cursorPos);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
