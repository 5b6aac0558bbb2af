package io.dcloud.uniplugin.compress;

/**
 * Callback for video compression: one call with the result path or an error message, plus progress
 * values from 0 to 100.
 */
public interface CompressVideoCallBack {
    /**
     * 返回压缩后的文件路径。
     * @param path 文件路径
     */
    void success(String path);

    /**
     * 返回错误消息
     * @param errorMsg 错误信息
     */
    void onFail(String errorMsg);

    /**
     * 进度回调
     * @param progress 进度 (0-100)
     */
    void progress(int progress);
}
