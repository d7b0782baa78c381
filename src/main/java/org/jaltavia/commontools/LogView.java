/*
 * Shows the lines AppLogger holds at the moment the dialog's view is created, as one scrollable
 * text block. Lines logged while it is open do not appear until it is reopened.
 */
package org.jaltavia.commontools;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog listing AppLogger's lines. Its views are built in code.
 */
public class LogView extends DialogFragment {

    public LogView() {
    }

    public LogView(Context context) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Converts 12 dp to pixels; at density 2.0 this gives 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(Color.BLACK);
        text.setTextSize(12);
        StringBuilder content = new StringBuilder();
        for (String line : AppLogger.getInstance().getLines()) {
            content.append(line).append('\n');
        }
        // An empty log shows a placeholder text instead of a blank area.
        text.setText(content.length() == 0 ? "日志为空" : content);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // title is set only when a dialog exists.
        if (getDialog() != null) {
            getDialog().setTitle("日志");
        }
        return scroll;
    }
}
