/*
 * Base for the plugin's bridge activities. It requests runtime permissions through PermissionX and
 * reads a JSON parameter object from the launching Intent. It runs ffmpeg through RxFFmpeg to
 * compress or rotate a video into an output path, and closes with a JSON result of code, message
 * and path. Subclasses chain the steps in this order: permission grant, intent data, a source
 * path, an output path from productAfterFFmpegCompressFilePath, then compressVideo or
 * transposeVideo, whose callbacks report progress and end in setSuccessFinishData or
 * setFailFinishData. A loading dialog, built lazily and held in loadingDialog, shows progress text
 * between these steps.
 */
package io.dcloud.uniplugin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import io.dcloud.uniplugin.compress.CompressVideoCallBack;
import io.dcloud.uniplugin.permissions.PermissionsGroupGenerate;
import io.dcloud.uniplugin.permissions.PermissionsGroups;
import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public abstract class AbstractBaseActivity extends AppCompatActivity {
    /**
     * The three permission groups named below, merged into one list; subclasses pass it to
     * permissionsXRequest, so selecting and recording ask for the same set.
     */
    protected final List<String> needPermissions = PermissionsGroupGenerate.margePermissionsToList(PermissionsGroups.PERMISSIONS_CAMERA, PermissionsGroups.PERMISSIONS_MICROPHONE, PermissionsGroups.PERMISSIONS_STORAGE);
    /**
     * Stays null until the first showLoading call builds it, and is reused afterwards;
     * cancelLoading checks for the null case.
     */
    private Dialog loadingDialog;

    /**
     * 权限请求
     */
    public void permissionsXRequest(List<String> permissionList, boolean hasNegativeButton, RequestCallback callback) {
        // explainReasonBeforeRequest makes the reason dialog appear before the system prompt as
        // well as after a denial. hasNegativeButton only decides whether the reason and settings
        // dialogs offer a cancel button; without one the user can only go on to grant. The
        // outcome, including allGranted, reaches callback when the flow ends.
        PermissionX.init(this)
                .permissions(permissionList)
                .explainReasonBeforeRequest()
                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest) {
                        if (hasNegativeButton) {
                            scope.showRequestReasonDialog(deniedList, "该操作需要以下权限", "授权", "取消");
                        } else {
                            scope.showRequestReasonDialog(deniedList, "该操作需要以下权限", "授权");
                        }
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        if (hasNegativeButton) {
                            scope.showForwardToSettingsDialog(deniedList, "请在设置页面授予以下权限", "去授权", "取消");
                        } else {
                            scope.showForwardToSettingsDialog(deniedList, "请在设置页面授予以下权限", "去授权");
                        }
                    }
                })
                .request(callback);
    }

    /**
     * 获取Intent数据
     */
    @Nullable
    protected JSONObject getIntentData(@NonNull String key) {
        Intent intent = getIntent();
        // The extra is read as a Serializable and converted by fastjson, and the cast assumes it
        // converts to a JSON object. A missing key yields null, which callers turn into a failure
        // result.
        return intent.hasExtra(key) ? (JSONObject) JSON.toJSON(intent.getSerializableExtra(key)) : null;
    }

    /**
     * 关闭本页面并传数据供上一页面使用
     *
     * @param key:      回调标识key
     * @param jsonValue：回调数据
     * @param resultCode:回调resultCode
     */
    protected void setFinishResult(String key, JSONObject jsonValue, int resultCode) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(key, jsonValue);
        // setResult runs before finish so that the result goes back with the closing activity.
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * 操作失败，关闭页面并回传结果
     */
    protected void setFailFinishData(String key, String errorMsg, int resultCode) {
        JSONObject jsonObject = new JSONObject();
        // Failure payload: code 100, the error text and an empty path, for example code 100,
        // message 权限被拒绝, path empty.
        jsonObject.put("code", 100);
        jsonObject.put("message", errorMsg);
        jsonObject.put("path", "");
        setFinishResult(key, jsonObject, resultCode);
    }

    /**
     * 操作成功，关闭页面并回传结果
     */
    protected void setSuccessFinishData(String key, String videoPath, int resultCode) {
        JSONObject jsonObject = new JSONObject();
        // Success payload: code 0 plus the output file path; the caller tells the two payloads
        // apart by code.
        jsonObject.put("code", 0);
        jsonObject.put("message", "操作成功");
        jsonObject.put("path", videoPath);
        setFinishResult(key, jsonObject, resultCode);
    }

    protected String getMediaParentPath() {
        // getExternalFilesDir returns null when shared storage is unavailable; the method then
        // toasts and returns an empty string.
        File filesDir = this.getExternalFilesDir(null);
        if (filesDir == null) {
            ToastUtils.showShort("图片路径设置失败！");
            return "";
        }
        // A files dir D gives D/RVAC/ with a trailing separator, so callers append a bare file
        // name. A failed mkdirs also returns the empty string.
        String path = filesDir.getAbsolutePath() + File.separator + "RVAC" + File.separator;
        File cacheFileDir = new File(path);
        if (!cacheFileDir.exists()) {
            if (cacheFileDir.mkdirs()) {
                LogUtils.e("路径创建成功");
                return path;
            } else return "";
        } else {
            return path;
        }
    }

    /**
     * 产出ffmpeg压缩后的文件路径
     */
    protected String productAfterFFmpegCompressFilePath() {
        // Builds D/RVAC/RVAC_<current millis>.mp4. Each call reads the clock again, so callers
        // take a new name per call.
        return getMediaParentPath() + "RVAC_" + System.currentTimeMillis() + ".mp4";

    }

    /**
     * FFmpeg压缩视频
     */
    protected void compressVideo(@NonNull JSONObject paramObj, @NonNull String mediaPath, @NonNull String filePath, @NonNull CompressVideoCallBack compressVideoCallBack) {
        if (!fileIsExists(mediaPath)) {
            compressVideoCallBack.onFail("文件路径异常，请重新选择");
            return;
        }

        // -y lets ffmpeg overwrite the output file and -i names the input; every option appended
        // after the input applies to the output.
        RxFFmpegCommandList listCommand = new RxFFmpegCommandList();
        listCommand.append("-y");
        listCommand.append("-i");
        listCommand.append(mediaPath);

        // bitRate is taken as kilobits per second: 1500 becomes the argument 1500k. fastjson's
        // getIntValue reads a missing key as 0.
        int bitRate = paramObj.getIntValue("bitRate");
        listCommand.append("-b");
        listCommand.append(bitRate + "k");//此参数设置视频码率，压缩的最主要参数

        // Without a frame rate the source's is kept.
        Integer frameRate = paramObj.getInteger("frameRate");//此参数设置视频帧率
        if (frameRate != null) {
            listCommand.append("-r");
            listCommand.append(frameRate + "");
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Source width and height come from the file's metadata as strings and are parsed as ints
        // below. ffmpeg turns a video stored on its side (rotation 90 or 270) upright, so its width
        // and height swap. A file without a readable video track fails through onFail.
        int originalWidth;
        int originalHeight;
        try {
            mmr.setDataSource(mediaPath.replaceFirst("^(file://)", ""));
            String originalVideoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String originalVideoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            boolean sideways = "90".equals(rotation) || "270".equals(rotation);
            mmr.release();
            //源视频宽高均小于目标宽高时不缩放，否则按比例缩放到目标宽高之内
            originalWidth = Integer.parseInt(sideways ? originalVideoHeight : originalVideoWidth);
            originalHeight = Integer.parseInt(sideways ? originalVideoWidth : originalVideoHeight);
        } catch (Exception e) {
            e.printStackTrace();
            compressVideoCallBack.onFail("视频文件读取失败，请重新选择");
            return;
        }
        // Target box from videoWidth and videoHeight; missing keys read as 0, which skips scaling.
        float outputWidth = paramObj.getFloatValue("videoWidth");
        float outputHeight = paramObj.getFloatValue("videoHeight");
        // Scaling runs only when both targets are positive and the source does not fall below both
        // of them. One ratio is then at most 1, so taking the smaller ratio never enlarges the
        // video. Example: source 1280x720 with target 640x640 gives wp 0.5, hp about 0.89, percent
        // 0.5, and -s 640x360. A 320x240 source against 640x640 is smaller on both sides, so no -s
        // is added.
        if (!(outputWidth > originalWidth && outputHeight > originalHeight) && outputWidth > 0 && outputHeight > 0) {
            //输出到指定宽高
            float wp = outputWidth / originalWidth;
            float hp = outputHeight / originalHeight;
            float percent = Math.min(wp, hp);
            int scaledWidth = (int) (percent * originalWidth);
            int scaledHeight = (int) (percent * originalHeight);
            String wXh = scaledWidth + "x" + scaledHeight;
            LogUtils.e("wXh：" + wXh);
            // Truncation to int can yield 0 for a tiny ratio; no -s is passed then and the source
            // size is kept.
            if (scaledWidth > 0 && scaledHeight > 0) {
                listCommand.append("-s");
                listCommand.append(wXh);//此参数设置帧大小
            }
        }

        // Both compress and rotate always re-encode with libx264, and the superfast preset favours
        // encoding speed over file size.
        listCommand.append("-vcodec");
        listCommand.append("libx264");

        //编码速度预设
        listCommand.append("-preset");
        listCommand.append("superfast");

        listCommand.append(filePath);
        // Example: bitRate 1500, target 640x640 on a 1280x720 source and no frameRate give -y -i
        // <in> -b 1500k -s 640x360 -vcodec libx264 -preset superfast <out>.
        String[] command = listCommand.build();
        // The command runs asynchronously and each outcome maps to one callback. onFinish reports
        // filePath, cancel and error both go to onFail, and progress below 0 is reported as 0.
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(command)//runCommandAsyncObservable 没有进度 runCommandRxJava 有进度
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        compressVideoCallBack.success(filePath);
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        compressVideoCallBack.progress(Math.max(progress, 0));
                    }

                    @Override
                    public void onCancel() {
                        compressVideoCallBack.onFail("操作被取消");
                    }

                    @Override
                    public void onError(String message) {
                        compressVideoCallBack.onFail(message);
                    }
                });
    }

    protected void transposeVideo(@NonNull JSONObject paramObj, @NonNull String mediaPath, @NonNull String filePath, @NonNull CompressVideoCallBack compressVideoCallBack) {
        if (!fileIsExists(mediaPath)) {
            compressVideoCallBack.onFail("文件路径异常，请重新选择");
            return;
        }

        // transpose is in degrees. 90 adds transpose=1 (a quarter turn clockwise), -90 adds
        // transpose=2 (counter-clockwise), and 180 applies transpose=1 twice. Any other value,
        // including a missing key read as 0, adds no filter, so the file is only re-encoded.
        int transpose = paramObj.getIntValue("transpose");
        RxFFmpegCommandList listCommand = new RxFFmpegCommandList();
        listCommand.append("-y");
        listCommand.append("-i");
        listCommand.append(mediaPath);//原生视频路径

        if (transpose == 90) {
            listCommand.append("-vf");
            listCommand.append("transpose=1");//90旋转
        } else if (transpose == 180) {
            listCommand.append("-vf");
            listCommand.append("transpose=1,transpose=1");//180旋转
        } else if (transpose == -90) {
            listCommand.append("-vf");
            listCommand.append("transpose=2");//-90旋转
        }

        listCommand.append("-vcodec");
        listCommand.append("libx264");

        //编码速度预设
        listCommand.append("-preset");
        listCommand.append("superfast");

        listCommand.append(filePath);
        String[] command = listCommand.build();
        // Exceptions thrown while starting the command are caught here and go to onFail; failures
        // during the run arrive through onError.
        try {
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(command)//runCommandAsyncObservable 没有进度 runCommandRxJava 有进度
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            compressVideoCallBack.success(filePath);
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            compressVideoCallBack.progress(Math.max(progress, 0));
                        }

                        @Override
                        public void onCancel() {
                            compressVideoCallBack.onFail("操作被取消");
                        }

                        @Override
                        public void onError(String message) {
                            compressVideoCallBack.onFail(message);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            compressVideoCallBack.onFail(e.getMessage());
        }
    }

    /**
     * 加载Loading
     */
    private void initLoadingDialog() {
        // The window wraps its content, is centred and uses the global_loading layout, whose
        // tv_hint view is the text that showLoading updates.
        loadingDialog = new Dialog(this, R.style.dialog_public_style);

        final Window window = loadingDialog.getWindow();
        if (window == null) return;

        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setContentView(R.layout.global_loading);

        // Touches outside and the default back handling do not dismiss it; the key listener
        // handles back instead.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back hides the dialog and closes the activity without calling setResult, so the
                // caller gets no result JSON on this path.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelLoading();
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    public void showLoading(@NonNull String text) {
        // Called on every progress update. The dialog is built once, the hint text is replaced
        // each time, and show runs only if the dialog is not yet visible.
        if (loadingDialog == null) initLoadingDialog();

        Window window = loadingDialog.getWindow();
        if (window == null) return;

        TextView hintTv = window.findViewById(R.id.tv_hint);
        hintTv.setText(text);
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    public void cancelLoading() {
        // Does nothing when the dialog was never built or is already hidden, so callbacks can call
        // it unconditionally before finishing.
        if (loadingDialog == null) return;
        if (loadingDialog.isShowing()) loadingDialog.cancel();
    }

    /**
     * 文件路径是否存在并合法
     */
    protected boolean fileIsExists(@NonNull String filePath) {
        try {
            filePath = filePath.replaceFirst("^(file://)", "");
            File f = new File(filePath);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
