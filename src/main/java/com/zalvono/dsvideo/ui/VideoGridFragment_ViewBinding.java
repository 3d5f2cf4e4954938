/*
 * Connects a VideoGridFragment to its layout. The constructor finds the view with id grid_frame as
 * a BrowseFrameLayout and stores it in mBrowseFrame. unbind clears that field and the target, and
 * throws if it is called a second time.
 */
package com.zalvono.dsvideo.ui;

import androidx.leanback.widget.BrowseFrameLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.dsvideo.R;

public class VideoGridFragment_ViewBinding implements Unbinder {
    private VideoGridFragment target;

    public VideoGridFragment_ViewBinding(VideoGridFragment target, View source) {
        this.target = target;

        target.mBrowseFrame = Utils.findRequiredViewAsType(source, R.id.grid_frame, "field 'mBrowseFrame'", BrowseFrameLayout.class);
    }

    @Override
    public void unbind() {
        VideoGridFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBrowseFrame = null;
    }
}
