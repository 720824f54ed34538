package com.nd.smartcan.api2;

/**
 * 加密的接口
 */
public interface Encoder
{
    /**
     * 对字符串进行加密
     * @param plain 明文
     * @param charset 字符集
     * @return 密文
     */
    String encode(String plain,String key,String charset);

}
