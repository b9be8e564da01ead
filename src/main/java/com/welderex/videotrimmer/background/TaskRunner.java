package com.welderex.videotrimmer.background;

/** Another name of {@link com.welderex.videotrimmer.utils.TaskRunner}. */
public class TaskRunner extends com.welderex.videotrimmer.utils.TaskRunner {
}
