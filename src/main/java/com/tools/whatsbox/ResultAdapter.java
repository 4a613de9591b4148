/*
 * Binds each SuggestedApp in apps to an item_result row. A tap passes the chosen app to the next
 * screen through a static field, and the intent carries no extras.
 */
package com.tools.whatsbox;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of icon, name and package for the scan results. A tap makes the app MyUtil.application and
 * opens DetailActivity.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {

    Context context;
    ArrayList<SuggestedApp> apps;

    public ResultAdapter(Context context, ArrayList<SuggestedApp> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // All three views are set on every bind, so a recycled row never keeps the previous app's
        // values.
        holder.icon.setImageDrawable(apps.get(position).getIcon());
        holder.name.setText(apps.get(position).getAppName());
        holder.packageName.setText(apps.get(position).getPackageName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before startActivity, so the field already holds this app when the new
                // screen starts. A later tap replaces it.
                MyUtil.application = apps.get(position);
                // Started from the context passed in at construction.
                context.startActivity(new Intent(context, DetailActivity.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, packageName;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.app_icon);
            name = (TextView) view.findViewById(R.id.app_name);
            packageName = (TextView) view.findViewById(R.id.package_name);
        }
    }
}
