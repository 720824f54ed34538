package com.nd.adhoc.push;

/**
 * Stand-in for the long-connection push module's (xPush, not served by any registry here) delivery
 * levels of a topic subscription or publish.
 */
public enum PushQoS {
    AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE
}
