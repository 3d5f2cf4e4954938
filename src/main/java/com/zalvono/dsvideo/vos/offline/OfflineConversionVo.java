/*
 * Response wrapper for the offline conversion task list. getTasks returns the list inside data as
 * is and needs data to be non-null.
 */
package com.zalvono.dsvideo.vos.offline;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.ArrayList;
import java.util.List;

public class OfflineConversionVo extends BaseVo {
    Tasks data;

    public static class Tasks {
        List<OfflineConversionObject> task = new ArrayList<>();
    }

    public List<OfflineConversionObject> getTasks() {
        return data.task;
    }
}
