/*
 * Typed wrapper over rows of the Parse server class "Hosts", holding a host id, a display name, a
 * version number and a settings string. Each accessor reads or writes one column through the key
 * in the matching Column constant.
 */
package com.quadaren.pan.multiplayer.parseserver.classes;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Hosts")
public class ParseHost extends ParseObject {
    public static final String ColumnHostId = "hostId";
    public static final String ColumnName = "name";
    /**
     * HostsHelper compares this column for equality, so only hosts with exactly the caller's
     * version are listed or watched.
     */
    public static final String ColumnVersion = "version";
    public static final String ColumnSettings = "settings";

    public ParseHost() {
        // A default constructor is required.
    }

    public String getHostId() {
        return getString(ColumnHostId);
    }
    public void setHostId(String value) {
        put(ColumnHostId, value);
    }

    public String getName() {
        return getString(ColumnName);
    }
    public void setName(String value) {
        put(ColumnName, value);
    }

    /**
     * getInt yields 0 when the column is absent.
     */
    public int getVersion() {
        return getInt(ColumnVersion);
    }
    public void setVersion(int value) {
        put(ColumnVersion, value);
    }

    public String getSettings() {
        return getString(ColumnSettings);
    }
    public void setSettings(String value) {
        put(ColumnSettings, value);
    }
}
