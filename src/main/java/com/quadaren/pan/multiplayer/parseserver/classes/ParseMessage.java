/*
 * Typed wrapper over rows of the Parse server class "Messages", holding a recipient id, a sender
 * id and a data string, each read or written through the key in its Column constant.
 */
package com.quadaren.pan.multiplayer.parseserver.classes;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Messages")
public class ParseMessage extends ParseObject {
    /**
     * MessagesHelper subscribes on this column with the listening user's id, so this value decides
     * who receives a message.
     */
    public static final String ColumnAddressTo = "addressTo";
    public static final String ColumnAddressFrom = "addressFrom";
    public static final String ColumnData = "data";

    public ParseMessage() {
        // A default constructor is required.
    }

    public String getAddressTo() {
        return getString(ColumnAddressTo);
    }
    public void setAddressTo(String value) {
        put(ColumnAddressTo, value);
    }

    public String getAddressFrom() {
        return getString(ColumnAddressFrom);
    }
    public void setAddressFrom(String value) {
        put(ColumnAddressFrom, value);
    }

    public String getData() {
        return getString(ColumnData);
    }
    public void setData(String value) {
        put(ColumnData, value);
    }
}
