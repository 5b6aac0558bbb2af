/*
 * Callback that receives a single video path result.
 */
package io.dcloud.uniplugin.video_path;

public interface VideoPathCallBack {
    /**
     * 视频路径结果回调
     */
    void onResult(String path);
}
