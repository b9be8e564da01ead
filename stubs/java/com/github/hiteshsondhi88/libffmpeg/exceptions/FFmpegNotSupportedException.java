// Stand-in for FFmpegAndroid (libffmpeg): thrown by loadBinary when no ffmpeg binary can run here.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
