package com.nd.smartcan.api.request;

/**
 * 上传客户端API请求
 */
public interface UploadService {
	/**
	 * 生成新的上传Token
	 *
	 * @param action				动作
	 * @param serviceName			服务名称
	 * @param appId					所属应用
	 * @param microModuleName		微模块名称
	 * @return	新建的Token
	 */
	TokenInfo requestToken(Action action, String serviceName, String appId, String microModuleName) throws Exception;

	/**
	 * The kind of operation a token is requested for. It is the first argument of requestToken.
	 */
	enum Action  {
		UPLOAD_NORMAL,
		UPLOAD_DIRECT,
		CALLBACK,
		VALID,
		STATUS,
		QUICK,
		DOWNLOAD_ID,
		DOWNLOAD_PATH,
		DOWNLOAD_STATIC,
		UPDATE,
		LIST_ID,
		LIST_PATH,
		DELETE_ID,
		DELETE_PATH,
		READ_ID,
		READ_PATH
	}
}
