/*
 * Feeds a contact ListView from a cursor and binds each row by hand, because the superclass gets
 * empty from/to arrays and so binds no columns itself. The cached cursor and the search flag are
 * set together, in the constructor or in swapCursor, and getView reads both on every call. In
 * normal mode a row shows only the name, with a letter header on the first row of each section of
 * the injected SectionIndexer. In search mode a row shows the name and phone number and no header.
 */
package com.bravozo.ifeilu.ifeilu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravozo.ifeilu.ifeilu.R;

public class ContactListCursorAdapter extends SimpleCursorAdapter {
    /**
     * Section labels by index: section 0 is "#" and section 1 is "A", so a section index of 3
     * gives "C".
     */
    private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private SectionIndexer mIndexer;
    private Cursor contactData;
    private Boolean isSearch;

    public ContactListCursorAdapter(Context context, Cursor c, Boolean isSearch) {
        super(context, R.layout.address_book_item, c, new String[]{}, new int[]{}, 0);
        contactData = c;
        this.isSearch = isSearch;
    }

    /**
     * Keeps the cached cursor and the mode in step with the cursor held by the superclass, so
     * getCount and getView never read a different cursor than the one being displayed. Callers
     * should use this overload rather than the one-argument swapCursor. It returns what the
     * superclass swapCursor returns, which is the previously set cursor.
     */
    public Cursor swapCursor(Cursor c, Boolean isSearch) {
        contactData = c;
        this.isSearch = isSearch;
        return super.swapCursor(c);
    }

    public int getCount() {
        return contactData != null ? contactData.getCount() : 0;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // moveToFirst doubles as an emptiness check, so a null or empty cursor gives a null row
        // view. In that case getCount is 0 as well.
        if (null == contactData || !contactData.moveToFirst()) {
            // 没有数据时,返回空View
            return view;
        } else {
            // Makes the list container visible again once there is data to show.
            parent.setVisibility(View.VISIBLE);
            view = super.getView(position, convertView, parent);
            // holder复用ViewHolder成员变量,避免每次调用getView都新建一个holde,提升ListView滚动效率
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.contactContent = (RelativeLayout) view
                        .findViewById(R.id.contact_content);
                holder.alpha = (TextView) view.findViewById(R.id.contact_alpha);
                holder.name = (TextView) view.findViewById(R.id.contact_name);

                holder.icon = (ImageView) view.findViewById(R.id.contactList_icon);
                holder.number = (TextView) view.findViewById(R.id.contact_number);

                holder.contactList_id = (TextView) view.findViewById(R.id.contactList_id);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }


            holder.contactContent.setVisibility(View.VISIBLE);
            // 移动cursor,设置为当前行
            contactData.moveToPosition(position);

            holder.contactList_id.setText(contactData.getString(contactData.getColumnIndex("phone_contactid")));
            if (!isSearch) {
                // mIndexer is only assigned through setIndexer, so it must be set before the first
                // non-search row is drawn.
                int section = mIndexer.getSectionForPosition(position);//得到当前位置所属的字母分组
                // Example: if section 2 starts at position 5, row 5 shows the header "B" and the
                // later rows of that section hide it.
                if (position == mIndexer.getPositionForSection(section)) {
                    // 当前分组的第一项,显示字母
                    holder.alpha.setText(String.valueOf(alphabet.charAt(section)));
                    holder.alpha.setVisibility(View.VISIBLE);
                } else {
                    holder.alpha.setVisibility(View.GONE);
                }
                String nameStr = contactData.getString(contactData.getColumnIndex("phone_name"));
                holder.name.setText(nameStr);

                holder.icon.setVisibility(View.GONE);
                holder.number.setVisibility(View.GONE);
            } else {
                //搜索联系人
                String nameStr = contactData.getString(contactData.getColumnIndex("phone_name"));
                holder.name.setText(nameStr);

                holder.icon.setVisibility(View.GONE);
                //搜索的时候使用
                holder.alpha.setVisibility(View.GONE);

                String phoneStr = contactData.getString(contactData.getColumnIndex("phone_num"));
                // Hides the number both when the column is empty and when it holds the literal
                // text "null".
                if (TextUtils.isEmpty(phoneStr) || "null".equals(phoneStr)) {
                    holder.number.setVisibility(View.GONE);
                } else {
                    holder.number.setText(phoneStr);
                    holder.number.setVisibility(View.VISIBLE);
                }
            }

        }
        return view;
    }

    private class ViewHolder {
        RelativeLayout contactContent = null;
        TextView alpha = null;
        TextView name = null;
        TextView number = null;
        ImageView icon = null;

        //返回id，添加联系人使用
        TextView contactList_id = null;
    }

    public void setIndexer(SectionIndexer indexer) {
        mIndexer = indexer;
    }

}
