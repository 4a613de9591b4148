/*
 * RecyclerView adapter for a menu of AppMenu items, showing each item's image and name in a cell
 * from grid_menu_item. A tap anywhere on a cell reports the cell's position to the
 * IMyViewHolderClicks listener, which decides what to open. Only the item named "Fun Groups"
 * (ignoring case) shows a count badge, filled from Splash.randomBadge.
 */
package com.tools.whatsbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GridMenuAdapter extends RecyclerView.Adapter<GridMenuAdapter.ViewHolder> {

    ArrayList<AppMenu> menus;
    Context context;
    IMyViewHolderClicks mListener;

    public GridMenuAdapter(Context context, ArrayList<AppMenu> menus, IMyViewHolderClicks listener){
        this.menus = menus;this.context = context;mListener = listener;
    }
    @Override
    public GridMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_menu_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The badge is hidden explicitly in the else branch, because a recycled cell that last
        // showed "Fun Groups" would otherwise keep its badge visible.
        if (menus.get(position).name.equalsIgnoreCase("Fun Groups")) {
            holder.tvCount.setVisibility(View.VISIBLE);
            try {
                // The badge text is Splash.randomBadge formatted as a decimal number. Any
                // exception during formatting is printed and the badge keeps its previous text.
                holder.tvCount.setText(String.format("%d", Splash.randomBadge));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.tvCount.setVisibility(View.GONE);
        }
        holder.image.setImageResource(menus.get(position).getImage());
        holder.textView.setText(menus.get(position).getName());
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the position captured at bind time, not the item itself,
                // so the caller maps it back into its own copy of the menu list.
                mListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView textView, tvCount;
        RelativeLayout layout;
        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.menu_image);
            textView = (TextView) view.findViewById(R.id.menu_name);
            layout = (RelativeLayout) view.findViewById(R.id.layout);
            tvCount = (TextView) view.findViewById(R.id.txtCount);
        }
    }

}
