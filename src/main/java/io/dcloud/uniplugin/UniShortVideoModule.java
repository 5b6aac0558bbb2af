/*
 * Exposes video recording, picking, compression and rotation to uni-app scripts by launching
 * bridge activities for a result and passing their reply to the script's callback. Each async
 * entry point checks the SDK instance and that its context is an Activity. It then stores the
 * callback in one of two fields, packs its arguments into a JSONObject extra, and starts either
 * the record bridge or the select bridge with a request code. onActivityResult matches that code,
 * converts the serializable reply to a JSONObject and invokes the stored callback. The protected
 * helpers build the FFmpeg compression command, output paths and the code 0 and code 100 reply
 * objects. Registering with PictureAppMaster at construction lets the picture selector library get
 * its context and engine from this module.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.app.IApp;
import com.luck.picture.lib.app.PictureAppMaster;
import com.luck.picture.lib.engine.PictureSelectorEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.compress.CompressVideoCallBack;
import io.dcloud.uniplugin.picture_selector.PictureSelectorEngineImp;
import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

/**
* 描述：uniApp 短视频业务类
*/

public class UniShortVideoModule extends UniModule implements IApp {

    // 相关的请求码
    private static final int REQUEST_CODE = 2021;
    /**
     * Request codes are 2022 for recording and 2023 for selecting. onActivityResult also requires
     * the bridge's result code to equal the same value, so a bridge that finishes with the
     * standard RESULT_OK is not treated as a reply.
     */
    public static final int REQUEST_CODE_RECORD_VIDEO = REQUEST_CODE + 1; // 录制视频
    public static final int REQUEST_CODE_SELECT_VIDEO = REQUEST_CODE + 2; // 选择视频

    /**
     * 日志标识码
     */
    private static final String TAG = "UniShortVideoModule";

    /**
     * 录制回调
     */
    private UniJSCallback uniJSCallbackOfRecordVideo;

    /**
     * 选择回调
     */
    private UniJSCallback uniJSCallbackOfSelectVideo;

    /**
     * Hands this module to PictureAppMaster, after which the picture selector library can call
     * getAppContext and getPictureSelectorEngine on it.
     */
    public UniShortVideoModule(){
        PictureAppMaster.getInstance().setApp(this);
    }

    /**
     * 获取当前 uniApp 上下文对象
     *
     * @return
     */
    @Override
    public Context getAppContext() {
        // Derives the application context from the uni-app instance's context, so mUniSDKInstance
        // must already be set when the picture selector asks for it.
        return mUniSDKInstance.getContext().getApplicationContext();
    }

    /**
     * 获取照片选择引擎
     *
     * @return
     */
    @Override
    public PictureSelectorEngine getPictureSelectorEngine() {
        // A new engine object is created on every call.
        return new PictureSelectorEngineImp();
    }

    /**
     * 描述：异步调用，通过回调返回结果
     */
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        // Without a callback the call only logs the options; with one it replies with a JSONObject
        // whose code is "success".
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    /**
     * 描述：同步调用，直接返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        // Runs off the UI thread and returns the same code "success" shape directly instead of
        // through a callback.
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    /**
     * 描述：以默认参数开始录制并压缩视频，结果仅打印日志
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        // default 15s 4500k 25
        recordVideoAndCompressAsync(15, 4500, 25, 1080, 1920, new UniJSCallback() {
            // This anonymous callback only logs, so a script calling gotoNativePage gets no result
            // back.
            @Override
            public void invoke(Object result) {
                if (result instanceof JSONObject) {
                    LogUtils.e("录制调用结果返回：" + ((JSONObject) result).toJSONString());
                }
            }

            @Override
            public void invokeAndKeepAlive(Object result) {}
        });
    }


    /**
     * 开始录制短视频并压缩，并返回压缩后文件路径，app端调用方法
     *
     * @param maxDurationOfRecordVideoBySeconds 录制的最大时长
     * @param bitRate                           比特率
     * @param frameRate                         帧率
     * @param videoWidth                        视频的宽度
     * @param videoHeight                       视频的高度
     * @param uniJSCallbackOfRecordVideo        uni-app回调对象
     */
    @UniJSMethod(uiThread = true)
    public void recordVideoAndCompressAsync(int maxDurationOfRecordVideoBySeconds,
                                            int bitRate,
                                            int frameRate,
                                            int videoWidth,
                                            int videoHeight,
                                            UniJSCallback uniJSCallbackOfRecordVideo) {
        // When there is no SDK instance, or its context is not an Activity, the method returns
        // without invoking the callback, so the script's callback never fires.
        try {
            if (mUniSDKInstance == null) {
                return;
            }
            Context context = mUniSDKInstance.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            // Stored before launching so that onActivityResult can find it. A second recording
            // started before the first returns overwrites it, and the first caller never hears
            // back.
            this.uniJSCallbackOfRecordVideo = uniJSCallbackOfRecordVideo;
            Intent intent = new Intent(context, RecordVideoBridgeActivity.class);
            // All five arguments go under fixed keys in a single extra; gotoNativePage, for
            // example, sends maxDurationOfRecordVideoBySeconds 15, bitRate 4500, frameRate 25,
            // videoWidth 1080 and videoHeight 1920.
            JSONObject recordVideoAndCompressParameter = new JSONObject();
            // 设置录制参数
            recordVideoAndCompressParameter.put("maxDurationOfRecordVideoBySeconds", maxDurationOfRecordVideoBySeconds);
            recordVideoAndCompressParameter.put("bitRate", bitRate);
            recordVideoAndCompressParameter.put("frameRate", frameRate);
            recordVideoAndCompressParameter.put("videoWidth", videoWidth);
            recordVideoAndCompressParameter.put("videoHeight", videoHeight);
            intent.putExtra("recordVideoAndCompressParameter", recordVideoAndCompressParameter);
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_RECORD_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures after the checks, such as startActivityForResult finding no matching
            // activity, reply with code 100 and the exception message.
            uniJSCallbackOfRecordVideo.invoke(getFailFinishData(e.getMessage()));
        }
    }

