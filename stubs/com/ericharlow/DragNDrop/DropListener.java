// Stand-in for the DragNDrop sample's drop callback (not a published library).
package com.ericharlow.DragNDrop;

public interface DropListener {
    void onDrop(int from, int to);
}
