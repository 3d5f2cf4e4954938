/*
 * Describes one IPv6 address with an integer type, a prefix length and a scope string. All four
 * fields are read through getters only.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class IPv6Vo {
    private String address;

    private int addr_type;

    private int prefix_length;

    private String scope;

    public int getAddrType() {
        return addr_type;
    }

    public String getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefix_length;
    }

    public String getScope() {
        return scope;
    }
}
