/*
 * An AI action that receives its manager and is then run with a request.
 */
package com.nd.ai.connector.api;

import android.content.Context;

import com.nd.ai.connector.AiManager;
import com.nd.ai.connector.model.request.AiRequest;

/**
 * Ai行为(语音合成、3D等): 由 AiManager 按类型创建, 收到识别结果时执行
 */
public interface AiBehaviour {

    enum BehaviourType {
        TTS,
        THREE_D
    }

    void setManager(AiManager manager);

    void execute(Context context, AiRequest request);
}
