package io.dcloud.uniplugin.picture_selector;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;

public class ImageCacheUtils {

    /**
     * 根据url路径获取到缓存文件（glide v4.0上的版本）
     *
     * @param context 上下文
     * @param url     图片网络地址
     * @return File 文件
     */
    public static File getCacheFileTo4x(Context context, String url) {
        try {
            // get() waits for the download to finish; any failure is printed and gives null.
            return Glide.with(context).downloadOnly().load(url).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取到缓存文件（glide v3.0上的版本）
     *
     * @param context 上下文
     * @param url     图片网络地址
     * @return File 文件
     */
    public static File getCacheFileTo3x(Context context, String url) {
        try {
            // Downloads at original size; any exception gives null.
            return Glide.with(context)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
