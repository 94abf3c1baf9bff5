/*
 * Shows each notification map as a two-line row of the platform layout, picking the title and the
 * message from a ranked list of keys and falling back to an empty line.
 */
package com.prirero.android.adapters.listviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Lists local notifications (as read from their data source) in the diagnostics screen: the title
 * on the first line and the message on the second.
 */
public class NotificationAdapter extends ArrayAdapter<Map<String, Object>> {

    /**
     * Keys are tried in order and the first non-empty value wins; e.g. title "" with name "Demo"
     * shows "Demo".
     */
    private static final String[] TITLE_KEYS = {"title", "name", "id", "_id"};
    private static final String[] MESSAGE_KEYS = {"message", "body", "text", "fire_date", "date"};

    public NotificationAdapter(@NonNull Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled view is taken as is, since both lines are set again below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Map<String, Object> notification = getItem(position);

        TextView title = view.findViewById(android.R.id.text1);
        TextView message = view.findViewById(android.R.id.text2);
        title.setText(firstValue(notification, TITLE_KEYS));
        message.setText(firstValue(notification, MESSAGE_KEYS));

        return view;
    }

    private static String firstValue(Map<String, Object> notification, String[] keys) {
        // A null map, or one with none of the keys set, gives an empty line.
        if (notification == null) {
            return "";
        }
        for (String key : keys) {
            Object value = notification.get(key);
            // Values of any type are shown through String.valueOf, so a numeric fire_date shows as
            // its digits.
            if (value != null && !String.valueOf(value).isEmpty()) {
                return String.valueOf(value);
            }
        }
        return "";
    }
}
