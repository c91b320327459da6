/*
 * Shifts the parent's rows down by one to make room for a header: getCount adds one, getItem
 * subtracts one, and the view type and the enabled state set position 0 apart. Subclasses inflate
 * their rows through getItemView and must handle position 0 themselves in getView.
 */
package com.dorroria.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorroria.Constants;

import java.util.Map;

/**
 * Adapter of the search lists. Row 0 is the fragment's fixed header (its own view type, so it is
 * never recycled as a data row); row n shows dataSource entry n - 1.
 */
public abstract class BaseListAdapter extends BaseChartAdapter<Map<String, String>> {

    protected LayoutInflater inflater;

    public BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public View getItemView(int layoutId) {
        // Inflated with no parent, so the layout parameters of the layout's root are not applied.
        return inflater.inflate(layoutId, null);
    }

    @Override
    public int getCount() {
        // Never below 1, so with no data the header still shows on its own.
        return dataSource.size() + 1;
    }

    @Override
    public Map<String, String> getItem(int position) {
        // Position 0 would read index -1 and throw, so this must not be called for the header.
        return dataSource.get(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed both TYPE_HEADER and TYPE_ITEM, because the list uses view types as indexes
        // into its recycler.
        return Constants.TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? Constants.TYPE_HEADER : Constants.TYPE_ITEM;
    }

    /**
     * The header is not a data row, so a tap on it is not an item click.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
