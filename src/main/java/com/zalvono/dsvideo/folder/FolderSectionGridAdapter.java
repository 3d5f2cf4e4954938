/*
 * Shows a folder listing as an expandable list with up to two sections, folders first and then
 * files. Each section expands into one row holding a non-scrolling grid of all that section's
 * entries. setFolderContentList rebuilds the sections and notifies the list. getChildView gives
 * each section's grid a new FolderGridAdapter and sends grid taps to onItemClick, which passes the
 * tapped content to the registered listener.
 */
package com.zalvono.dsvideo.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.widget.UnScrollableGridView;

import java.util.ArrayList;
import java.util.List;

public class FolderSectionGridAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener, FolderAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds only non-empty sections, folders before files, so a group position does not fix which
     * section it is: with 0 folders and 3 videos the files section is group 0.
     */
    private List<FolderTreeNode> mTreeNodes = new ArrayList<>();
    private OnFolderItemClickListener mListener;
    /**
     * Passed to getGridImageSize when a child grid is built, so a new width applies the next time
     * a child view is bound.
     */
    private int mViewWidth;
    private Common.VideoType mVideoType;

    public FolderSectionGridAdapter(Context context, Common.VideoType videoType){
        mContext = context;
        mVideoType = videoType;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnFolderItemClickListener(OnFolderItemClickListener listener){
        mListener = listener;
    }

    public void setViewWidth(int viewWidth) {
        mViewWidth = viewWidth;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item comes from the grid's own adapter, so the position counts within that section's
        // entries, not within the outer list.
        FolderContentVo.FolderContent content = (FolderContentVo.FolderContent) parent.getItemAtPosition(position);
        if(mListener != null){
            mListener.onFolderItemClick(content);
        }
    }

    @Override
    public void setFolderContentList(List<FolderContentVo.FolderContent> list) {

        // Old sections are cleared first, so a null list leaves the view empty rather than showing
        // stale entries.
        mTreeNodes.clear();

        if(list == null){
            notifyDataSetChanged();
            return;
        }

        FolderTreeNode root0 = new FolderTreeNode();
        FolderTreeNode root1 = new FolderTreeNode();
        root0.parent = new FolderSectionItem(mContext.getString(R.string.folder), 0);
        root1.parent = new FolderSectionItem(mContext.getString(R.string.file), 1);

        for(FolderContentVo.FolderContent content : list){
            // Comparing from the literal side means a null type is sorted into files instead of
            // throwing.
            if("folder".equals(content.getType())){
                root0.children.add(content);
            }else{
                root1.children.add(content);
            }
        }


        if(root0.children.size() > 0){
            mTreeNodes.add(root0);
        }

        if(root1.children.size() > 0){
            mTreeNodes.add(root1);
        }

        notifyDataSetChanged();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mTreeNodes.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child per group, because that single child row is the whole grid, not one
        // entry.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if(convertView == null){
            //create view
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.folder_gridview, parent, false);

        }

        UnScrollableGridView gridView = (UnScrollableGridView) convertView.findViewById(R.id.gridview);

        Common.VideoType videoType = null;

        // The section kind is read from the stored item, not from the group position, because an
        // empty folders section is left out and shifts files to position 0.
        FolderSectionItem sectionItem = (FolderSectionItem)getGroup(groupPosition);

        if(sectionItem.getType() == 0){
            videoType = Common.VideoType.FOLDER;
        }else{
            // Folder grids use the FOLDER column width; file grids use the library's type, with TV
            // shows sized as episodes.
            videoType = mVideoType == Common.VideoType.TVSHOW ? Common.VideoType.TVSHOW_EPISODE : mVideoType;
        }

        gridView.setColumnWidth(Common.getGridImageSize(videoType, mViewWidth).getWidth());
        List<FolderContentVo.FolderContent> children = mTreeNodes.get(groupPosition).children;
        FolderGridAdapter adapter = new FolderGridAdapter(mContext, mVideoType, children);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTreeNodes.get(groupPosition).parent;
    }

    @Override
    public int getGroupCount() {
        return mTreeNodes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if(convertView == null){
            //create view
            convertView = mInflater.inflate(R.layout.session_title, parent, false);
        }

        TextView titleText = (TextView) convertView.findViewById(R.id.season_title);
        titleText.setText(mTreeNodes.get(groupPosition).parent.getTitle());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }




}
