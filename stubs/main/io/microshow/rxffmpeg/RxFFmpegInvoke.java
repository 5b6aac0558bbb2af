/*
 * Replacement for RxFFmpeg (io.microshow.rxffmpeg, not served by any registry): runs Debian's
 * ffmpeg program on the command, reports progress from the time that ffmpeg prints against the
 * input's duration, and ends in onFinish or onError(message) from its exit. Callbacks arrive
 * on the main thread.
 */
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each command as a separate ffmpeg process on a new thread for every subscription, instead
 * of RxFFmpeg's bundled native library, and hands back a plain Run rather than an RxJava Flowable.
 */
public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    /** A command that starts when it is subscribed to. */
    public interface Run {
        void subscribe(RxFFmpegSubscriber subscriber);
    }

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public Run runCommandRxJava(String[] command) {
        return subscriber -> new Thread(() -> run(command, subscriber)).start();
    }

    /**
     * Nothing here ever calls onCancel, and a started command cannot be stopped.
     */
    private void run(String[] command, RxFFmpegSubscriber subscriber) {
        Handler main = new Handler(Looper.getMainLooper());
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        args.addAll(Arrays.asList(command));
        try {
            Process process = new ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Reader err = new InputStreamReader(process.getErrorStream());
            StringBuilder line = new StringBuilder();
            String last = "";
            double duration = 0;
            for (int c = err.read(); c != -1; c = err.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) {
                    continue;
                }
                last = line.toString();
                line.setLength(0);
                Matcher d = DURATION.matcher(last);
                Matcher t = TIME.matcher(last);
                if (duration == 0 && d.find()) {
                    duration = seconds(d);
                } else if (duration > 0 && t.find()) {
                    double time = seconds(t);
                    int progress = (int) Math.min(100, time * 100 / duration);
                    main.post(() -> subscriber.onProgress(progress, (long) (time * 1_000_000)));
                }
            }
            String message = last;
            if (process.waitFor() == 0) {
                main.post(subscriber::onFinish);
            } else {
                main.post(() -> subscriber.onError(message));
            }
        } catch (IOException | InterruptedException e) {
            main.post(() -> subscriber.onError(e.getMessage()));
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
