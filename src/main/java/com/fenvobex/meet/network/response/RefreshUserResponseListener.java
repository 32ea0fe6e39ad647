/*
 * Passes a refresh-user result to the shared ActiveUser, but only when the status equals the OK
 * constant and a user is logged in.
 */
package com.fenvobex.meet.network.response;

import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;

public class RefreshUserResponseListener extends ResponseListener<RefreshUserResponse> {

    @Override
    public void onReturn(RefreshUserResponse response, AbstractNetworkRequest<RefreshUserResponse> request) {

        if (response.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
            // Uses the application context so that the singleton does not hold on to the
            // response's context.
            ActiveUser activeUser = ActiveUser.getInstance(response.getContext().getApplicationContext());

            if (activeUser.isLoggedIn())
                activeUser.updateActiveUser(response);
        }
    }

}
