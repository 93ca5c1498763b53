/*
 * An ArrayAdapter over a string array that restyles each row to wrap up to eight lines without
 * ellipsis, with fixed padding, text size and colours, and gives the first row a distinct blue
 * background.
 */
package com.dorledor.dronebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Shows multi-line rows and highlights the first row. */
class StyledListAdapter extends ArrayAdapter<String> {
    final MainActivity activity;

    StyledListAdapter(MainActivity activity, Context context, int layout, String[] rows) {
        super(context, layout, rows);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only when the row layout's root is a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setSingleLine(false);
        view.setMaxLines(8);
        view.setEllipsize(null);
        view.setPadding(24, 18, 24, 18);
        view.setTextSize(15);
        view.setTextColor(0xFF142441);
        // Both colours are set every time because recycled views would otherwise keep the first
        // row's highlight.
        view.setBackgroundColor(position == 0 ? 0xFFDCEAFF : 0xFFF4F6F9);
        return view;
    }
}
