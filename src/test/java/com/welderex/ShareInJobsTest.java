/*
 * Robolectric tests that send ACTION_SEND intents of several MIME types to
 * ShareFromExternalAppActivity and check what it starts next. Text, video and images go to
 * CreatorActivity, and PDFs go to ExternalAppPdfShareActivity. A permission dialog appears instead
 * when a grant is missing. Before each test, signIn logs in a new user and grants four
 * permissions; tests about missing grants deny some again before opening the share screen. AppFlow
 * opens each activity, returns the next intent it started, and waits through until for conditions
 * that only become true later. The PdfEngine shadow and onePagePdf give the PDF test a document
 * the app can render and upload.
 */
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
    /**
     * Set anew before each test. shadowOf(app) decides which permissions the activities see as
     * granted.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Registers and verifies a new user on the backend, then stores its account and settings
        // on the device, so each test runs as a fresh logged-in user.
        SignedInUser.login(app, "sharer");
        // Grants all four permissions the share screen checks. Tests that need a missing grant
        // deny it afterwards, which overrides this.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * An explicit intent, so no intent resolution is involved. Callers add EXTRA_TEXT or
     * EXTRA_STREAM according to the type.
     */
    private Intent send(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type)
                .setClassName(app, ShareFromExternalAppActivity.class.getName());
    }

    @Test
    public void sharedTextOpensTheCreatorOnItsTextPage() throws Exception {
        // The share screen passes the text on under "SHARE_RECEIVED_TEXT". The intent is checked
        // first, then opened to see the text reach the editor.
        Intent next = AppFlow.nextStarted(AppFlow.open(send("text/plain").putExtra(Intent.EXTRA_TEXT, "hello from outside")));
        assertEquals(CreatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello from outside", next.getStringExtra("SHARE_RECEIVED_TEXT"));
        AppFlow.open(next);
        // The creator reaches its text page some time after it opens, so the test waits for
        // "cr_txt" before reading the editor.
        assertTrue(AppFlow.until(() -> "cr_txt".equals(CreatorActivity.cameraController.getCurrentScreen())));
        assertEquals("hello from outside", CreatorActivity.cameraController.getTextFragment()
                .getTextEditor().getInputView().getText().toString());
    }

    @Test
    public void sharedVideoIsCopiedIntoTheCreator() throws Exception {
        File video = new File(app.getCacheDir(), "outside.mp4");
        // 4096 bytes from a Random seeded with 7, so the content is fixed and the copy can be
        // compared byte for byte.
        byte[] bytes = new byte[4096];
        new java.util.Random(7).nextBytes(bytes);
        java.nio.file.Files.write(video.toPath(), bytes);
        Intent next = AppFlow.nextStarted(AppFlow.open(send("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video))));
        assertEquals(Uri.fromFile(video).toString(), next.getStringExtra("SHARE_RECEIVED_VIDEO_URI"));
        AppFlow.open(next);
        // Re-lists the cache folder on every call, so until sees a copy named "shared_*.mp4"
        // appear once the creator writes it.
        java.util.function.Supplier<File[]> copies = () -> app.getCacheDir().listFiles((dir, name) -> name.startsWith("shared_") && name.endsWith(".mp4"));
        // Exactly one copy; a second would mean the video was copied twice.
        assertTrue(AppFlow.until(() -> copies.get().length == 1));
        assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(copies.get()[0].toPath())));
    }

    @Test
    public void sharedImageOpensTheCreatorShowingIt() throws Exception {
        File png = new File(app.getCacheDir(), "outside.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40 by 30 PNG. The width of 40 is checked later to show the creator shows this very
            // picture at its own size.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent next = AppFlow.nextStarted(AppFlow.open(send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))));
        assertEquals(Uri.fromFile(png).toString(), next.getStringExtra("SHARE_RECEIVED_IMAGE_URI"));
        CreatorActivity creator = AppFlow.open(next);
        ImageView shot = creator.findViewById(R.id.screenShotImg);
        // The picture is set after the creator opens, so the test waits for a drawable before
        // measuring it.
        assertTrue(AppFlow.until(() -> shot.getDrawable() != null));
        assertEquals(40, shot.getDrawable().getIntrinsicWidth());
    }

    /** Double taps on the shared image zoom it to medium, to maximum, then back to its fitted size. */
    @Test
    public void doubleTapsOnTheSharedImageCycleItsZoom() throws Exception {
        File png = new File(app.getCacheDir(), "zoom.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CreatorActivity creator = AppFlow.open(AppFlow.nextStarted(AppFlow.open(send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)))));
        ImageView shot = creator.findViewById(R.id.screenShotImg);
        assertTrue(AppFlow.until(() -> shot.getDrawable() != null));
        // Posting it lays the finished picture over the page, zoomable (the camera's sizes as it reports them when it opens).
        com.welderex.ui.CreatorMediaFragment.cameraWidth = 720;
        com.welderex.ui.CreatorMediaFragment.cameraHeight = 1280;
        // Posts the picture. A touch listener is attached to the image only after this.
        creator.findViewById(R.id.action_right).performClick();
        // Until the listener is attached, taps would reach no zoom handling, so the rounds below
        // wait for it.
        assertTrue(AppFlow.until(() -> shadowOf(shot).getOnTouchListener() != null));
        // Each round reads the picture's scale, then double taps it (down, up, down, up 100 ms apart).
        float[] scales = new float[4];
        // Four readings around three double taps. scales[0] is the fitted scale and scales[1] to
        // [3] follow each double tap, so three double taps are expected to move the scale to
        // medium, then maximum, then back to fitted.
        for (int i = 0; i < 4; i++) {
            float[] m = new float[9];
            shot.getImageMatrix().getValues(m);
            scales[i] = m[android.graphics.Matrix.MSCALE_X];
            long t = android.os.SystemClock.uptimeMillis();
            for (int e = 0; e < 4; e++) {
                // For e from 0 to 3, the event times are t, t+100, t+200 and t+300, alternating
                // down and up at the same point. That gives two taps 200 ms apart.
                shot.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100 * e, e % 2 == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP, 20, 15, 0));
            }
            // Runs messages the taps posted, for up to one second, before the next round reads the
            // image matrix.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Ratios to the fitted scale keep the checks independent of the screen size. If the fitted
        // scale were 2, the readings would be 3.5, 6 and then 2 again.
        assertEquals(1.75f, scales[1] / scales[0], 0.01f);
        assertEquals(3f, scales[2] / scales[0], 0.01f);
        assertEquals(1f, scales[3] / scales[0], 0.01f);
    }

    @Test
    public void shareWithoutPermissionsAsksForTheMissingOnesAndOpensNothing() throws Exception {
        // Camera and READ_EXTERNAL_STORAGE stay granted from signIn, so only these two should be
        // named.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareFromExternalAppActivity share = AppFlow.open(send("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) asked.findViewById(android.R.id.message)).getText().toString();
        // The message text is the assertion's failure text. The check requires both missing names,
        // separated by " , ", and no mention of the granted camera.
        assertTrue(message, message.contains("Microphone , Write Storage") && !message.contains("Camera"));
        // While the dialog is up, the share must not go on to the creator.
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    /** Exit on the permission dialog leaves the share, rather than a blank screen that asks again. */
    @Test
    public void exitOnThePermissionDialogLeavesTheShare() throws Exception {
        // A missing camera grant is enough to bring up the dialog. Its negative button is the
        // exit.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShareFromExternalAppActivity share = AppFlow.open(send("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing may happen after the click returns, hence the wait.
        assertTrue(AppFlow.until(share::isFinishing));
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    /** Back from the creator leaves the share: this screen, which would open the creator again, is gone. */
    @Test
    public void shareScreenFinishesOnceItHandsTheShareOn() throws Exception {
        // Every permission is still granted from signIn, so the share goes straight to the
        // creator.
        ShareFromExternalAppActivity share = AppFlow.open(send("text/plain").putExtra(Intent.EXTRA_TEXT, "once"));
        assertEquals(CreatorActivity.class.getName(), AppFlow.nextStarted(share).getComponent().getClassName());
        // The screen finishes as it hands off, so back from the creator cannot return to it and
        // open the creator again.
        assertTrue(share.isFinishing());
    }

    @Test
    public void grantingTheMissingPermissionsOpensOneCreator() throws Exception {
        // The screen comes back paused, as if the system's permission screen were covering it.
        org.robolectric.android.controller.ActivityController<ShareFromExternalAppActivity> screen = promptedForTheCamera();
        ShareFromExternalAppActivity share = screen.get();
        // The grant is made before the result and the resume, so any recheck on resume also finds
        // the camera granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(share).getLastRequestedPermission();
        // Replays the request the screen itself made, with its own request code and permission
        // list.
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Resumes as if the system screen had just closed.
        screen.resume();
        assertEquals(CreatorActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        // No second start. The result callback and the resume together open only one creator.
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    /** A share that lacks the camera permission; the user taps Grant, and the system's permission screen covers this one. */
    private org.robolectric.android.controller.ActivityController<ShareFromExternalAppActivity> promptedForTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // setup runs create, start and resume. The controller is returned so callers can resume
        // the screen later.
        org.robolectric.android.controller.ActivityController<ShareFromExternalAppActivity> screen = org.robolectric.Robolectric
                .buildActivity(ShareFromExternalAppActivity.class, send("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).setup();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping Grant makes the screen request permissions, which Robolectric records as a
        // started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, AppFlow.nextStarted(screen.get()).getAction());
        // Pauses as the system screen would. pause returns the same controller.
        return screen.pause();
    }

    /** Refusing the camera in the system's prompt ends in the screen's notice, whose OK opens the home screen. */
    @Test
    public void refusingTheCameraEndsInTheNoticeNotAnotherPrompt() throws Exception {
        org.robolectric.android.controller.ActivityController<ShareFromExternalAppActivity> screen = promptedForTheCamera();
        ShareFromExternalAppActivity share = screen.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(share).getLastRequestedPermission();
        // The refusal is delivered before the resume, so on resume the screen shows its notice
        // instead of prompting again.
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        screen.resume();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog must be the notice, checked through its message text.
        assertEquals(app.getString(R.string.cannot_proceed_without_permissions),
                ((android.widget.TextView) shown.findViewById(android.R.id.message)).getText().toString());
        ((android.app.AlertDialog) shown).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the notice opens MyPostActivity and ends the share screen.
        assertEquals(com.welderex.home_page.MyPostActivity.class.getName(), AppFlow.nextStarted(share).getComponent().getClassName());
        assertTrue(share.isFinishing());
    }

    @Test
    public void pdfOverFiveMegabytesIsRefusedAndTheHomeScreenOpens() throws Exception {
        File pdf = new File(app.getCacheDir(), "big.pdf");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(pdf, "rw")) {
            // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over 5 MiB. setLength writes no
            // content.
            file.setLength(5 * 1024 * 1024 + 1);
        }
        // A PDF goes first to the form screen. The size is checked when that screen opens.
        Intent form = AppFlow.nextStarted(AppFlow.open(send("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))));
        ExternalAppPdfShareActivity screen = AppFlow.open(form);
        assertEquals(app.getString(R.string.please_select_file_less_than_2mb), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the refusal toast, the form screen opens the home screen and finishes.
        assertEquals(com.welderex.home_page.MyPostActivity.class.getName(), AppFlow.nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {PdfEngine.class, PdfEngine.Page.class})
    public void sharedPdfIsUploadedAndHandedToTheCreatorWithItsTemplate() throws Exception {
        // A temp path left by an earlier story would be sent as the upload's id.
        com.welderex.template.StoryFields.reset();
        // A folder whose name holds ".pdf" does not cut the document's name short.
        File pdf = new File(new File(app.getCacheDir(), "Scans.pdf"), "Court Order.pdf");
        // Creates the "Scans.pdf" folder, so the document sits inside a folder whose name also
        // holds ".pdf".
        pdf.getParentFile().mkdirs();
        java.nio.file.Files.write(pdf.toPath(), onePagePdf());
        Intent form = AppFlow.nextStarted(AppFlow.open(send("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))));
        ExternalAppPdfShareActivity screen = AppFlow.open(form);
        android.widget.Spinner templates = screen.findViewById(R.id.sub_event_spinner);
        // Templates arrive after the screen opens, so the test waits until the adapter holds more
        // than one entry.
        assertTrue(AppFlow.until(() -> templates.getAdapter() != null && templates.getAdapter().getCount() > 1));
        int pdfTemplate = 1;
        // Searches from index 1 for the "pdf,document" entry. If no such entry exists, the loop
        // runs off the end and getItem throws.
        while (!"pdf,document".equals(templates.getAdapter().getItem(pdfTemplate))) {
            pdfTemplate++;
        }
        templates.setSelection(pdfTemplate);
        ((android.widget.EditText) screen.findViewById(R.id.et_title)).setText("Court order");
        ((android.widget.EditText) screen.findViewById(R.id.et_hashtags)).setText("#law");
        ((android.widget.EditText) screen.findViewById(R.id.et_description)).setText("The order of today");
        // Lets the selection and the typed fields reach their listeners before posting.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_post).performClick();

        Intent creator = AppFlow.nextStarted(screen);
        assertEquals(CreatorActivity.class.getName(), creator.getComponent().getClassName());
        // The creator receives the event data as JSON, and its id is checked after parsing it with
        // Gson.
        assertEquals(5704393160655960L, new com.google.gson.Gson().fromJson(creator.getStringExtra("URL_DRIVEN_EVENTS_DATA_DTO"),
                com.welderex.model.EventsDataDTO.class).getEventDataId());
        String url = creator.getStringExtra("UPLOAD_URL_PDF");
        assertTrue(url, url.startsWith("https://cdn.appmedia.example/pdf/"));
        // Downloads the uploaded file and compares it with the exact bytes shared, showing the
        // upload sent the file unchanged.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(onePagePdf(), in.readAllBytes()));
        }
        // The story's image is the app's blank portrait one, copied out of its assets.
        String image = com.welderex.template.StoryFields.getImagePath();
        assertTrue(image, image.endsWith("/portrait_blank.webp") && new File(image).length() > 0);
    }

    /**
     * Robolectric has no PDF engine (no pdfium in its native runtime, no PdfRenderer shadow), so the
     * cover is rendered here as the platform would render the one blank page of onePagePdf().
     */
    @org.robolectric.annotation.Implements(android.graphics.pdf.PdfRenderer.class)
    public static class PdfEngine {
        /**
         * The PdfRenderer being shadowed. openPage passes it on as each Page's parent.
         */
        @org.robolectric.annotation.RealObject
        private android.graphics.pdf.PdfRenderer renderer;

        /**
         * Does nothing, so the file descriptor is never read.
         */
        @org.robolectric.annotation.Implementation
        protected void __constructor__(android.os.ParcelFileDescriptor input) {
        }

        @org.robolectric.annotation.Implementation
        protected int getPageCount() {
            // One page, matching the one page of onePagePdf.
            return 1;
        }

        @org.robolectric.annotation.Implementation
        protected android.graphics.pdf.PdfRenderer.Page openPage(int index) {
            // Builds a real Page object and runs the Page shadow's constructor with the renderer
            // and index.
            return org.robolectric.shadow.api.Shadow.newInstance(android.graphics.pdf.PdfRenderer.Page.class,
                    new Class<?>[]{android.graphics.pdf.PdfRenderer.class, int.class}, new Object[]{renderer, index});
        }

        @org.robolectric.annotation.Implementation
        protected void close() {
        }

        @org.robolectric.annotation.Implements(android.graphics.pdf.PdfRenderer.Page.class)
        public static class Page {
            @org.robolectric.annotation.Implementation
            protected void __constructor__(android.graphics.pdf.PdfRenderer renderer, int index) {
            }

            @org.robolectric.annotation.Implementation
            protected int getWidth() {
                // 200 by 100 matches the MediaBox [0 0 200 100] of onePagePdf.
                return 200;
            }

            @org.robolectric.annotation.Implementation
            protected int getHeight() {
                return 100;
            }

            @org.robolectric.annotation.Implementation
            protected void render(Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
                // Paints the whole bitmap white, ignoring clip, transform and mode, as a blank
                // page would render.
                bitmap.eraseColor(android.graphics.Color.WHITE);
            }

            @org.robolectric.annotation.Implementation
            protected void close() {
            }
        }
    }

    /** A one-page PDF, as a document app would share it. */
    static byte[] onePagePdf() {
        // Three objects, numbered from 1: the catalog, the page tree and its one page.
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Four entries: the free object 0 plus the three objects.
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Records each object's start offset, padded to ten digits. The header "%PDF-1.4\n" is
            // 9 characters long, so object 1's entry reads "0000000009 00000 n ".
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // The offset where the xref table begins, written after startxref.
        int start = pdf.length();
        // /Size 4 matches the xref's four entries, and /Root points at object 1, the catalog.
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        // US-ASCII gives one byte per character, so the string offsets used in the xref are also
        // byte offsets.
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
