package com.zalvono.sylibx.sydownloadmanager.net;

import java.io.IOException;
import java.net.URLConnection;

/**
 * 處理 HTTP HEADER 資訊，需依照實際情況實作可能的 HEADER
 * 例如：cookie 設置為 ACCOUNT 或 FILE_PATH 等等皆由實作寫入，介面只需寫入 Header 即可
 *
 */
public interface Builder {

    /**
     * 處理各種資訊並寫入 Header
     *
     * @throws IOException
     */
    void write(URLConnection connection) throws IOException;

    /**
     * 加入 key/value 資訊，方便讀取或寫入 header
     */
    Builder putKeyValuePair(String key, String value);
}