    /**
     * 选择已有本地视频并压缩，并返回压缩后文件路径，app端调用方法
     *
     * @param maxDurationOfSelectVideoBySeconds
     * @param bitRate
     * @param frameRate
     * @param videoWidth
     * @param videoHeight
     * @param uniJSCallbackOfSelectVideo
     */
    @UniJSMethod(uiThread = true)
    public void selectVideoAndCompressAsync(int maxDurationOfSelectVideoBySeconds,
                                            int bitRate,
                                            int frameRate,
                                            int videoWidth,
                                            int videoHeight,
                                            UniJSCallback uniJSCallbackOfSelectVideo) {
        try {
            if (mUniSDKInstance == null) {
                return;
            }
            Context context = mUniSDKInstance.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            // Shares this field and request code 2023 with videoPathCompressAsync and
            // videoPathTransposeAsync, so only the latest of these pending calls receives the
            // reply.
            this.uniJSCallbackOfSelectVideo = uniJSCallbackOfSelectVideo;
            Intent intent = new Intent(context, SelectVideoBridgeActivity.class);
            // In mode 0 no videoPath is sent, because the video is chosen inside the select
            // bridge.
            JSONObject selectVideoAndCompressParameter = new JSONObject();
            // 设置压缩参数
            selectVideoAndCompressParameter.put("videoType", 0); // 选择压缩，选择视频
            selectVideoAndCompressParameter.put("maxDurationOfSelectVideoBySeconds", maxDurationOfSelectVideoBySeconds);
            selectVideoAndCompressParameter.put("bitRate", bitRate);
            selectVideoAndCompressParameter.put("frameRate", frameRate);
            selectVideoAndCompressParameter.put("videoWidth", videoWidth);
            selectVideoAndCompressParameter.put("videoHeight", videoHeight);
            intent.putExtra("selectVideoAndCompressParameter", selectVideoAndCompressParameter);
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is reported through the caller's callback as a code 100 reply.
            uniJSCallbackOfSelectVideo.invoke(getFailFinishData(e.getMessage()));
        }
    }

