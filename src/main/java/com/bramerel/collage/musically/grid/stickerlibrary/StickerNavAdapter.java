/*
 * Binds the NavItem array to rows of the sticker navigation list, each row showing a title, an
 * icon and an optional 'new' badge. Rows are recycled through a ViewHolder kept in the view tag.
 * The context must be an Activity, since getView casts it to obtain the layout inflater.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.editor.square.collage.maker.R;

public class StickerNavAdapter extends BaseAdapter {

    Context context;
    NavItem[] navItems;

    public StickerNavAdapter(Context context, NavItem[] navItems) {
        this.context = context;
        this.navItems = navItems;
    }

    // returns the nav item count
    @Override
    public int getCount() {
        // The ListView adds its header row outside this adapter, so that row is not counted here.
        return navItems.length;
    }

    // returns the nav items
    @Override
    public Object getItem(int position) {
        // The whole array is returned whatever the position, not the item at that position.
        return navItems;
    }

    // every list item uses the same id
    @Override
    public long getItemId(int position) {
        return 0;
    }

    // generate a nav item list view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // A context that is not an Activity fails here with a ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.layout_sticker_nav_list, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.nav_list_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.nav_list_image);
            holder.newBadge = (ImageView) convertView.findViewById(R.id.nav_list_new_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // set the nav item title, icon, etc...
        holder.title.setText(navItems[position].title);
        holder.icon.setImageResource(navItems[position].iconRes);

        if ("PhotoEditorCollageMakerPro".equals("FontStudioOverlay") && position == 0) {
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.black_30), PorterDuff.Mode.MULTIPLY);
        }

        // show the 'new' badge for this nav item?
        if (navItems[position].isNew) {
            // Visibility is set in both branches because a recycled row keeps the badge state of
            // the item it last showed.
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    // view holder for a nav list row
    static class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView newBadge;
    }

}
