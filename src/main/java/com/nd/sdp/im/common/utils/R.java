package com.nd.sdp.im.common.utils;

/**
 * imsdk im通用工具包使用到的R.string 和 R.array
 */
public final class R {

    public R() {
    }

    public static final class array {
        public static final int error_code_message = 2130903040;
        public static final int error_code_string = 2130903041;
        public static final int status_code_values = 2130903053;

        private array(){
        }
    }

    public static final class string {
        public static final int im_chat_network_unavailable = 2131690544;

        private string() {
        }
    }
}
