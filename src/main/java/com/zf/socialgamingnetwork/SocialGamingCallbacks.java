/*
 * Declares an empty callback interface, so implementers supply no methods.
 */
package com.zf.socialgamingnetwork;

public interface SocialGamingCallbacks {
}
