/* Stand-in for the LinkedIn sign-in SDK's API callback. */
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse response);

    void onApiError(LIApiError error);
}
