package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.live.hootout.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** F7: content shared in from another app reaches the creator (text, image) or the PDF screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareInJobsTest {
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        SignedInUser.login(app, "sharer");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type)
                .setClassName(app, ShareFromExternalAppActivity.class.getName());
    }

    @Test
    public void sharedTextOpensTheCreatorOnItsTextPage() throws Exception {
        Intent next = AppFlow.nextStarted(AppFlow.open(send("text/plain").putExtra(Intent.EXTRA_TEXT, "hello from outside")));
        assertEquals(CreatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello from outside", next.getStringExtra("SHARE_RECEIVED_TEXT"));
        AppFlow.open(next);
        assertTrue(AppFlow.until(() -> "cr_txt".equals(CreatorActivity.cameraController.getCurrentScreen())));
        assertEquals("hello from outside", CreatorActivity.cameraController.getTextFragment()
                .notifyCompletionListener().getInputView().getText().toString());
    }

    @Test
    public void sharedVideoIsCopiedIntoTheCreator() throws Exception {
        File video = new File(app.getCacheDir(), "outside.mp4");
        byte[] bytes = new byte[4096];
        new java.util.Random(7).nextBytes(bytes);
        java.nio.file.Files.write(video.toPath(), bytes);
        Intent next = AppFlow.nextStarted(AppFlow.open(send("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video))));
        assertEquals(Uri.fromFile(video).toString(), next.getStringExtra("SHARE_RECEIVED_VIDEO_URI"));
        AppFlow.open(next);
        java.util.function.Supplier<File[]> copies = () -> app.getCacheDir().listFiles((dir, name) -> name.startsWith("shared_") && name.endsWith(".mp4"));
        assertTrue(AppFlow.until(() -> copies.get().length == 1));
        assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(copies.get()[0].toPath())));
    }

    @Test
    public void sharedImageOpensTheCreatorShowingIt() throws Exception {
        File png = new File(app.getCacheDir(), "outside.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent next = AppFlow.nextStarted(AppFlow.open(send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))));
        assertEquals(Uri.fromFile(png).toString(), next.getStringExtra("SHARE_RECEIVED_IMAGE_URI"));
        CreatorActivity creator = AppFlow.open(next);
        ImageView shot = creator.findViewById(R.id.screenShotImg);
        assertTrue(AppFlow.until(() -> shot.getDrawable() != null));
        assertEquals(40, shot.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void shareWithoutPermissionsAsksForTheMissingOnesAndOpensNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareFromExternalAppActivity share = AppFlow.open(send("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) asked.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Microphone , Write Storage") && !message.contains("Camera"));
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void pdfOverFiveMegabytesIsRefusedAndTheHomeScreenOpens() throws Exception {
        File pdf = new File(app.getCacheDir(), "big.pdf");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(pdf, "rw")) {
            file.setLength(5 * 1024 * 1024 + 1);
        }
        Intent form = AppFlow.nextStarted(AppFlow.open(send("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))));
        ExternalAppPdfShareActivity screen = AppFlow.open(form);
        assertEquals(app.getString(R.string.please_select_file_less_than_2mb), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(com.welderex.home_page.MyPostActivity.class.getName(), AppFlow.nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
