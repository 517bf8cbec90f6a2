package com.talrator.channels;

/**
 * Login events of the channel: 14 login in progress, 11 logged in, 12 login failed, 13 login
 * cancelled, 20 logging out.
 */
public interface IChannelEventListener {
    void onChannelEvent(int eventId, Object data);
}
