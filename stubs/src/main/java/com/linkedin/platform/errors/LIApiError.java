/* Stand-in for the LinkedIn sign-in SDK's API error. */
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
