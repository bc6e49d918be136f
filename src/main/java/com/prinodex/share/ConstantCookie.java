/*
 * Persistence cookie whose value is fixed when built: setValue ignores input and there are no
 * subcookies.
 */
package com.prinodex.share;

public class ConstantCookie extends PersistanceCookie {
    private String value;

    public ConstantCookie(String value) {
        this.value=value;
    }
    protected String getValue() {
        return value;
    }

    protected void setValue(String value) {
        // constants can't be changed
    }

    public PersistanceCookie getSubcookie(String name) {
        return null;
    }
}
