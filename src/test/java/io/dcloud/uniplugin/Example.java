package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.device.Device;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start: does the uni-app runtime's part and the device's part for one call of a page, under
 * Robolectric, and prints what the callback receives:
 * mvn -q test -Dtest=Example -Dcall=METHOD -Dargs='[ARGUMENTS]' [-Dvideo=FILE] [-Dleave=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String video = System.getProperty("video");
        Object result = call(new Device(video == null ? null : new File(video), Boolean.getBoolean("leave")),
                System.getProperty("call"), JSON.parseArray(System.getProperty("args", "[]")));
        System.out.println("result: " + result);
        // Robolectric deletes its files dir when the run ends: the video made is kept in target/
        String path = result instanceof JSONObject ? ((JSONObject) result).getString("path") : null;
        if (path != null && !path.isEmpty()) {
            Path kept = Paths.get("target", new File(path).getName());
            Files.copy(Paths.get(path), kept, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("kept as " + kept);
        }
    }

    /** A page that a bridge or library activity runs on, and the request that started it. */
    private static class Page {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent request;
        int requestCode;
    }

    /**
     * Binds a new module to a host Activity as the runtime does, calls the @UniJSMethod of that
     * name and runs the pages it opens until they close. Gives what the callback received, else
     * what the method returned.
     */
    public static Object call(Device device, String name, JSONArray args) throws Exception {
        ShadowLog.stream = System.out;
        // LogUtils reads the process name from /proc/<pid>/cmdline
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // PictureSelector drops a launch within 800 ms (System.currentTimeMillis) of the previous one
        Thread.sleep(1000);
        device.start(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.setupActivity(Activity.class);
        UniShortVideoModule module = new UniShortVideoModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        Object[] received = new Object[1];
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object result) {
                received[0] = result;
                System.out.println("callback: " + result);
            }

            @Override
            public void invokeAndKeepAlive(Object result) {
                invoke(result);
            }
        };
        Method method = null;
        for (Method m : UniShortVideoModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + name);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i] == UniJSCallback.class ? callback : args.getObject(i, types[i]);
        }
        Object returned = method.invoke(module, values);

        // the started activities are recorded for the whole application
        ShadowActivity instrumentation = shadowOf(host);
        Deque<Page> pages = new ArrayDeque<>();
        long deadline = System.nanoTime() + Duration.ofMinutes(3).toNanos();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Activity top = pages.isEmpty() ? host : pages.peek().controller.get();
            Intent started = instrumentation.getNextStartedActivity();
            if (started != null) {
                IntentForResult forResult = instrumentation.peekNextStartedActivityForResult();
                int requestCode = forResult != null && forResult.intent == started
                        ? instrumentation.getNextStartedActivityForResult().requestCode : -1;
                if (!device.answer(top, started)) {
                    Page page = new Page();
                    page.caller = top;
                    page.request = started;
                    page.requestCode = requestCode;
                    page.controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup();
                    pages.push(page);
                }
            }
            if (!pages.isEmpty() && pages.peek().controller.get().isFinishing()) {
                Page page = pages.pop();
                Activity closed = page.controller.get();
                page.controller.pause().stop().destroy();
                if (page.caller == host) {
                    module.onActivityResult(page.requestCode, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                } else if (page.requestCode >= 0) {
                    shadowOf(page.caller).receiveResult(page.request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                }
            } else if (!pages.isEmpty()) {
                device.use(pages.peek().controller.get());
            }
            Thread.sleep(10);
        } while (!pages.isEmpty() && System.nanoTime() < deadline);
        return received[0] != null ? received[0] : returned;
    }
}
