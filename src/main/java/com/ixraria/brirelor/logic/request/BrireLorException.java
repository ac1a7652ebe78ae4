/*
 * Checked exception carrying the server's error text, which ModelRequest builds as
 * error_code:message.
 */
package com.ixraria.brirelor.logic.request;

public class BrireLorException extends Exception {
    public BrireLorException(String responseModelString) {
        super(responseModelString);
    }
}
