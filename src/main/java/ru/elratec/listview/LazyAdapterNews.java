/*
 * Feeds a ListView one row per index of five parallel string arrays: avatar URL, group name, date,
 * post text and post image URL. getCount uses the avatar array's length, so the other arrays must
 * be at least as long. Each row fills three text views and loads images through ImageLoader with
 * transparent placeholders. The post image gets a 340-pixel height, or is collapsed when its entry
 * is null.
 */
package ru.elratec.listview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elratec.R;

public class LazyAdapterNews extends BaseAdapter {

    private Activity activity;
    private String[] ava;
    private String[] dates;
    private String[] name;
    private String[] textPost;
    private String[] imagePost;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    public LazyAdapterNews(Activity a, String[] ava, String[] name, String[] dates, String[] text, String[] img) {
        activity = a;
        this.ava = ava;
        this.dates = dates;
        this.name = name;
        this.textPost = text;
        this.imagePost = img;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return ava.length;
    }

    public Object getItem(int position) {
        // The item is the name and avatar URL joined by a hyphen, not a row object.
        return name[position] + "-" + ava[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is refilled in place, so every view below is reset on each call.
        if (convertView == null)
            vi = inflater.inflate(R.layout.listview_header_row, null);

        TextView title = (TextView) vi.findViewById(R.id.textView1);
        // title
        title.setText(name[position]);
        TextView date = (TextView) vi.findViewById(R.id.textView4);
        // date
        date.setText(dates[position]);
        TextView postText = (TextView) vi.findViewById(R.id.textView2);
        // post text
        postText.setText(textPost[position]);


        ImageView avatar = (ImageView) vi.findViewById(R.id.imageView1);
        // ava
        imageLoader.DisplayImage(ava[position], avatar, R.drawable.transparent_ava);
        ImageView postImage = (ImageView) vi.findViewById(R.id.imageView2);
        // post image
        if (imagePost[position] != null) {
            imageLoader.DisplayImage(imagePost[position], postImage, R.drawable.transparent_image);

            // RESIZE IMAGEVIEW SIZE
            int org_width = postImage.getDrawable().getIntrinsicWidth();
            // The intrinsic size is read from whatever drawable the view holds just after
            // DisplayImage returns.
            int org_height = postImage.getDrawable().getIntrinsicHeight();


            int height = 340;
            // Width keeps the aspect ratio in integer arithmetic: a 600x400 drawable gives
            // 600*340/400 = 510.
            int width = (int) Math.floor(org_width * height / org_height);

            //set size to ImageView
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width, height);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            postImage.setLayoutParams(params);
        } else {
            // A 0x0 size hides the image area, including any size left on a recycled row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, 0);
            postImage.setLayoutParams(params);
        }
        return vi;
    }
}
