/*
 * Wraps a map of user details; getInfo returns a new empty map, which is not stored, while none is
 * set.
 */
package csp.enrollment2;

import java.util.HashMap;

public class UserInfo {

    public HashMap<String, String> info;

    public UserInfo() {

    }

    public HashMap<String, String> getInfo() {
        return info == null ? new HashMap<String, String>() : info;
    }


    public void setInfo(HashMap<String, String> info) {
        this.info = info;
    }
}
