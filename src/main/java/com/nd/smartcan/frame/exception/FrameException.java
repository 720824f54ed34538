package com.nd.smartcan.frame.exception;

/**
 * @Description 框架异常基类
 */
public class FrameException extends Exception {

    /**
     * 自定义异常构造函数
     *
     * @param message 自定义错误消息
     */
    public FrameException(String message) {
        // Keeps only a message and no cause, so subclasses that need the original error must hold
        // it themselves.
        super(message);
    }
}
