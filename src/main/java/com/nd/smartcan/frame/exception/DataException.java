/*
 * Checked exception that carries an int code and a message. The NetworkException constructor
 * copies that exception's code and message. If its inner exception is an ApiException, the code
 * becomes 1000 and the server's result code and error info are kept. getMessage then prefers the
 * server's message over the stored one.
 */
package com.nd.smartcan.frame.exception;

import com.nd.smartcan.error.NetworkException;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ResultCode;
import com.nd.smartcan.net.core.ServerErrorInfo;

/**
 * 包装可以被捕捉的Exception，表示程序发生了异常，往大了说，这些异常是和网络层相关的异常。
 */
public final class DataException extends FrameException {

    /**
     * Set by the constructors; for ApiException causes it is replaced with 1000.
     */
    private int errorCode;
    // 封装后台标准级错误码及错误信息
    private ResultCode errorInfo;
    // 封装后台标准级错误结果集
    private ServerErrorInfo errorResult;

    /**
     * 自定义异常构造函数
     *
     * @param code    自定义错误码
     * @param message 自定义错误消息
     */
    public DataException(int code, String message) {
        super(message);
        errorCode = code;
    }

    /**
     * DataException构造函数
     *
     * @param e NetworkException异常对象
     */
    public DataException(NetworkException e) {
        // Code and message are copied first, so network errors that are not API errors keep them
        // unchanged.
        this(e.code, e.getMessage());
        // 判断是否是ApiException异常，进行封装处理
        if ((null != e.getInnerException()) && e.getInnerException() instanceof ApiException) {
            // 表示是ApiException异常
            errorCode = 1000;
            ApiException ae = (ApiException) e.getInnerException();
            errorInfo = ae.getErrorCode();
            errorResult = ae.getErrorInfo();
        }
    }

    /**
     * 获取标准级状态码
     *
     * @return 返回标准级状态码
     */
    public ResultCode getErrorInfo() {
        return errorInfo;
    }

    /**
     * 获取标准级结果结合
     *
     * @return 返回标准级结果结合
     */
    public ServerErrorInfo getErrorResult() {
        return errorResult;
    }

    /**
     * 获取异常信息
     *
     * @return 如果是ApiException异常，返回的是后台提示信息
     */
    @Override
    public String getMessage() {
        // With server error info present, the server's message is returned; for example a wrapped
        // ApiException reports the message from its ServerErrorInfo. Otherwise the constructor's
        // message is returned.
        return (null == errorResult) ? super.getMessage() : errorResult.getMessage();
    }
}
