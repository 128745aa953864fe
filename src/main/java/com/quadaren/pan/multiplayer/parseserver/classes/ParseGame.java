/*
 * Typed wrapper over rows of the Parse server class "Games", each holding a host id, the id of the
 * user who created the row, a sequence number and a data string. Each getter or setter reads or
 * writes one column through the ParseObject key held in the matching Column constant, so those
 * constants must match the server's column names.
 */
package com.quadaren.pan.multiplayer.parseserver.classes;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Games")
public class ParseGame extends ParseObject {
    public static final String ColumnHostId = "hostId";
    public static final String ColumnCreateById = "createdById";
    public static final String ColumnSeqNumber = "seqNumber";
    public static final String ColumnData = "data";

    public ParseGame() {
        // A default constructor is required.
    }

    public String getHostId() {
        return getString(ColumnHostId);
    }
    public void setHostId(String value) {
        put(ColumnHostId, value);
    }

    public String getCreatedById() {
        return getString(ColumnCreateById);
    }
    public void setCreatedById(String value) {
        put(ColumnCreateById, value);
    }

    /**
     * getInt yields 0 when the column is absent, so a game whose number was never set reads as 0.
     */
    public int getSeqNumber() {
        return getInt(ColumnSeqNumber);
    }
    public void setSeqNumber(int value) {
        put(ColumnSeqNumber, value);
    }

    public String getData() {
        return getString(ColumnData);
    }
    public void setData(String value) {
        put(ColumnData, value);
    }
}
