/*
 * Builds a read-only labelled field: a vertical container with a bordered horizontal row, holding
 * an image label frame and a value TextView, with a help TextView below the row. The
 * three-argument constructor creates and lays out every child, and the other constructors chain to
 * it. The setters and getText pass straight through to those children.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.util.Log;

public class LabelledTextView extends LinearLayout {

   public LinearLayout row;
   public ImageView labelImage;
   public TextView valueText;
   public TextView helpText;
   public FrameLayout labelFrame;

   /**
    * These fixed child ids are the same in every instance.
    */
   public int rowId = 1;
   public int valueId = 2;
   public int labelImageId = 3;
   public int labelFrameId = 4;
   public int helpId = 5;

   public LabelledTextView(Context context) {
      this(context, null);
   }
   public CharSequence getText() {
      return valueText.getText();
   }
   /**
    * Logs the help string, then shows it below the row.
    */
   public void setHelpText(String help, Context context) {
      Log.debug(help);
      helpText.setText(help);
   }

   public void setImageDrawable(Drawable drawable) {
      labelImage.setImageDrawable(drawable);
   }

   public void setImageResource(int resource) {
      labelImage.setImageResource(resource);
   }

   public void setText(CharSequence text) {
      valueText.setText(text);
   }

   public LabelledTextView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public LabelledTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs);

      this.setOrientation(VERTICAL);
      this.setGravity(Gravity.CENTER);
      
      // Create the row
      row = new LinearLayout(context, attrs);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setId(rowId);
      LinearLayout.LayoutParams r = 
         new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
         );
      row.setLayoutParams(r);

      row.setBackgroundResource(R.drawable.edittext_background);
      row.setOrientation(LinearLayout.HORIZONTAL);

      // Create the label frame
      labelFrame = new FrameLayout(context, attrs);
      // The children are built with the container's AttributeSet and are then given the fixed ids.
      labelImage = new ImageView(context, attrs);
      valueText = new TextView(context, attrs);

      labelFrame.setId(labelFrameId);
      labelImage.setId(labelImageId);
      valueText.setId(valueId);

      LinearLayout.LayoutParams llf =
         new LinearLayout.LayoutParams(90, 
         			LayoutParams.MATCH_PARENT);


      labelFrame.setBackgroundResource(R.drawable.edittext_label_background);
      labelFrame.setLayoutParams(llf);

      // The 35-pixel image is centred both ways inside the 90-pixel frame, which spans the full
      // height of the row.
      FrameLayout.LayoutParams lf = new FrameLayout.LayoutParams(35, 
      			LayoutParams.WRAP_CONTENT,
      			Gravity.CENTER
      			);
      labelFrame.addView(labelImage, lf);


      // Configure value text
      valueText.setBackgroundDrawable(null);
      // The value fills the rest of the row in both directions, with 10-pixel side margins. Its
      // text is centred vertically, so a single line sits in the middle of the row.
      LinearLayout.LayoutParams ep = 
         new LayoutParams(
            LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT
         );

      ep.leftMargin = 10;
      ep.rightMargin = 10;

      valueText.setLayoutParams(ep);
      valueText.setGravity(Gravity.CENTER_VERTICAL);

      valueText.setTextSize(14);
      // Children are added in order, so the label frame sits left of the value.
      row.addView(labelFrame);
      row.addView(valueText);

      addView(row);


      // create help text
      helpText = new TextView(context);
      // The help text spans the width under the row and stays empty until setHelpText is called.
      LinearLayout.LayoutParams hp = 
         new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
         );

      helpText.setLayoutParams(hp);
      helpText.setId(helpId);

      addView(helpText);

      setClickable(true);
      setFocusable(true);
   }
}
