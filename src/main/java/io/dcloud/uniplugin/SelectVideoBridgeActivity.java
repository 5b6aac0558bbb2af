/*
 * Picks, compresses or rotates one video, chosen by the integer videoType in the intent's
 * parameter JSON, then finishes with a result JSON under keyOfRespond and
 * REQUEST_CODE_SELECT_VIDEO. After the permission check, type 0 opens the gallery through
 * selectVideo and compresses the chosen file. Type 1 compresses the file named by videoPath, and
 * type 2 rotates that file with transposeVideo. Each of these branches uses a
 * CompressVideoCallBack that shows progress in the loading dialog and closes the activity with a
 * success or failure result.
 */
package io.dcloud.uniplugin;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.permissionx.guolindev.callback.RequestCallback;

import io.dcloud.uniplugin.compress.CompressVideoCallBack;
import io.dcloud.uniplugin.picture_selector.GlideEngine;
import io.dcloud.uniplugin.video_path.VideoPathCallBack;

import java.util.List;

/**
 * 选择视频并压缩
 */
public class SelectVideoBridgeActivity extends AbstractBaseActivity {
    /**
     * Intent extra key for the input JSON. keyOfRespond is the key of the JSON handed back, and
     * the module's REQUEST_CODE_SELECT_VIDEO is the result code on every exit.
     */
    private static final String keyOfParameter = "selectVideoAndCompressParameter";
    private static final String keyOfRespond = "selectVideoAndCompressRespond";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the same permission set as recording, with no cancel button in the explanation
        // dialogs; a denial finishes with 权限被拒绝.
        permissionsXRequest(this.needPermissions, false, new RequestCallback() {
            @Override
            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                if (allGranted) {
                    final JSONObject jsonObject = getIntentData(keyOfParameter);
                    if (jsonObject == null) {
                        setFailFinishData(keyOfRespond, "Intent参数异常", UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                        return;
                    }
                    // getIntValue reads a missing videoType as 0, so without the key the gallery
                    // flow runs.
                    final int videoType = jsonObject.getIntValue("videoType");
                    if (videoType == 0) {
                        // Gallery flow: the picked path is compressed into a freshly generated
                        // output path once the picker returns.
                        VideoPathCallBack videoPathCallBack = new VideoPathCallBack() {
                            @Override
                            public void onResult(@NonNull String path) {
                                final String filePath = productAfterFFmpegCompressFilePath();
                                compressVideo(jsonObject, path, filePath, new CompressVideoCallBack() {
                                    @Override
                                    public void success(@NonNull String outputFilePath) {
                                        cancelLoading();
                                        setSuccessFinishData(keyOfRespond, outputFilePath, UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                                    }

                                    @Override
                                    public void progress(int progress) {
                                        showLoading("视频处理中..." + progress + "%");
                                        LogUtils.e("视频处理中：" + progress + "%");
                                    }

                                    @Override
                                    public void onFail(@NonNull String msg) {
                                        cancelLoading();
                                        setFailFinishData(keyOfRespond, msg, UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                                    }
                                });
                            }
                        };
                        selectVideo(jsonObject, videoPathCallBack);
                    } else if (videoType == 1) {
                        String path = jsonObject.getString("videoPath").replaceFirst("^(file://)", "");
                        final String filePath = productAfterFFmpegCompressFilePath();
                        compressVideo(jsonObject, path, filePath, new CompressVideoCallBack() {
                            @Override
                            public void success(@NonNull String outputFilePath) {
                                // Success hides the dialog and returns the compressed file's path
                                // with code 0.
                                cancelLoading();
                                setSuccessFinishData(keyOfRespond, outputFilePath, UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                            }

                            @Override
                            public void progress(int progress) {
                                showLoading("视频处理中..." + progress + "%");
                                LogUtils.e("视频处理中：" + progress + "%");
                            }

                            @Override
                            public void onFail(@NonNull String msg) {
                                // Failure hides the dialog and returns code 100 with the ffmpeg or
                                // validation message.
                                cancelLoading();
                                setFailFinishData(keyOfRespond, msg, UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                            }
                        });
                    } else if (videoType == 2) {
                        String path = jsonObject.getString("videoPath").replaceFirst("^(file://)", "");
                        final String filePath = productAfterFFmpegCompressFilePath();
                        // Rotation reuses the compression callback type, and the angle comes from
                        // the transpose key of the same JSON.
                        transposeVideo(jsonObject, path, filePath, new CompressVideoCallBack() {
                            @Override
                            public void success(@NonNull String outputFilePath) {
                                cancelLoading();
                                setSuccessFinishData(keyOfRespond, outputFilePath, UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                            }

                            @Override
                            public void progress(int progress) {
                                showLoading("视频处理中..." + progress + "%");
                                LogUtils.e("视频处理中：" + progress + "%");
                            }

                            @Override
                            public void onFail(@NonNull String msg) {
                                cancelLoading();
                                setFailFinishData(keyOfRespond, msg, UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                            }
                        });
                    }
                } else {
                    setFailFinishData(keyOfRespond, "权限被拒绝", UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                }
            }
        });

    }

    /**
     * Opens the gallery for a single video and passes the chosen path to callBack, or finishes
     * with a failure result.
     */
    private void selectVideo(JSONObject jsonObject, VideoPathCallBack callBack) {
        //选择视频
        try {
            // maxSelectNum and maxVideoSelectNum set to 1 limit the pick to one file.
            // maxDurationOfSelectVideoBySeconds caps the allowed length and reads as 0 if absent.
            // compressSavePath gets a timestamped path generated now, apart from the ffmpeg output
            // path that the callback generates later.
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofVideo())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .isCamera(false)
                    .isUseCustomCamera(false)
                    .isAndroidQTransform(true) //是否在安卓Q上转换为沙盒路径
                    .isWeChatStyle(true)// 使用微信风格的选择界面
                    .videoMaxSecond(jsonObject.getIntValue("maxDurationOfSelectVideoBySeconds"))// 限制可选视频的最大时长 单位秒
                    .maxSelectNum(1)//选择数量
                    .maxVideoSelectNum(1) //单独设置视频选择数量
                    .isMaxSelectEnabledMask(true)
                    // 自定义音视频压缩路径
                    .compressSavePath(productAfterFFmpegCompressFilePath())
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        public void onResult(List<LocalMedia> result) {
                            try {
                                // Only the first result is used; an empty list makes get(0) throw,
                                // and the catch finishes with that exception's message.
                                String cutVideoPath = result.get(0).getPath();
                                // From Android 10 the sandbox path from getAndroidQToPath replaces
                                // getPath, matching isAndroidQTransform(true).
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//判断是不是安卓10以上的版本
                                    cutVideoPath = result.get(0).getAndroidQToPath();//高版本获取新的路径
                                }
                                // An empty path shows a toast and finishes with a failure result.
                                if (TextUtils.isEmpty(cutVideoPath)) {
                                    ToastUtils.showLong("操作失败！");
                                    setFailFinishData(keyOfRespond, "操作失败！", UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                                    return;
                                }
                                LogUtils.e("视频压缩之前的路径：" + cutVideoPath);
                                // Passes the picked path to the compression callback built in
                                // onCreate.
                                callBack.onResult(cutVideoPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                setFailFinishData(keyOfRespond, e.getMessage(), UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                            }

                        }

                        public void onCancel() {
                            // Leaving the picker without a choice finishes with the failure
                            // message 操作取消.
                            setFailFinishData(keyOfRespond, "操作取消", UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
                        }
                    });
        } catch (Exception e) {
            // Exceptions while building or opening the picker finish with a failure carrying the
            // exception message.
            e.printStackTrace();
            setFailFinishData(keyOfRespond, e.getMessage(), UniShortVideoModule.REQUEST_CODE_SELECT_VIDEO);
        }
    }
}
