/*
 * Serializable holder for a single string, the type of AiContext.config.
 */
package com.nd.ai.connector;

import java.io.Serializable;

public class Payload implements Serializable {
    public String payload;
}
