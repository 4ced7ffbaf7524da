/*
 * Holds one home page entry from the login reply: its name, access flag, url and optional master
 * value, set once by the package-private constructor and only read afterwards.
 */
package com.sytaria.ui.home;

public class Project {
    private String name;
    private String access;
    private String url;
    private String master;

    Project(String p_name, String p_access, String p_url, String p_master) {
        this.name = p_name;
        this.access = p_access;
        this.url = p_url;
        this.master = p_master;
    }

    public String getName() {
        return name;
    }

    public String getAccess() {
        return access;
    }

    public String getUrl() {
        return url;
    }

    public String getMaster() {
        return master;
    }
}
