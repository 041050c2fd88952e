// Stand-in for the DragNDrop sample's remove callback (not a published library).
package com.ericharlow.DragNDrop;

public interface RemoveListener {
    void onRemove(int which);
}
