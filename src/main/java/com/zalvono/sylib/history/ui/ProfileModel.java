/*
 * Holds the data for one row of the profile list. The activity fills instances from stored history
 * records or from hosts found on the LAN, the adapter reads them to draw rows, and the activity
 * copies the chosen row's fields into its result. Equality and hashing use only name, address and
 * the two admin ports, so rows that differ only in type, account, password or scheme count as
 * equal.
 */
package com.zalvono.sylib.history.ui;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One list row: a header, a history entry or a LAN host, told apart by type.
 */
public class ProfileModel {
    /**
     * Null until set; the adapter reads it to pick the view type, so every row added to the list
     * needs one.
     */
    private ProfileActivity.ProfileType type;
    private String name;
    /**
     * For a LAN row the adapter may rewrite this to host:port while drawing it.
     */
    private String address;
    /**
     * LAN rows get the discovered admin port, with 0 replaced by 5000; history rows leave it at 0.
     */
    private long adminHttpPort;
    private long adminHttpsPort;
    /**
     * The adapter calls methods on account and password for history rows, so those rows need both
     * non-null.
     */
    private String account;
    private String password;
    private boolean isHttps;

    public ProfileActivity.ProfileType getType() {
        return type;
    }

    public void setType(ProfileActivity.ProfileType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The check compares references, so the net effect is a plain assignment.
        if (this.name != name) {
            this.name = name;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (this.address != address) {
            this.address = address;
        }
    }

    public long getAdminHttpPort() {
        return adminHttpPort;
    }

    public void setAdminHttpPort(long adminHttpPort) {
        if (this.adminHttpPort != adminHttpPort) {
            this.adminHttpPort = adminHttpPort;
        }
    }

    public long getAdminHttpsPort() {
        return adminHttpsPort;
    }

    public void setAdminHttpsPort(long adminHttpsPort) {
        if (this.adminHttpsPort != adminHttpsPort) {
            this.adminHttpsPort = adminHttpsPort;
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        if (this.account != account) {
            this.account = account;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (this.password != password) {
            this.password = password;
        }
    }

    public boolean isHttps() {
        return isHttps;
    }

    public void setHttps(boolean https) {
        if (this.isHttps != https) {
            this.isHttps = https;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal models hash alike; the library needs
        // both seeds odd and non-zero.
        return new HashCodeBuilder(17, 31).
                append(name).
                append(address).
                append(adminHttpPort).
                append(adminHttpsPort).
                hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean res = false;

        // Subclass instances also count as matching here.
        if (o != null && ProfileModel.class.isAssignableFrom(o.getClass())) {
            ProfileModel s = (ProfileModel) o;
            // Two nulls match here, so two headers with the same title, no address and zero ports
            // are equal.
            res = new EqualsBuilder()
                    .append(name, s.getName())
                    .append(address, s.getAddress())
                    .append(adminHttpPort, s.getAdminHttpPort())
                    .append(adminHttpsPort, s.getAdminHttpsPort())
                    .isEquals();
        }

        return res;
    }
}
