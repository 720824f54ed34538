/*
 * Carries a result to the behaviours: its text, whether it came from a push, and the types to
 * skip.
 */
package com.nd.ai.connector.model.request;

import com.nd.ai.connector.api.AiBehaviour;

import java.util.List;

/**
 * 交给各Ai行为处理的识别结果
 */
public class AiRequest {

    /** 是否来自推送 */
    private boolean push;

    /** 结果内容 */
    private String content;

    /** 不执行的行为类型, 为空时全部执行 */
    private List<AiBehaviour.BehaviourType> skippedTypes;

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the field itself, so callers share the same list object.
     */
    public List<AiBehaviour.BehaviourType> getSkippedTypes() {
        return skippedTypes;
    }
}
