/*
 * Adapts parallel arrays of community data to list rows; index i of every array describes the same
 * community, and getView loads each row's photo through one ImageLoader.
 */
package ru.elratec.listview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elratec.R;

/**
 * Rows of found communities: photo, name and members. getItem gives {gid, name, photo URL}.
 */
public class LazyAdapter extends BaseAdapter {
    private Activity activity;
    private String[] imageUrls;
    private String[] names;
    private String[] gids;
    private String[] members;
    private ImageLoader imageLoader;

    public LazyAdapter(Activity a, String[] imageUrls, String[] names, String[] gids, String[] members) {
        activity = a;
        this.imageUrls = imageUrls;
        this.names = names;
        this.gids = gids;
        this.members = members;
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        // The row count comes from gids alone, so the other arrays must be at least as long.
        return gids.length;
    }

    public Object getItem(int position) {
        // A new array is built on each call; MainActivity.addGroup reads its first three entries.
        return new String[]{gids[position], names[position], imageUrls[position]};
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row keeps its old views; calling DisplayImage with the new URL ensures a late
        // download of the old photo is not shown.
        if (convertView == null)
            vi = LayoutInflater.from(activity).inflate(R.layout.listview_header_row, parent, false);
        ((TextView) vi.findViewById(R.id.textView1)).setText(names[position]);
        ((TextView) vi.findViewById(R.id.textView2)).setText(activity.getString(R.string.members, members[position]));
        imageLoader.DisplayImage(imageUrls[position], (ImageView) vi.findViewById(R.id.imageView1), R.drawable.transparent_ava);
        // The shared row layout also has a second picture, which community rows hide.
        vi.findViewById(R.id.imageView2).setVisibility(View.GONE);
        return vi;
    }
}
