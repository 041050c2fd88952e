// Stand-in for the DragNDrop sample's drag callbacks (not a published library).
package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
