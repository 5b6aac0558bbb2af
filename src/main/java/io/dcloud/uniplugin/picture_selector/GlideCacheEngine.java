/*
 * A lazily created single cache engine for the picture selector. It maps a network URL to a local
 * file by downloading it through a Glide download-only request, blocking until the download is
 * done.
 */
package io.dcloud.uniplugin.picture_selector;

import android.content.Context;

import com.luck.picture.lib.engine.CacheResourcesEngine;

import java.io.File;

public class GlideCacheEngine implements CacheResourcesEngine {

    private static GlideCacheEngine instance;

    /**
     * 进行缓存
     * @param context 上下文
     * @param url 要缓存的网络资源网址
     * @return 返回缓存到的文件路径
     */
    @Override
    public String onCachePath(Context context, String url) {
        File cacheFileTo4x = ImageCacheUtils.getCacheFileTo4x(context, url);
        if (cacheFileTo4x != null) {
            return cacheFileTo4x.getAbsolutePath();
        }
        // getCacheFileTo4x returns null when the Glide download throws, so a failure comes back as
        // an empty string.
        return "";
    }

    //适配glide版本 这是4.0以上版本
    private static final int GLIDE_VERSION=4;
    private GlideCacheEngine(){};

    public static GlideCacheEngine createCacheEngine(){
        if(instance == null){
            synchronized (GlideCacheEngine.class){
                if(instance==null){
                    instance = new GlideCacheEngine();
                }
            }
        }
        return instance;
    }

}
