/*
 * Supplies list rows for a list of groups and leaves the building of each row to
 * CollageListViewConverter, together with the video type given at construction. The list is held
 * by reference, so items appended to it appear after notifyDataSetChanged, and a null list gives a
 * count of zero.
 */
package com.zalvono.dsvideo.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.vos.video.GroupVo;

import java.util.List;

/**
 * Adapter for ListView that contains thumbnails.
 */
public class GroupListAdapter extends BaseAdapter {
    private Context mContext;
    protected List<GroupVo.Group> mGroup;
    private Common.VideoType mVideoType;

    public GroupListAdapter(Common.VideoType videoType, Context c, List<GroupVo.Group> group) {
        mContext = c;
        mGroup = group;
        mVideoType = videoType;
    }

    public int getCount() {
        if(mGroup != null) {
            return mGroup.size();
        } else{
            return 0;
        }
    }

    public Object getItem(int position) {
        if(mGroup != null) {
            return mGroup.get(position);
        } else{
            return 0;
        }
    }

    public long getItemId(int position) {
        // Positions double as IDs, so an ID follows the slot and not the group when the list
        // changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed through so the converter can reuse a recycled row; the click
        // listener given here has an empty body.
        View listView = CollageListViewConverter.convertCollageView(mVideoType, mContext, mGroup.get(position), position, convertView, parent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return listView;
    }

}
