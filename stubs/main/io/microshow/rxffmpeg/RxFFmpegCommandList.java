/*
 * Replacement for RxFFmpeg (io.microshow.rxffmpeg, not served by any registry): collects the
 * arguments of one ffmpeg command.
 */
package io.microshow.rxffmpeg;

import java.util.ArrayList;

public class RxFFmpegCommandList extends ArrayList<String> {
    public RxFFmpegCommandList append(String argument) {
        add(argument);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
