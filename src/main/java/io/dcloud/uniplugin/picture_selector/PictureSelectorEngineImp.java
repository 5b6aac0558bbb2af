/*
 * When PictureSelector rebuilds a page after the system reclaimed it, this engine supplies the
 * shared GlideEngine and a result listener. The listener only logs the number of chosen items, or
 * the cancellation, through LogUtils and passes nothing further, so a selection finished on a
 * rebuilt page goes no further than the log.
 */
package io.dcloud.uniplugin.picture_selector;

import com.blankj.utilcode.util.LogUtils;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.PictureSelectorEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

/**
 * 图片选择器引擎：页面被系统回收重建后，由此取得图片加载引擎与结果回调
 */
public class PictureSelectorEngineImp implements PictureSelectorEngine {

    @Override
    public ImageEngine createEngine() {
        return GlideEngine.createGlideEngine();
    }

    @Override
    public OnResultCallbackListener<LocalMedia> getResultCallbackListener() {
        return new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                LogUtils.e("页面重建后的选择结果：" + result.size());
            }

            @Override
            public void onCancel() {
                LogUtils.e("页面重建后取消选择");
            }
        };
    }
}
