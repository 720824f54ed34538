package com.nd.adhoc.push;

/**
 * Stand-in for the long-connection push module's (xPush, not served by any registry here) device
 * shadow modes: the reported and the desired state.
 */
public enum PushShadowMode {
    REPORTED, DESIRED
}
