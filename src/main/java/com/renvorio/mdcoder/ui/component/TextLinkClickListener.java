/*
 * Callback receiving the view and the text of a clicked link.
 */
package com.renvorio.mdcoder.ui.component;

import android.view.View;

public interface TextLinkClickListener {

  public void onTextLinkClick(View textView, String clickedString);
}
