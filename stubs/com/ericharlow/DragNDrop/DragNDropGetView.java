// Stand-in for the app's row binder of the DragNDrop sample (not a published library): fills one inflated row.
package com.ericharlow.DragNDrop;

import android.view.View;

import java.util.ArrayList;

public abstract class DragNDropGetView {
    public ArrayList data;

    public DragNDropGetView(ArrayList data) {
        this.data = data;
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(int position, View convertView);
}
