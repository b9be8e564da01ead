// Stand-in for FFmpegAndroid (libffmpeg, in the fork the app calls: instances kept per tag, commands
// run under a key): runs the ffmpeg of Debian's ffmpeg package (/usr/bin/ffmpeg) with the given
// arguments, one command at a time per instance, and reports start, each output line, success or
// failure (with the whole output) and finish to the handler on the main looper. A killed command
// reports nothing more.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    private static final Map<String, FFmpeg> INSTANCES = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Run current;
    private String runningKey;

    public static synchronized FFmpeg getInstance(Context context, String tag) {
        FFmpeg ffmpeg = INSTANCES.get(tag);
        if (ffmpeg == null) {
            ffmpeg = new FFmpeg();
            INSTANCES.put(tag, ffmpeg);
        }
        return ffmpeg;
    }

    /** Forgets the instance kept under tag: the next getInstance with that tag makes a new one. */
    public static synchronized void clearInstance(String tag) {
        INSTANCES.remove(tag);
    }

    /** Checks that the binary can run here, then reports start, success and finish. */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!new File(BINARY).canExecute()) {
            throw new FFmpegNotSupportedException(BINARY + " cannot be run");
        }
        mainHandler.post(() -> {
            handler.onStart();
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public synchronized void execute(String[] cmd, String key, FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (current != null) {
            throw new FFmpegCommandAlreadyRunningException("an FFmpeg command is already running");
        }
        runningKey = key;
        current = new Run(cmd, handler);
        mainHandler.post(handler::onStart);
        new Thread(current, "ffmpeg").start();
    }

    /** Whether this instance runs a command; tag only names the asking caller. */
    public synchronized boolean isRunning(String tag) {
        return current != null;
    }

    /** The key of the running command, or of the last one run. */
    public synchronized String getRunningKey() {
        return runningKey;
    }

    public void kill() {
        killRunningProcesses();
    }

    /** Stops the running command, if any; returns whether there was one. */
    public synchronized boolean killRunningProcesses() {
        if (current == null) {
            return false;
        }
        current.killed = true;
        if (current.process != null) {
            current.process.destroy();
        }
        current = null;
        return true;
    }

    private final class Run implements Runnable {
        final String[] cmd;
        final FFmpegExecuteResponseHandler handler;
        Process process;
        volatile boolean killed;

        Run(String[] cmd, FFmpegExecuteResponseHandler handler) {
            this.cmd = cmd;
            this.handler = handler;
        }

        @Override
        public void run() {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                List<String> args = new ArrayList<>();
                args.add(BINARY);
                args.addAll(Arrays.asList(cmd));
                Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
                synchronized (FFmpeg.this) {
                    process = p;
                    if (killed) {
                        p.destroy();
                    }
                }
                // ffmpeg ends its progress lines with \r; readLine splits on it too.
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(() -> {
                        if (!killed) {
                            handler.onProgress(progress);
                        }
                    });
                }
                success = p.waitFor() == 0;
            } catch (IOException e) {
                output.append(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                output.append(e);
            }
            final boolean succeeded = success;
            final String message = output.toString();
            mainHandler.post(() -> {
                synchronized (FFmpeg.this) {
                    if (killed) {
                        return;
                    }
                    current = null;
                }
                if (succeeded) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            });
        }
    }
}
