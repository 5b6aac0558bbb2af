/*
 * A uni-app callback that logs a JSONObject result's JSON text at error level and ignores any
 * other result; invokeAndKeepAlive does nothing, and the stored module is not read here.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Logs the JSONObject result that onActivityResult delivers.
 */
class SelectVideoResultCallback implements UniJSCallback {
    final UniShortVideoModule module;

    SelectVideoResultCallback(UniShortVideoModule module) {
        this.module = module;
    }

    @Override
    public void invoke(Object result) {
        if (result instanceof JSONObject) {
            LogUtils.e("选择调用结果返回：" + ((JSONObject) result).toJSONString());
        }
    }

    @Override
    public void invokeAndKeepAlive(Object result) {}
}
