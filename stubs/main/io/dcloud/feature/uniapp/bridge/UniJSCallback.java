/*
 * Stand-in for the uni-app runtime (not served by any registry): the page's JavaScript callback.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object result);

    void invokeAndKeepAlive(Object result);
}
