/*
 * Adds only a list of site strings to the BasicVo header fields.
 */
package com.zalvono.sylib.syhttp.relay.vos;

import java.util.List;

public class RelayServersVo extends BasicVo {
    private List<String> sites;

    public List<String> getSites() {
        return sites;
    }

}
