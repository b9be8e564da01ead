/*
 * Builds and starts an FFmpeg audio job once a source path arrives through onResult. The
 * fragment's FFmpeg handler is loaded on first use, the first page's sound URL is read if one
 * exists, and the output is an .m4a file named after the fragment's raw video. Without a sound URL
 * the source audio is only re-encoded; with one, the source and the page sound are mixed.
 * AudioMixResponseHandler then records the result and hands off to callFfmpeg, and any exception
 * here goes straight to callFfmpeg.
 */
package com.welderex.ui;

import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.utils.AppLog;
import com.welderex.utils.Application;

import app.profile.model.FormSetDto;
import app.profile.model.SlideHolderDto;
import app.profile.model.SoundInfo;

class AudioMixCallback implements CreatorActivity.StringCallback {
    final CreatorMediaFragment fragment;
    final String sourcePath;

    AudioMixCallback(CreatorMediaFragment fragment, String sourcePath) {
        this.fragment = fragment;
        this.sourcePath = sourcePath;
    }

    @Override
    public void onResult(String sourcePath) {
        // The sourcePath parameter shadows the field. The command uses the parameter, while the
        // response handler later, or the catch below, passes the field to callFfmpeg.
        try {
            if (fragment.ffmpegHandler == null) {
                // Loaded once and kept on the fragment, so later callbacks reuse the same handler.
                fragment.ffmpegHandler = Application.loadFfmpeg(fragment.creatorActivity, CreatorMediaFragment.TAG);
            }
            // Each level may be null, and url stays null unless the page, its form set and its
            // sound all exist; that null selects the single-input command below.
            SlideHolderDto slideHolder = PageManager.getFirstPage();
            String url = null;
            if (slideHolder != null) {
                FormSetDto formSetDTO = slideHolder.getFormSetDTO();
                if (formSetDTO != null) {
                    SoundInfo soundInfo = formSetDTO.getSoundDTO();
                    if (soundInfo != null) url = soundInfo.getUrl();
                }
            }

            // The output name comes from the raw video path, e.g. "/x/clip.mp4" gives
            // "/x/clip.m4a"; String.replace changes every ".mp4" in the path.
            String outputPath = fragment.rawVideoPath.replace(".mp4", ".m4a");
            // Both commands overwrite the output (-y) and encode mono AAC at 44100 Hz capped at
            // 80k. The mix variant multiplies the recorded track by 2.5 and the page sound by
            // 0.25, and it runs until the longer input ends.
            String[] mCommand = url == null ? new String[]{"-y", "-i", sourcePath, "-c:a", "libfdk_aac", "-ac", "1", "-ar", "44100", "-maxrate", "80k", outputPath} :
                    new String[]{"-y", "-i", sourcePath, "-i", url, "-filter_complex", "[0:a]volume=2.5:precision=fixed[a0]; [1:a]volume=0.25:precision=fixed[a1]; [a0][a1]amix=inputs=2:duration=longest", "-c:a", "libfdk_aac", "-ac", "1", "-ar", "44100", "-maxrate", "80k", outputPath};

            AppLog.verbose("FFMPEG", "44Kdsd ds");
            fragment.ffmpegHandler.execute(mCommand, null,
 new com.welderex.ui.AudioMixResponseHandler(this, slideHolder, outputPath));
        } catch (final Exception e) {
            e.printStackTrace();
            // As after a failed mix: the clip goes on without the mixed sound.
            fragment.callFfmpeg(this.sourcePath);
        }
    }
}
