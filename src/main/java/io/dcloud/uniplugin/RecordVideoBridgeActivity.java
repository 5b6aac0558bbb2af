/*
 * Records one video with the PictureSelector camera, compresses it with compressVideo and finishes
 * with a result JSON for the caller. onCreate drives the order: the permission request first, then
 * the intent's parameter JSON, then recordVideo. The captured path flows into a VideoPathCallBack,
 * which starts compression into a fresh output path. Compression progress shows in the loading
 * dialog, and success, failure, cancellation and thrown errors each close the activity under
 * keyOfRespond with REQUEST_CODE_RECORD_VIDEO.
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
import com.luck.picture.lib.camera.CustomCameraView;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.permissionx.guolindev.callback.RequestCallback;

import io.dcloud.uniplugin.compress.CompressVideoCallBack;
import io.dcloud.uniplugin.video_path.VideoPathCallBack;

import java.util.List;

/**
 * 拍摄并且压缩
 */
public class RecordVideoBridgeActivity extends AbstractBaseActivity {
    /**
     * Intent extra key for the input JSON. keyOfRespond is the key of the JSON handed back, and
     * the module's REQUEST_CODE_RECORD_VIDEO is the result code on every exit.
     */
    private static final String keyOfParameter = "recordVideoAndCompressParameter";
    private static final String keyOfRespond = "recordVideoAndCompressRespond";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recording starts only when every permission is granted; otherwise the caller gets a
        // failure result.
        permissionsXRequest(this.needPermissions, false, new RequestCallback() {
            @Override
            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                if (allGranted) {
                    // The parameter JSON is read only after the grant, and the same object feeds
                    // both the recording limit and the compression settings.
                    final JSONObject jsonObject = getIntentData(keyOfParameter);
                    if (jsonObject == null) {
                        setFailFinishData(keyOfRespond, "Intent参数异常", UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                        return;
                    }

                    // Runs once recording yields a path. It builds a new timestamped output path
                    // and compresses into it, leaving the recorded file as the ffmpeg input.
                    VideoPathCallBack videoPathCallBack = new VideoPathCallBack() {
                        @Override
                        public void onResult(@NonNull String path) {
                            final String filePath = productAfterFFmpegCompressFilePath();
                            compressVideo(jsonObject, path, filePath, new CompressVideoCallBack() {
                                @Override
                                public void success(@NonNull String outputFilePath) {
                                    // The dialog is hidden before finishing, on success and on
                                    // failure alike.
                                    cancelLoading();
                                    setSuccessFinishData(keyOfRespond, outputFilePath, UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                                }

                                @Override
                                public void progress(int progress) {
                                    // Each progress tick replaces the dialog text, for example
                                    // 视频处理中...42%.
                                    showLoading("视频处理中..." + progress + "%" );
                                    LogUtils.e("视频处理中：" + progress + "%");
                                }

                                @Override
                                public void onFail(@NonNull String msg) {
                                    cancelLoading();
                                    setFailFinishData(keyOfRespond, msg, UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                                }
                            });
                        }
                    };

                    recordVideo(jsonObject, videoPathCallBack);
                } else {
                    setFailFinishData(keyOfRespond, "权限被拒绝", UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                }
            }
        });
    }

    //开启录制视频
    public void recordVideo(JSONObject jsonObject, VideoPathCallBack callBack) {
        try {
            // Opens the camera for video only. maxDurationOfRecordVideoBySeconds caps the clip
            // length and reads as 0 if absent. isAndroidQTransform goes together with the
            // getAndroidQToPath read below.
            PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofVideo())
                //用于限制拍摄录制视频最大多长 单位秒
                    .recordVideoSecond(jsonObject.getIntValue("maxDurationOfRecordVideoBySeconds"))
                    .isCamera(true)
                    .isUseCustomCamera(false)
                    .isAndroidQTransform(true)
                    .setButtonFeatures(CustomCameraView.BUTTON_STATE_ONLY_RECORDER)//仅录制视频
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        public void onResult(List<LocalMedia> result) {
                            try {
                                if (result.isEmpty()) {
                                    // An empty result is turned into an exception, so the catch
                                    // below finishes with a failure carrying this message.
                                    throw new IndexOutOfBoundsException("onResult 数组越界");
                                }

                                String cutVideoPath = result.get(0).getPath();
                                // From Android 10 (API 29) the path comes from getAndroidQToPath
                                // instead of getPath.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//判断是不是安卓10以上的版本
                                    cutVideoPath = result.get(0).getAndroidQToPath();//高版本获取新的路径
                                }

                                // An empty path shows a toast and finishes with a failure result.
                                if (TextUtils.isEmpty(cutVideoPath)) {
                                    ToastUtils.showLong("操作失败！");
                                    setFailFinishData(keyOfRespond, "操作失败！", UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                                    return;
                                }
                                LogUtils.e("视频压缩之前的路径：" + cutVideoPath);
                                // Hands the recorded path to the compression callback built in
                                // onCreate.
                                callBack.onResult(cutVideoPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                setFailFinishData(keyOfRespond, e.getMessage(), UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                            }
                        }

                        public void onCancel() {
                            // Leaving the camera without a clip finishes with the failure message
                            // 操作取消.
                            setFailFinishData(keyOfRespond, "操作取消", UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
                        }
                    });
        } catch (Exception e) {
            // Exceptions while opening the camera also finish with a failure, using the
            // exception's message.
            e.printStackTrace();
            setFailFinishData(keyOfRespond, e.getMessage(), UniShortVideoModule.REQUEST_CODE_RECORD_VIDEO);
        }
    }
}
