// Stand-in for FFmpegAndroid (libffmpeg, the tagged fork the app calls): what a command run reports.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onStart();

    /** Called with the whole output of a command that exited with 0. */
    void onSuccess(String message);

    /** Called with each output line while the command runs. */
    void onProgress(String message);

    /** Called with the whole output of a command that exited otherwise or could not run. */
    void onFailure(String message);

    void onFinish();
}
