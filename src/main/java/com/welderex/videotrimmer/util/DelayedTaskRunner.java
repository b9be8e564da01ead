package com.welderex.videotrimmer.util;

/** Another name of {@link com.welderex.videotrimmer.utils.DelayedTaskRunner}. */
public class DelayedTaskRunner extends com.welderex.videotrimmer.utils.DelayedTaskRunner {
}
