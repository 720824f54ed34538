package com.nd.ai.connector.model.request;

import com.nd.ai.connector.api.AiBehaviour;

import java.util.List;

/**
 * 交给各Ai行为处理的识别结果(是否来自推送和结果内容无人读取, 不保留)
 */
public class AiRequest {

    /** 不执行的行为类型, 为空时全部执行 */
    private List<AiBehaviour.BehaviourType> skippedTypes;

    public void setPush(boolean push) {
    }

    public void setContent(String content) {
    }

    public List<AiBehaviour.BehaviourType> getSkippedTypes() {
        return skippedTypes;
    }
}
