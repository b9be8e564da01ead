/*
 * Receives the outcome of the audio mix started by AudioMixCallback. onFailure only sets a flag
 * and logs, and onFinish reads that flag, so the flag must be set before onFinish runs for a
 * failed output to be left out. After a success, the mixed file becomes the first page's sound.
 * Either way, onFinish continues the pipeline with callFfmpeg on the callback's source path.
 */
package com.welderex.ui;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.welderex.creator.PageManager;
import com.welderex.utils.AppLog;

import app.profile.model.FormSetDto;
import app.profile.model.SlideHolderDto;
import app.profile.model.SoundInfo;

/**
 * In onFinish(), unless the command failed, records the mixed audio at outputPath as the first page's sound, then calls callFfmpeg
 * with the callback's source path.
 */
class AudioMixResponseHandler extends ExecuteBinaryResponseHandler {
    final com.welderex.ui.AudioMixCallback callback;
    final SlideHolderDto slideHolder;
    final String outputPath;
    /**
     * Set only by onFailure, so it stays false when the command succeeds.
     */
    private boolean failed;

    AudioMixResponseHandler(AudioMixCallback callback, SlideHolderDto holderDto, String outputPath) {
        this.callback = callback;
        this.slideHolder = holderDto;
        this.outputPath = outputPath;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onFinish() {
        if (!failed && slideHolder != null) {
            FormSetDto formSetDTO = slideHolder.getFormSetDTO();
            if (formSetDTO != null) {
                SoundInfo soundInfo = formSetDTO.getSoundDTO();
                if (soundInfo == null) {
                    // A missing sound entry is created here so the mixed track can still be
                    // attached.
                    soundInfo = new SoundInfo();
                }
                soundInfo.setUrl(outputPath);
                soundInfo.setIsOutSide(true);
                formSetDTO.setSoundDTO(soundInfo);
                // Writes back through PageManager's current first page, not the held slideHolder;
                // the two are the same object only if the first page has not changed since the
                // callback read it.
                PageManager.getFirstPage().setFormSetDTO(formSetDTO);
            }
        }
        // Runs whether or not the mix succeeded; after a failure, the page keeps its earlier
        // sound.
        callback.fragment.callFfmpeg(callback.sourcePath);
    }

    @Override
    public void onProgress(String message) {

    }

    @Override
    public void onFailure(String message) {
        failed = true;
        AppLog.verbose("FFM", message);
    }
}
