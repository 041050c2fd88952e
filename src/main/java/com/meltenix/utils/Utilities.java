/*
 * Groups stateless static helpers: stream copying, dp and pixel conversion, hiding the soft
 * keyboard, string joining, padding and truncation, turning a server error JSON body into display
 * text, and showing alert and tutorial-overlay dialogs. The methods share no state; the size
 * helpers read MDCoderBaseScreen.scale, and parseErrorsObject builds each line with the JSONArray
 * overload of joinArray.
 */
package com.meltenix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import app.util.DataHelpers;

import com.renvorio.mdchatter.inbox.LabelledTextArea;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy with no signal
	 * to the caller, so the output may be partial. Neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
	    final int buffer_size = 1024;
	    try
	    {
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          int count=is.read(bytes, 0, buffer_size);
	          if(count==-1)
	              break;
	          os.write(bytes, 0, count);
	        }
	    }
	    catch(Exception ex){}
	}
	
	public static int convertToPix(Context context, int dp){
		 Resources r = context.getResources();
		 // Multiplies by display density and truncates: 10 dp at density 1.5 gives 15 px, and 3 dp
		 // at 1.5 gives 4 (4.5 cut down).
		 int px = (int) (dp * r.getDisplayMetrics().density);
		 return px;
	}
	
	public static String getFileTitle(String path){
		File f = new File(path);
		return f.getName();
	}
	
	/**
	 * Divides the display height in pixels by MDCoderBaseScreen.scale and truncates: 1920 px at
	 * scale 3 gives 640. The dialog must already have a window.
	 */
	public static int getHeight(Dialog dialog) {
      
        // Get Height
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
       
        // Convert the pixels to dps, based on density scale
        return (int)
        (
        		( metrics.heightPixels / MDCoderBaseScreen.scale ) 
        
        );
    }

    /**
     * Same as getHeight but for width: 1080 px at scale 3 gives 360.
     */
    public static int getWidth(Dialog dialog) {
        /** Get Width */
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
 
        // Convert the pixels to dps, based on density scale
        return (int) (
        	(metrics.widthPixels / MDCoderBaseScreen.scale) 
    	);
    }
	
	/**
	 * Works through the view's window token, so the view needs to be attached to a window.
	 */
	public static void hideKeyboard(Context context, TextView view){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Puts the delimiter before every element except the first by switching loopDelim from empty
	 * after the first pass: [a, b, c] with ", " gives "a, b, c". An empty list gives an empty
	 * string.
	 */
	public static String joinArray(String delimiter, List<String> array) {
		
			StringBuilder sb = new StringBuilder();
			String loopDelim = "";
	
			for(Object s : array) {
				sb.append(loopDelim);
				sb.append(s);            
				loopDelim = delimiter;
			}
			return sb.toString();
	}
	
	/**
	 * Walks the "errors" array of objects and adds one "key: value" line for each key. Throws
	 * JSONException if "errors" is missing. Returns null when the array is empty and there is no
	 * "full_cc_message".
	 */
	public static String parseErrorsList(JSONObject obj) throws JSONException{
		String res = null;
		
		JSONArray errorsLst = obj.getJSONArray("errors");
		for(int i = 0; i< errorsLst.length(); i++){
			JSONObject jo = errorsLst.getJSONObject(i);
			Iterator<String> keys = jo.keys();
			while(keys.hasNext()){
				String next = keys.next();
				if(next.equals("__all__")){
					// Assignment rather than append: lines gathered from earlier keys are dropped,
					// and later keys append after this one.
					res = jo.getString(next) + "\n";
				} else{
					res = DataHelpers.newBuilderFromString(res)
							.append(String.format("%s: %s\n", next, jo.getString(next)))
							.toString();
				}
			}
		}
		// Checked last, so a top-level "full_cc_message" replaces everything built from "errors".
		if(obj.has("full_cc_message")){
			res = obj.getString("full_cc_message") + "\n";
		}
		return res;
	}
	
	/**
	 * Uses the same delimiter switch as the List overload: ["x", "y"] with ", " gives "x, y".
	 */
	public static String joinArray(String delimiter, JSONArray array) throws JSONException{
		
		StringBuilder sb = new StringBuilder();
		String loopDelim = "";

		for(int i = 0; i < array.length(); i++){
			sb.append(loopDelim)
				.append(array.getString(i));

			loopDelim = delimiter;
		}
		return sb.toString();
	}
	
	/**
	 * Like parseErrorsList, but "errors" is one object whose values are arrays.
	 * {"errors":{"email":["required","invalid"]}} gives "email: required, invalid\n". Because res
	 * starts empty, the result is "" rather than null when there are no errors.
	 */
	public static String parseErrorsObject (JSONObject obj) throws JSONException{
		String res = "";
		
		JSONObject errorsObj = obj.getJSONObject("errors");
		Iterator<String> keys = errorsObj.keys();
		while(keys.hasNext()){
			String next = keys.next();
			if(next.equals("__all__")){
				// Reads "__all__" as a single string and overwrites the lines gathered so far.
				res = errorsObj.getString(next) + "\n";
			} else{
				res = DataHelpers.newBuilderFromString(res)
						.append(String.format("%s: %s\n", next, joinArray(", ", errorsObj.getJSONArray(next))))
						.toString();
						
				
			}
		}
		if(obj.has("full_cc_message")){
			res = obj.getString("full_cc_message") + "\n";
		}
		return res;
	}
	

	
	/**
	 * Shows a dialog whose single OK button only closes it. Cancelable is false on both the
	 * builder and the dialog, so neither the back key nor a tap outside closes it.
	 */
	public static void showAlert(Context context, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
			.setMessage(message)
			.setTitle(title)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing
				}
			});

		final AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * The OK button casts context to Activity and finishes it, so the context passed in must be an
	 * Activity.
	 */
	public static void showFinishActivityAlert(final Context context, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
			.setMessage(message)
			.setTitle(title)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((Activity) context).finish();
				}
			});

		final AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * Shows a full-screen overlay with imageId stretched across it. Tapping the image closes the
	 * overlay, then calls onClickListener when one is given. Nothing is shown if the Activity is
	 * finishing, and an OutOfMemoryError while building the dialog drops the popup without notice.
	 */
	public static void showTutorialPopup(Context context, int imageId, final OnClickListener onClickListener){	
		try {
			if(context instanceof Activity){
				if(((Activity)context).isFinishing()){
					return;
				}
			}
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // A transparent background with dimming cleared leaves the screen beneath visible
	        // around the image.
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	        dialog.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
	        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
	        dialog.setCancelable(true);
	        dialog.setContentView(R.layout.info_overlay);
	        ImageView image = (ImageView) dialog.findViewById(R.id.tuturial_image);
	        image.setBackgroundResource(imageId);
	        image.setScaleType(ScaleType.FIT_XY);
	        image.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(onClickListener != null) {
						onClickListener.onClick(v);
					}
				}
	        });

	        // Copies the current window attributes and then sets width and height to MATCH_PARENT,
	        // so the overlay covers the whole screen.
	        LayoutParams layoutParams = new LayoutParams();
	        layoutParams.copyFrom(dialog.getWindow().getAttributes());
	        layoutParams.width = LayoutParams.MATCH_PARENT;
	        layoutParams.height = LayoutParams.MATCH_PARENT;
	        dialog.getWindow().setAttributes(layoutParams);
	        
			dialog.show();
			
		} catch (OutOfMemoryError e) {
		}
	}
	
	public static String trimString(String text, int maxLength){
		// Keeps the first maxLength-3 characters and adds "...", so the result is exactly
		// maxLength long: "abcdefghij" with 8 gives "abcde...". When the text is longer, maxLength
		// must be at least 3.
		return (text.length() > maxLength) ? String.format("%s...", text.substring(0, maxLength-3)) : text;
	}
	
	/**
	 * Prepends toFillWith until the length reaches digitsNumber: ("7", "0", 3) gives "007". A
	 * longer filler can overshoot: ("7", "ab", 4) gives "abab7".
	 */
	public static String zfill(String text, String toFillWith, int digitsNumber){
		if(text.length() < digitsNumber){
			String working = text;
			while(working.length() < digitsNumber)
				working = String.format("%s%s", toFillWith, working);
			return working;
		}
		else
			return text;
	}

	/**
	 * Same as the TextView overload, for a LabelledTextArea.
	 */
	public static void hideKeyboard(Context context, LabelledTextArea view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	

}
