package com.nd.ai.connector;

import com.nd.ai.connector.api.AiBehaviour;
import com.nd.ai.connector.model.request.AiRequest;

/**
 * AI连接器管理的基本抽象接口类
 */
public interface AiManager {

    /**
     * The implementation returns null when no behaviour is available for the type.
     */
    AiBehaviour createBehaviour(AiBehaviour.BehaviourType type);

    /**
     * ai结果识别的监听器
     */
    interface AiManagerListener {
        /**
         * ai 结果的处理方法
         * @param request 识别结果
         */
        AiRequest onResult(AiRequest request);

        /**
         * @param errorMsg 错误消息
         */
        void onError(String errorMsg);
    }

    /**
     * 设置ai结果识别的监听器
     * @param listener 监听器, 为空时不再监听
     */
    void setListener(AiManagerListener listener);

    /**
     * ai 结果的处理方法
     * @param request 识别结果
     */
    void process(AiRequest request);

    /**
     * 上报日志消息
     * @param message 消息内容
     */
    void log(String message);
}
