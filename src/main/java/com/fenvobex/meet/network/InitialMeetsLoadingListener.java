/*
 * Turns the result of the first meets request into a sticky InitialMeetsLoaded event on the
 * default EventBus, so subscribers that register later still receive it. A failure still posts the
 * event, with an empty list.
 */
package com.fenvobex.meet.network;

import com.fenvobex.meet.event.InitialMeetsLoaded;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.response.MeetsResponse;

import de.greenrobot.event.EventBus;

import java.util.Collections;

public final class InitialMeetsLoadingListener extends ResponseListener<MeetsResponse> {

    @Override
    public void onReturn(MeetsResponse response, AbstractNetworkRequest<MeetsResponse> request) {
        EventBus.getDefault().postSticky(new InitialMeetsLoaded(response.getMeets()));
    }

    @Override
    public void onFail(Exception e, AbstractNetworkRequest<MeetsResponse> request) {
        super.onFail(e, request);
        // Posting an empty list on failure means waiting subscribers are still released and see no
        // meets, rather than never hearing back.
        EventBus.getDefault().postSticky(new InitialMeetsLoaded(Collections.emptyList()));
    }
}