    /**
     * 压缩已有视频文件，并返回压缩后文件路径，app端调用方法
     *
     * @param videoPath
     * @param maxDurationOfSelectVideoBySeconds
     * @param bitRate
     * @param frameRate
     * @param videoWidth
     * @param videoHeight
     * @param uniJSCallbackOfSelectVideo
     */
    @UniJSMethod(uiThread = true)
    public void videoPathCompressAsync(String videoPath,
                                       int maxDurationOfSelectVideoBySeconds,
                                       int bitRate,
                                       int frameRate,
                                       int videoWidth,
                                       int videoHeight,
                                       UniJSCallback uniJSCallbackOfSelectVideo) {
        // The existence check runs before the instance checks. A missing file is therefore
        // reported at once with code 100, even when no page is available.
        if (!fileIsExists(videoPath)) {
            uniJSCallbackOfSelectVideo.invoke(getFailFinishData("文件不存在，请重新选择文件"));
            return;
        }
        try {
            if (mUniSDKInstance == null) {
                return;
            }
            Context context = mUniSDKInstance.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            this.uniJSCallbackOfSelectVideo = uniJSCallbackOfSelectVideo;
            Intent intent = new Intent(context, SelectVideoBridgeActivity.class);
            JSONObject selectVideoAndCompressParameter = new JSONObject();
            // 设置压缩参数
            selectVideoAndCompressParameter.put("videoType", 1); // 视频压缩
            selectVideoAndCompressParameter.put("videoPath", videoPath);
            selectVideoAndCompressParameter.put("maxDurationOfSelectVideoBySeconds", maxDurationOfSelectVideoBySeconds);
            selectVideoAndCompressParameter.put("bitRate", bitRate);
            selectVideoAndCompressParameter.put("frameRate", frameRate);
            selectVideoAndCompressParameter.put("videoWidth", videoWidth);
            selectVideoAndCompressParameter.put("videoHeight", videoHeight);
            intent.putExtra("selectVideoAndCompressParameter", selectVideoAndCompressParameter);
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
            // Reports launch failures with code 100, as the other entry points do.
            uniJSCallbackOfSelectVideo.invoke(getFailFinishData(e.getMessage()));
        }
    }

