// Stand-in for the sign-in library's base exception, which no registry serves: carries a message only.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
