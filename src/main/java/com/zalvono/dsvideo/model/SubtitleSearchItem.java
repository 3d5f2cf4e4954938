/*
 * Wraps a subtitle search result as a SubtitleItem. The name always comes from the search object.
 * After setSubtitleV2Vo attaches a SubtitleV2Vo, the item gets a URI built from that subtitle's id
 * and the currently selected file's id, and its id switches to the SubtitleV2Vo's id.
 */
package com.zalvono.dsvideo.model;

import com.zalvono.dsvideo.PlayControlHelper;
import com.zalvono.dsvideo.model.vo.SubtitleSearchResultVo;
import com.zalvono.dsvideo.model.vo.SubtitleV2Vo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

public class SubtitleSearchItem extends SubtitleItem {
    private SubtitleSearchResultVo.SubtitleSearchObject subtitleSearchObject;
    private SubtitleV2Vo subtitleV2Vo;

    public SubtitleSearchItem(SubtitleSearchResultVo.SubtitleSearchObject subtitleSearchObject) {
        // The base item starts with all three values null. The URI is filled in only by
        // setSubtitleV2Vo.
        super(null, null, null);
        this.subtitleSearchObject = subtitleSearchObject;
    }

    public SubtitleSearchResultVo.SubtitleSearchObject getSubtitleSearchObject() {
        return subtitleSearchObject;
    }

    public SubtitleV2Vo getSubtitleV2Vo() {
        return subtitleV2Vo;
    }

    public boolean isDownloaded() {
        return subtitleSearchObject.isDownloaded();
    }

    public void setIsDownloaded(boolean isDownloaded) {
        subtitleSearchObject.setDownloaded(isDownloaded);
    }

    public void setSubtitleV2Vo(SubtitleV2Vo subtitleV2Vo) {
        this.subtitleV2Vo = subtitleV2Vo;
        // Reads the selected file from PlayControlHelper at call time, so a file must already be
        // selected. The URI then points at that file, even if the selection changes later.
        setUri(WebApiConnectionManager.getInstance().getSubtitleUrlV2(PlayControlHelper.getInstance().getSelectedFile().getId(), subtitleV2Vo.getId(), false));
    }

    @Override
    public String getName() {
        return subtitleSearchObject.getDisplayName();
    }

    @Override
    public String getId() {
        // Before a SubtitleV2Vo is attached, the id is the search object's download id.
        if(subtitleV2Vo != null)
            return subtitleV2Vo.getId();
        return subtitleSearchObject.getDownloadId();
    }
}
