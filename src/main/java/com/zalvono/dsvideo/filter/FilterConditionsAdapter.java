/*
 * Shows one filter category's conditions as a checkable list and keeps the checkmarks in step with
 * the shared FilterData. Each row's checked state is read from FilterData by the condition's
 * title. A tap on a row, or a call to selectAll or deselectAll, changes FilterData first and then
 * sends a local FILTER_CHANGE broadcast so listeners can react. Fast-scroll calls are passed on to
 * a FastScroller.Delegate.
 */
package com.zalvono.dsvideo.filter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.widget.FastScrollAdapter;

import eu.davidea.fastscroller.FastScroller;

import java.util.List;

public class FilterConditionsAdapter extends FastScrollAdapter<FilterConditionsAdapter.FilterConditionsViewHolder> {

    /**
     * Receives the attach, detach and setFastScroller calls that this adapter forwards.
     */
    private final FastScroller.Delegate mFastScrollerDelegate;

    /**
     * May be null, in which case getItemCount reports 0 and no row is bound.
     */
    private final List<FilterData.Condition> mItems;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final Common.VideoCategory mCategory;
    /**
     * Received from the fragment, and every selection change is written here, so the adapter keeps
     * no selection state of its own.
     */
    private final FilterData mFilterData;
    private final LocalBroadcastManager mBroadcastManager;

    public FilterConditionsAdapter(Context context, List<FilterData.Condition> items, Common.VideoCategory category, FilterData filter, LocalBroadcastManager broadcastManager) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
        mCategory = category;
        mFilterData = filter;
        mFastScrollerDelegate = new FastScroller.Delegate();
        mBroadcastManager = broadcastManager;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (mFastScrollerDelegate != null) {
            mFastScrollerDelegate.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public FilterConditionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.checked_text_view_list_item, parent, false);
        return new FilterConditionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FilterConditionsViewHolder viewHolder, int position) {
        final CheckedTextView titleText = viewHolder.titleText;

        if (mItems != null) {
            String title = mItems.get(position).getTitle();
            // An empty title or the literal "0" is shown as the unknown string, but the checked
            // state below still looks up the raw title.
            if (TextUtils.isEmpty(title) || title.equals("0")) {
                title = mContext.getString(R.string.unknown);
            }
            titleText.setChecked(mFilterData.isConditionExist(mCategory, mItems.get(position).getTitle()));
            titleText.setText(title);
        }
        // The listener reads the adapter position at click time instead of capturing position, so
        // it follows the row if items shift after binding.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FilterData.Condition condition = getItem(viewHolder.getAdapterPosition());
                boolean isExist = mFilterData.isConditionExist(mCategory, condition.getTitle());
                // A tap toggles the condition: for example, tapping an unchecked "720p" row calls
                // addCondition and then sets the checkmark to true.
                if (isExist) {
                    mFilterData.removeCondition(mCategory, condition);
                } else {
                    mFilterData.addCondition(mCategory, condition);
                }
                updateUI();
                // Only this row's checkmark is flipped directly, and the other rows are not
                // rebound.
                titleText.setChecked(!isExist);
            }
        });
    }

    public FilterData.Condition getItem(int adapterposition) {
        return mItems.get(adapterposition);
    }

    private void updateUI() {
        // The broadcast carries no extras and reaches only receivers registered for this action on
        // the same LocalBroadcastManager.
        Intent intent = new Intent("com.zalvono.dsvideo.FILTER_CHANGE");
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands the whole list to FilterData and broadcasts, then rebinds every row so each checkmark
     * is read again from FilterData.
     */
    public void selectAll() {
        if (mItems != null) {
            mFilterData.addAllConditionInCategory(mCategory, mItems);
            updateUI();
            notifyDataSetChanged();
        }
    }

    /**
     * Clears every condition of this category in FilterData, then broadcasts and rebinds as
     * selectAll does.
     */
    public void deselectAll() {
        if (mItems != null) {
            mFilterData.clearAllConditionInCategory(mCategory);
            updateUI();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (mItems != null) {
            return mItems.size();
        }
        return 0;
    }

    // FastScroller Methods Delegation \\

    @Override
    public void setFastScroller(FastScroller fastScroller) {
        mFastScrollerDelegate.setFastScroller(fastScroller);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mFastScrollerDelegate != null) {
            mFastScrollerDelegate.onDetachedFromRecyclerView(recyclerView);
        }
    }

    class FilterConditionsViewHolder extends RecyclerView.ViewHolder {

        CheckedTextView titleText;

        FilterConditionsViewHolder(View itemView) {
            super(itemView);
            // The checked_text_view_list_item layout must hold a CheckedTextView with id title.
            titleText = (CheckedTextView) itemView.findViewById(R.id.title);
        }


    }
}
