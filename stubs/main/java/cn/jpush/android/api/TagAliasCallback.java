package cn.jpush.android.api;

/**
 * Stand-in for JPush's alias/tag result callback (the JPush SDK is not served by any registry here): only the type
 * that the app's PushAliasHelper takes; nothing calls it back.
 */
public interface TagAliasCallback {
}
