/*
 * Adapter that inflates item_permission rows and fills each one with the drawable and the text
 * found at its position in two parallel lists.
 */
package com.tools.whatsbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of icon and title; icons and names are read at the same index.
 */
public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.ViewHolder> {

    Context context;
    ArrayList<Integer> icons;
    ArrayList<String> names;

    public PermissionsAdapter(Context context, ArrayList<Integer> icons, ArrayList<String> names) {
        this.context = context;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the RecyclerView's layout
        // params, while RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // icons must hold at least as many entries as names, or binding a row past its end throws
        // IndexOutOfBoundsException.
        holder.icon.setImageResource(icons.get(position));
        holder.title.setText(names.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count follows names alone, so any extra icons are never shown.
        return names.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
