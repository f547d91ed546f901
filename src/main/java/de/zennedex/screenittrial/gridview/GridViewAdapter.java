/*
 * Fills a grid with GridItem cells, each inflated from the given layout. Rows are recycled through
 * a ViewHolder kept in the row's tag, and Picasso loads each image file into the cell's ImageView,
 * scaled to the grid's column width.
 */
package de.zennedex.screenittrial.gridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.zennedex.screenittrial.R;

import java.util.ArrayList;

/**
 * Zeigt Bild und Titel jedes GridItem. Die Liste wird nicht kopiert, Aenderungen am Aufrufer
 * werden mit notifyDataSetChanged sichtbar.
 */
public class GridViewAdapter extends ArrayAdapter<GridItem> {

    private Context mContext;
    private int layoutResourceId;

    public GridViewAdapter(Context mContext, int layoutResourceId, ArrayList<GridItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // two child views are looked up once.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) row.findViewById(R.id.grid_item_title);
            holder.imageView = (ImageView) row.findViewById(R.id.grid_item_image);
            row.setTag(holder);
        } else {
            // A recycled row reuses its holder, so findViewById is not repeated while scrolling.
            holder = (ViewHolder) row.getTag();
        }

        GridItem item = getItem(position);
        holder.titleTextView.setText(item.getTitle());
        // Auf Spaltenbreite verkleinert, die Hoehe folgt dem Seitenverhaeltnis
        RequestCreator request = Picasso.with(mContext).load(item.getImage());
        // The parent must be a GridView or this cast fails; a width of 0 or less skips the resize,
        // and the file is then loaded at its own size.
        int width = ((GridView) parent).getColumnWidth();
        if (width > 0) {
            // For example, a 1080x1920 file in a 360 px column is decoded at 360x640.
            request.resize(width, 0);
        }
        request.into(holder.imageView);
        return row;
    }

    /**
     * Caches a row's title and image views so getView can rebind them without searching again.
     */
    static class ViewHolder {
        TextView titleTextView;
        ImageView imageView;
    }
}
