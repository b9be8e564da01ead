package com.welderex.element2;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Runs layoutManager.smoothScrollToPosition for the stored position on the templates list. A new RecyclerView.State is
 * created on each run.
 */
class BindItemRunnable implements Runnable {
    final CameraTemplatesController holder;
    final int position;
    BindItemRunnable(CameraTemplatesController holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override public void run() {
        holder.layoutManager.smoothScrollToPosition(holder.templatesRecyclerView, new RecyclerView.State(), position);
    }
}
