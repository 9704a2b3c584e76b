/*
 * Stand-in for com.chilkatsoft.CkString (Chilkat's string holder), which no registry serves.
 * Written from the app's call sites: an out parameter that CkZipEntry.get_FileName fills.
 */
package com.chilkatsoft;

public class CkString {

    private String value = "";

    void setString(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }
}
