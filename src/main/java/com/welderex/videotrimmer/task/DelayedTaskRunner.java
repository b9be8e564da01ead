package com.welderex.videotrimmer.task;

/** Another name of {@link com.welderex.videotrimmer.utils.DelayedTaskRunner}. */
public class DelayedTaskRunner extends com.welderex.videotrimmer.utils.DelayedTaskRunner {
}
