// Stand-in for FFmpegAndroid (libffmpeg): thrown by execute while the instance still runs a command.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
