package com.welderex.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.live.hootout.R;
import com.welderex.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {

    /**
     * C13: a post's YouTube link attachment (the sheet has no host screen in the app yet) opens
     * the picture-in-picture player with the video's id instead of the web sheet.
     */
    @Test
    public void youtubeAttachmentOpensPipPlayer() {
        SheetHost host = Robolectric.buildActivity(SheetHost.class).setup().get();

        UrlAttachmentSheet.newInstance("https://www.youtube.com/watch?v=dQw4w9WgXcQ", host)
                .show(host.getSupportFragmentManager(), "URL_ATTACHMENT");

        Intent next = AppFlow.nextStarted(host);
        assertEquals(PipYoutubeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", next.getStringExtra("videoId"));
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("URL_ATTACHMENT") == null);
    }

    /** C13: a PDF attachment whose file the server does not have tells the user it was not found. */
    @Test
    public void missingPdfAttachmentSaysFileNotFound() {
        SheetHost host = Robolectric.buildActivity(SheetHost.class).setup().get();

        PdfAttachmentSheet.newInstance("https://cdn.example/docs/gone.pdf", host)
                .show(host.getSupportFragmentManager(), "PDF_ATTACHMENT");

        assertTrue(AppFlow.until(() -> "File not found".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A screen hosting the attachment sheets, as they require of their host. */
    public static class SheetHost extends AppCompatActivity implements UrlAttachmentSheet.CloseListener,
            PdfAttachmentSheet.CloseListener {
        int closed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onClose() {
            closed++;
        }
    }
}
