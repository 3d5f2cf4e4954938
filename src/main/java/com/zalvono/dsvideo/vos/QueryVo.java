/*
 * Response whose data maps string names to API entries.
 */
package com.zalvono.dsvideo.vos;

import com.zalvono.dsvideo.net.API;

import java.util.HashMap;

public class QueryVo extends BaseVo{
    private HashMap<String, API> data;

    public HashMap<String, API> getData (){
        return data;
    }
}
