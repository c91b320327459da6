/*
 * Holds a list of items as the model behind a list adapter. Each add or clear notifies the
 * attached list so it redraws, and a row's position maps straight onto a list index.
 */
package com.dorroria.base;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the chart lists, News and Notices (and, with a header row, of the search lists):
 * one row per dataSource entry. Subclasses supply getView and read dataSource directly.
 */
public abstract class BaseChartAdapter<T> extends BaseAdapter {

    /**
     * Starts empty and is never null; a subclass that changes it directly must call
     * notifyDataSetChanged itself.
     */
    protected List<T> dataSource = new ArrayList<T>();

    public void addItem(T item) {
        dataSource.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        dataSource.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public T getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they shift whenever the list is cleared or refilled.
        return position;
    }
}
