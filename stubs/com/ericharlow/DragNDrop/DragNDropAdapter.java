// Stand-in for the DragNDrop sample's adapter (not a published library): rows of itemLayout over the caller's own
// list, bound by a DragNDropGetView; a drop or remove changes that list in place.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class DragNDropAdapter extends BaseAdapter {
    public Context context;
    public int itemLayout;
    public List list;
    public DragNDropGetView getView;

    public DragNDropAdapter(Context context, int itemLayout, List list, DragNDropGetView getView) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.list = list;
        this.getView = getView;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
        }
        return getView.getView(position, convertView);
    }

    public void onRemove(int which) {
        if (which >= 0 && which < list.size()) {
            list.remove(which);
            notifyDataSetChanged();
        }
    }

    public void onDrop(int from, int to) {
        list.add(to, list.remove(from));
        notifyDataSetChanged();
    }
}
