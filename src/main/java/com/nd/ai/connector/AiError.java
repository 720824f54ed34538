/*
 * Lists connector error codes with user-facing Chinese messages; several codes are built by
 * appending a suffix to an earlier constant's code.
 */
package com.nd.ai.connector;

public enum AiError {
    AI_CONNECTOR_NETWORK_NOT_ENABLE("AI_CONNECTOR/NETWORK_NOT_ENABLE", "网络不可用,请检查网络设置"),
    AI_CONNECTOR_NETWORK_TIME_OUT("AI_CONNECTOR/NETWORK_TIME_OUT", "网络超时"),

    AI_CONNECTOR_INIT_ERROR("AI_CONNECTOR_INIT_EROOR", "连接器初始化出错"),
    /**
     * Evaluates to the INIT_ERROR code plus the suffix; such derivations must name a constant
     * declared above, since constants are created in declaration order.
     */
    AI_CONNECTOR_INIT_TIME_OUT(AI_CONNECTOR_INIT_ERROR.getCode() + "/TIME_OUT", "连接器初始化超时"),
    AI_CONNECTOR_INIT_PARAM_ERROR(AI_CONNECTOR_INIT_ERROR.getCode() + "/PARAM_ERROR", "连接器初始化参数错误"),

    AI_CONNECTOR_INIT_UNAUTHORIZED(AI_CONNECTOR_INIT_ERROR.getCode() + "/UNAUTHORIZED", "为保障AI连接器正常运行，请将禁止的相关权限开启，否则无法正常运行！"),

    AI_TTS_ERROR("AI_TTS_ERROR", "语音合成出错"),
    AI_TTS_INIT_PARAM_ERROR(AI_TTS_ERROR.getCode() + "/INIT_PARAM_ERROR", "语音合成初始化参数错误,请检查appid等配置"),

    AI_ENGINE_BUSY("AI_ENGINE_BUSY", "引擎忙"),
    AI_UNKNOWN_ERROR("AI_ERROR/UNKNOWN", "未知错误"),
    AI_ASR_ERROR("AI_ASR_ERROR", "语音识别出错");

    private String code;
    private String message;

    AiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
