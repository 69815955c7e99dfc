/*
 * Adapts a list of strings into rows of a list view, one row per string, each inflated from a text
 * layout and filled with that string; the row's position serves as its id.
 */
package com.drarozo.app.ui.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarozo.app.R;

import java.util.List;

public class UpdateTextAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> versionInfoList;

    public UpdateTextAdapter(FragmentActivity context, List<String> versionInfoList) {
        this.context = context;
        // The caller's list is stored as given, so later changes to it reach count and rows here.
        this.versionInfoList = versionInfoList;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return versionInfoList.size();
    }

    @Override
    public String getItem(int position) {
        return versionInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, without reusing convertView and without a parent.
        View view = this.inflater.inflate(R.layout.item_update_list_text, null);
        TextView tv = view.findViewById(R.id.update_tv);
        String versionInfo = this.versionInfoList.get(position);
        tv.setText(versionInfo);
        return view;
    }
}
