/*
 * Adapter over a list of unknown element type that fills each item_tip row according to the
 * element's class. A Trick fills title, content, background colour and image, and any other
 * element is cast to Post and fills only the text. Because the check is made for each row, a list
 * may mix the two types.
 */
package com.tools.whatsbox;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of title and content, for a list of Trick (with its image and background colour) or of
 * Post.
 */
public class TipsAdapter extends RecyclerView.Adapter<TipsAdapter.ViewHolder> {

    Context context;
    /**
     * Any element that is not a Trick must be a Post, or the cast in onBindViewHolder throws
     * ClassCastException.
     */
    ArrayList<?> list;

    public TipsAdapter(Context context, ArrayList<?> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = list.get(position);
        if (item instanceof Trick) {
            Trick trick = (Trick) item;
            holder.title.setText(trick.getTitle());
            holder.content.setText(trick.getContent());
            // The colour string must be one that Color.parseColor accepts, such as "#RRGGBB" or a
            // colour name. Anything else, or null, throws.
            holder.layout.setBackgroundColor(Color.parseColor(trick.getColor()));
            // Glide loads from whatever string the Trick holds for its first tip's image.
            Glide.with(context).load(trick.getImage()).into(holder.image);
        } else {
            Post post = (Post) item;
            holder.title.setText(post.getTitle());
            holder.content.setText(post.getContent());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView image;
        TextView title, content;

        ViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
        }
    }
}
