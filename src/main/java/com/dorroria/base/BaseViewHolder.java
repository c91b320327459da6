/*
 * Holds one list row's order, school-name and area-name text views.
 */
package com.dorroria.base;

import android.widget.TextView;

public class BaseViewHolder {
    public TextView order;
    public TextView schoolName;
    public TextView areaName;
}
