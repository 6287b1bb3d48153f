/*
 * Renders Order rows in a list, styling each name by size, weight and colour, and briefly
 * animating the background of rows whose id was absent from the previous data set. setData keeps
 * the prior list as the comparison baseline, swaps in the new one and triggers a redraw. getView,
 * getCount and getItem all read mData, which is null until setData first runs. New rows are
 * detected through Utils.containsId.
 */
package com.garralia.multitaxi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

public class OrdersAdapter extends ArrayAdapter<Order> {

    /**
     * List currently shown, replaced wholesale by setData.
     */
    private List<Order> mData;
    /**
     * List from before the latest setData; a null value makes every row count as new.
     */
    private List<Order> mOldData;

    /**
     * The old reference must be saved before overwriting, otherwise each row would be compared
     * against the list it came from and nothing would be highlighted.
     */
    public void setData(List<Order> mData) {
        mOldData = this.mData;
        this.mData = mData;
        notifyDataSetChanged();
    }

    /**
     * The superclass's own item list is never filled; the count and items come from mData through
     * the overrides below.
     */
    public OrdersAdapter(Context context) {
        super(context, R.layout.row);
    }


    private static class ViewHolder {
        private TextView name;
        private TextView more;
    }

    /**
     * A recycled convertView supplies its cached ViewHolder; otherwise the row is inflated and the
     * two TextViews are cached in its tag. Size, weight and colours are set on every call, so a
     * reused row does not keep the previous order's look.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        Order order = mData.get(position);

        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.row, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.more = (TextView) rowView.findViewById(R.id.more);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, order.size);
        holder.name.setText(order.name);
        if (order.bold > 0) {
            holder.name.setTypeface(null, Typeface.BOLD);
        } else {
            holder.name.setTypeface(null, Typeface.NORMAL);
        }

        // Only "red" and "green" get their own colours; any other value becomes blue, or light
        // blue when the background is "black" so the text stays readable.
        if (order.color.equals("red")) {
            holder.name.setTextColor(Color.RED);
        } else if (order.color.equals("green")) {
            holder.name.setTextColor(Color.parseColor("#008000"));
        } else {
            if (order.bgcolor.equals("black")) {
                holder.name.setTextColor(Color.parseColor("#99CCFF"));
            } else {
                holder.name.setTextColor(Color.BLUE);
            }
        }

        if (order.bgcolor.equals("black")) {
            holder.more.setTextColor(Color.WHITE);
        } else {
            holder.more.setTextColor(Color.BLACK);
        }

        // Highlight rows that were not present in the previous data set
        if (!Utils.containsId(mOldData, order.id)) {
            Integer colorFrom;
            if (order.bgcolor.equals("black")) {
                colorFrom = Color.parseColor("#B9EAB3");
            } else {
                colorFrom = Color.parseColor("#228B22");
            }
            // The background name goes through Color.parseColor, which throws
            // IllegalArgumentException for strings it cannot parse; for example, "white" fades
            // from forest green to white over 950 ms.
            Integer colorTo = Color.parseColor(order.bgcolor);
            ObjectAnimator.ofObject(rowView, "backgroundColor",
                    new ArgbEvaluator(),
                    colorFrom,
                    colorTo)
                    .setDuration(950)
                    .start();
        }

        rowView.setBackgroundColor(Color.TRANSPARENT);
        return rowView;
    }

    public int getCount() {
        return mData.size();
    }


    public Order getItem(int position) {
        return mData.get(position);
    }


}
