/*
 * Replacement for RxFFmpeg (io.microshow.rxffmpeg, not served by any registry): receives the
 * progress and the end of one ffmpeg run, on the main thread.
 */
package io.microshow.rxffmpeg;

public abstract class RxFFmpegSubscriber {
    public abstract void onFinish();

    /** progress in percent of the input's duration, progressTime in microseconds. */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);
}
