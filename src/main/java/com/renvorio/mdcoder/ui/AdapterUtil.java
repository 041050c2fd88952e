/*
 * Returns the row view for a list position: the live child when that row is on screen, otherwise a
 * fresh, unattached view built by the adapter.
 */
package com.renvorio.mdcoder.ui;

import android.view.View;
import android.widget.ListView;

public class AdapterUtil {
  public static View getViewByPosition(int pos, ListView listView) {
    final int firstListItemPosition = listView.getFirstVisiblePosition();
    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

    if (pos < firstListItemPosition || pos > lastListItemPosition) {
      return listView.getAdapter().getView(pos, null, listView);
    } else {
      // For example, first visible 10 with 5 children covers 10 to 14, so pos 12 maps to child 2.
      final int childIndex = pos - firstListItemPosition;
      return listView.getChildAt(childIndex);
    }
  }
}
