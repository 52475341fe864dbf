/*
 * Renders each dropdown row as a TextView showing the label of the option that the item string
 * maps to in the owner's option map, with the owner's text color, 16sp text and a 48dp minimum
 * height.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class DropdownAdapter extends ArrayAdapter<String> {
    final MainActivity owner;

    DropdownAdapter(MainActivity owner, Context context, int resource, String[] items) { super(context, resource, items); this.owner = owner; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView)super.getView(position, convertView, parent);
        // Each item must be a key of that map, and the raw item string is never shown.
        textView.setText(owner.options.get(getItem(position)).label);
        textView.setTextColor(MainActivity.TEXT);
        textView.setTextSize(16.0F);
        textView.setMinHeight(owner.ui.dp(48));
        return textView;
    }

    // The open list shows the same labels (ArrayAdapter's own rows would show the raw item strings).
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