    /**
     * 视频文件转向，并返回文件路径，app端调用方法
     *
     * @param videoPath
     * @param transpose
     * @param uniJSCallbackOfSelectVideo
     */
    @UniJSMethod(uiThread = true)
    public void videoPathTransposeAsync(String videoPath,
                                        int transpose,
                                        UniJSCallback uniJSCallbackOfSelectVideo) {
        // The same early existence check applies here, with the same code 100 message.
        if (!fileIsExists(videoPath)) {
            uniJSCallbackOfSelectVideo.invoke(getFailFinishData("文件不存在，请重新选择文件"));
            return;
        }
        try {
            if (mUniSDKInstance == null) {
                return;
            }
            Context context = mUniSDKInstance.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            // Reuses the select callback field, so a rotation and a compression that are pending
            // at the same time cannot both be answered.
            this.uniJSCallbackOfSelectVideo = uniJSCallbackOfSelectVideo;
            Intent intent = new Intent(context, SelectVideoBridgeActivity.class);
            JSONObject selectVideoAndCompressParameter = new JSONObject();
            // 设置转向参数
            selectVideoAndCompressParameter.put("videoType", 2); // 视频转向
            selectVideoAndCompressParameter.put("videoPath", videoPath);
            // transpose is forwarded unchanged with no range check, and mode 2 carries no
            // compression settings.
            selectVideoAndCompressParameter.put("transpose", transpose);
            intent.putExtra("selectVideoAndCompressParameter", selectVideoAndCompressParameter);
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
            uniJSCallbackOfSelectVideo.invoke(getFailFinishData(e.getMessage()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply is accepted only when both codes equal the same constant and the expected extra
        // is present. Anything else, including a cancelled bridge with code 0, falls through to
        // the superclass.
        if (requestCode == REQUEST_CODE_RECORD_VIDEO && resultCode == REQUEST_CODE_RECORD_VIDEO
                && data.hasExtra("recordVideoAndCompressRespond")) {
            Object respond = data.getSerializableExtra("recordVideoAndCompressRespond");
            // The serializable respond is converted to a JSONObject, which the callback receives
            // as the failure paths pass theirs.
            JSONObject jsonObject = (JSONObject) JSON.toJSON(respond);
            // The field is not cleared after use, so it stays set until the next call of the same
            // kind replaces it.
            if (uniJSCallbackOfRecordVideo != null) {
                uniJSCallbackOfRecordVideo.invoke(jsonObject);
            }
        } else if (requestCode == REQUEST_CODE_SELECT_VIDEO && resultCode == REQUEST_CODE_SELECT_VIDEO
                && data.hasExtra("selectVideoAndCompressRespond")) {
            Object respond = data.getSerializableExtra("selectVideoAndCompressRespond");
            // Uses the same conversion as the record branch, but reads the select reply key.
            JSONObject jsonObject = (JSONObject) JSON.toJSON(respond);
            if (uniJSCallbackOfSelectVideo != null) {
                uniJSCallbackOfSelectVideo.invoke(jsonObject);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 通过原生FFmpeg库，将参数传过去，压缩视频
     * @param recordVideoAndCompressParameter 录制视频和压缩视频的参数
     * @param inputFilePath                   要压缩的视频文件路径
     * @param outputFilePath                  压缩后的视频的文件路径
     * @param compressVideoCallBack           压缩视频的最终回调
     */
    protected void compressVideo(JSONObject recordVideoAndCompressParameter, String inputFilePath, String outputFilePath, CompressVideoCallBack compressVideoCallBack) {
        LogUtils.e("inputFilePath：" + inputFilePath);
        LogUtils.e("outputFilePath：" + outputFilePath);
        // With gotoNativePage's defaults, the arguments built below are -y -i <input> -b 4500k -r
        // 25 -s 1080x1920 -vcodec libx264 -preset superfast <output>. The -y flag lets FFmpeg
        // overwrite an existing output file.
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-y");
        cmdList.append("-i");
        cmdList.append(inputFilePath);

        cmdList.append("-b"); // 比特率
        // fastjson's getIntValue yields 0 for a missing key, which would produce 0k here and 0x0
        // for the size below.
        cmdList.append(recordVideoAndCompressParameter.getIntValue("bitRate") + "k");

        cmdList.append("-r"); // 帧率
        // Unlike the other keys, frameRate is read with getInteger, so the parameter object must
        // contain it or toString fails before any command is built.
        cmdList.append(recordVideoAndCompressParameter.getInteger("frameRate").toString());

        cmdList.append("-s"); // 输出分辨率
        cmdList.append(recordVideoAndCompressParameter.getIntValue("videoWidth") + "x" + recordVideoAndCompressParameter.getIntValue("videoHeight"));

        cmdList.append("-vcodec");
        cmdList.append("libx264");
        cmdList.append("-preset");
        cmdList.append("superfast");
        cmdList.append(outputFilePath);

        String[] commands = cmdList.build();
        // The subscriber maps FFmpeg events onto the callback. Finish reports the output path,
        // cancel and error report failure, and every outcome arrives through compressVideoCallBack
        // rather than as a return value.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                compressVideoCallBack.success(outputFilePath);
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                // Negative progress values are raised to 0 before being forwarded.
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

    /**
     * 获取录制和压缩后视频存放的目录地址
     * Android，data/{包名}/files/RVAC
     *
     * @return
     */
    protected String getMediaParentPath() {
        // getExternalFilesDir(null) returns null when external storage is unavailable; in that
        // case a toast is shown and an empty string is returned.
        File parent = mUniSDKInstance.getContext().getExternalFilesDir(null);
        if (parent == null) {
            ToastUtils.showShort("图片路径设置失败！");
            return "";
        }
        // Produces <external files dir>/RVAC/, and the trailing separator lets callers append a
        // file name directly.
        String mediaParentPath = parent.getAbsolutePath() + File.separator + "RVAC" + File.separator;
        File parentFile = new File(mediaParentPath);
        // Both the null-directory path and a failed mkdirs return an empty string, so callers must
        // treat "" as meaning there is no directory.
        if (!parentFile.exists()) {
            if (parentFile.mkdirs()) {
                LogUtils.e("路径创建成功");
                return mediaParentPath;
            } else {
                return "";
            }
        }
        return mediaParentPath;
    }

    /**
     * 产生压缩后的最终视频存放路径
     *
     * @return
     */
    protected String productAfterFFmpegCompressFilePath() {
        // Names the file after the current time in milliseconds, as in
        // <dir>/RVAC/RVAC_<millis>.mp4. If the directory lookup returned "", the result is the
        // bare relative name RVAC_<millis>.mp4, and two calls in the same millisecond produce the
        // same name.
        return getMediaParentPath() + "RVAC_" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * 获取失败的响应数据
     *
     * @param errorMessage
     * @return
     */
    protected JSONObject getFailFinishData(String errorMessage) {
        // Code 100 marks failure and comes with an empty path. Because it mirrors the success
        // shape, scripts can branch on code alone.
        JSONObject data = new JSONObject();
        data.put("code", 100);
        data.put("message", errorMessage);
        data.put("path", "");
        return data;
    }

    /**
     * 获取成功的响应数据
     *
     * @param resultFilePath
     * @return
     */
    protected JSONObject getSuccessFinishData(String resultFilePath) {
        JSONObject data = new JSONObject();
        // Code 0, together with the output file path, is the success reply.
        data.put("code", 0);
        data.put("message", "操作成功");
        data.put("path", resultFilePath);
        return data;
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 已存在的视频文件的路径，比如“file:///....mp4”
     * @return
     */
    protected boolean fileIsExists(String filePath) {
        try {
            String filePathReal = filePath.replaceFirst("^(file://)", "");
            File f = new File(filePathReal);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            // A null path throws here and is reported as false, like any other failure.
            return false;
        }
        return true;
    }

}
