package com.welderex.videotrimmer.task;

/** Another name of {@link com.welderex.videotrimmer.utils.TaskRunner}. */
public class TaskRunner extends com.welderex.videotrimmer.utils.TaskRunner {
}
