/*
 * The factory method returns a new instance, setManager ignores the manager, and execute stores
 * its context and request in static fields, so a test can read them after the manager has run the
 * behaviour.
 */
package com.nd.ai.connector.behaviour.threed;

import android.content.Context;

import com.nd.ai.connector.AiManager;
import com.nd.ai.connector.BehaviourFactory;
import com.nd.ai.connector.api.AiBehaviour;
import com.nd.ai.connector.model.request.AiRequest;

/**
 * The 3D behaviour the AI manager loads by this name (the real one is not in the build): keeps what it was run with.
 */
public class ThreeDBehaviour implements AiBehaviour {

    /**
     * Static, so the values outlive the instance the factory made; nothing here clears them, so
     * they keep the last call's values across tests.
     */
    public static Context context;
    public static AiRequest request;

    @BehaviourFactory
    static ThreeDBehaviour create() {
        return new ThreeDBehaviour();
    }

    @Override
    public void setManager(AiManager manager) {
    }

    @Override
    public void execute(Context context, AiRequest request) {
        ThreeDBehaviour.context = context;
        ThreeDBehaviour.request = request;
    }
}
