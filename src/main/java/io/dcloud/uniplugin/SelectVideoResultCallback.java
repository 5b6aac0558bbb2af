package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Only JSONObject results are logged. The JSON string delivered from onActivityResult is a String,
 * so it produces no log line.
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
