/*
 * Builds a labelled row that shows a value and ends in a fixed arrow image, with a help TextView
 * below. The three-argument constructor lays out the label frame, the value and the arrow, left to
 * right, inside a bordered horizontal row. The setters and getText pass through to the label image
 * and the value text. The arrow image is set only in the constructor.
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

public class LabelledValuedTextView extends LinearLayout {

   public LinearLayout row;
   public ImageView labelImage;
   public ImageView arrowImage;
	public TextView valueText;
   public TextView helpText;
   public FrameLayout labelFrame;

   /**
    * These fixed child ids are shared by all instances; id 7 goes to the arrow.
    */
   public int rowId = 1;
   public int valueId = 2;
   public int labelImageId = 3;
   public int labelFrameId = 4;
   public int helpId = 5;   
   public int arrowId = 7;

   public LabelledValuedTextView(Context context) {
      this(context, null);
   }
   public CharSequence getText() {
      return valueText.getText();
   }
   public void setHelpText(String help, Context context) {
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

   public LabelledValuedTextView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public LabelledValuedTextView(Context context, AttributeSet attrs, int defStyle) {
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
      arrowImage = new ImageView(context, attrs);
      valueText = new TextView(context, attrs);

      labelFrame.setId(labelFrameId);
      labelImage.setId(labelImageId);
      arrowImage.setId(arrowId);
      valueText.setId(valueId);

      LinearLayout.LayoutParams llf =
         new LinearLayout.LayoutParams(90, 
            LayoutParams.MATCH_PARENT);


      labelFrame.setBackgroundResource(R.drawable.edittext_label_background);
      labelFrame.setLayoutParams(llf);

      // The 35-pixel image is centred inside the 90-pixel frame, which spans the full height of
      // the row.
      FrameLayout.LayoutParams lf = new FrameLayout.LayoutParams(35, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      labelFrame.addView(labelImage, lf);


      // Configure value text
      valueText.setBackgroundDrawable(null);
      // The width is wrap-content, but weight 1 gives the value all the space the frame and the
      // arrow leave. That pushes the arrow to the right edge. The text sits at the left, centred
      // vertically.
      LinearLayout.LayoutParams ep = 
         new LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
         );

      ep.leftMargin = 10;
      ep.weight = 1;
      ep.gravity = Gravity.CENTER;
      valueText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      valueText.setLayoutParams(ep);

      valueText.setTextSize(14);
      
      // Configure the arrow
      LinearLayout.LayoutParams ap =
         new LinearLayout.LayoutParams(25, 
            25);
      // The arrow is a 25-by-25-pixel image, centred vertically, 5 pixels in from the right edge.
      ap.gravity = Gravity.CENTER;
      ap.rightMargin = 5;
      arrowImage.setImageResource(R.drawable.arrow);


      // The order of adding sets the position: frame, then value, then arrow, and the arrow
      // receives its layout params as it is added.
      row.addView(labelFrame);
      row.addView(valueText);
      row.addView(arrowImage, ap);

      addView(row);


      // create help text
      helpText = new TextView(context);
      // The help text spans the width under the row and is empty until setHelpText is called.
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
