/*
 * Shows a list of groups held as maps; the superclass binds the group_name and group_id values
 * into their TextViews, and getView then adjusts two extra views. The group_visible value is never
 * shown as text. It only decides whether the share icon appears, and every row sets that icon's
 * visibility in both directions, so a recycled row never keeps the previous row's state.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;

import java.util.HashMap;
import java.util.List;

public class GroupAdapter extends SimpleAdapter {
    private List<HashMap<String, String>> groupList;

    public GroupAdapter(Context context, List<HashMap<String, String>> data) {
        super(context, data, R.layout.group_item, new String[]{"group_name", "group_id"}, new int[]{R.id.group_name, R.id.group_id});
        this.groupList = data;
    }

    /**
     * Counts the list passed in, so a null list gives zero rows.
     */
    public int getCount() {
        return groupList == null ? 0 : groupList.size();
    }

    private class ViewHolder {
        TextView group_visible = null;
        TextView group_share = null;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = null;
        if (groupList == null || groupList.size() == 0) {
            // 没有数据时,返回空View
            return view;
        } else {
            view = super.getView(position, convertView, parent);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.group_visible = (TextView) view.findViewById(R.id.group_visible);
                holder.group_share = (TextView) view.findViewById(R.id.group_share);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the exact string "1" shows the share icon; null, "0" or any other value hides
            // it.
            String group_visible = groupList.get(position).get("group_visible");
            holder.group_visible.setVisibility(View.GONE);

            // group_visible 为 "1" 时显示共享图标
            if (group_visible != null && "1".equals(group_visible)) {
                //设置共享图标
                holder.group_share.setVisibility(View.VISIBLE);
                holder.group_share.setBackgroundResource(R.drawable.share_icon);
            } else {
                holder.group_share.setVisibility(View.GONE);
            }

        }
        return view;
    }

}
