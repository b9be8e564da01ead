/*
 * Shows a PDF from a URL inside a bottom sheet. On each resume, a background task downloads the
 * file. It then renders the first three pages to bitmaps with PdfRenderer and lists them in a
 * RecyclerView, adding three more pages whenever scrolling stops at the bottom. After a successful
 * download, the download button copies the file to the public Downloads folder once storage
 * permissions are granted. A snackbar offers to swap the page list for a WebView that loads the
 * PDF through an online viewer, and the back button swaps it back. The host activity must
 * implement CloseListener, which the close button and hiding the sheet both call.
 */
package com.welderex.webviews;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.welderex.database.AppDatabase;
import com.welderex.photoview.PhotoView;
import com.welderex.utils.AppLog;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfAttachmentSheet extends BottomSheetDialogFragment {

    /**
     * Only one of these is shown at a time: back appears while the WebView replaces the page list,
     * and close appears otherwise.
     */
    private TextView closeButton, backButton ;


    /**
     * Built in code rather than in the layout, and attached to rootView only when the snackbar
     * action switches to the online viewer.
     */
    private WebView webView;
    /**
     * webProgressBar tracks the download (0 to 100); pdfProgressBar shows while a web page loads
     * and for the first two seconds after each resume.
     */
    private ProgressBar webProgressBar, pdfProgressBar;
    private TextView downloadButton;
    /**
     * Inserted as child 1 of the root layout; the WebView takes this same slot when the two are
     * swapped.
     */
    private RecyclerView pagesView;
    private LinearLayoutManager layoutManager;
    private PdfPagesAdapter adapter;


    /**
     * Stays null until the dialog's onShow runs, and the WebView touch listener reads it on every
     * event.
     */
    private com.google.android.material.bottomsheet.BottomSheetBehavior behavior;

    // Downloaded PDF to be copied to the downloads folder
    private File pendingFile = null;
    /**
     * True between onPause and the next onResume or onCreateView; while true, onPostExecute does
     * not show the viewer snackbar.
     */
    boolean paused = false;
    private RelativeLayout rootView;

    /**
     * Vertical touch positions within the WebView, used to tell the drag direction.
     */
    private float touchDownY, touchMoveY;


    /**
     * Set by newInstance and again by onAttach, and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private CloseListener closeListener;


    // URL of the PDF to be shown
    private String url = "about:blank";


    // Snackbar to notify the user if he is not able to view the PDF
    private Snackbar snackbar = null;

    // Permissions still to be requested and their readable labels
    private List<String> missingPermissions = new ArrayList<String>();
    /**
     * Parallel to missingPermissions: the label at index i names the permission at index i and is
     * only used to build the dialog message.
     */
    private List<String> missingPermissionLabels = new ArrayList<String>();
    /**
     * Kept in a field so both dialog buttons can dismiss it.
     */
    private androidx.appcompat.app.AlertDialog permissionDialog = null;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's own
     * request.
     */
    private int permissionRequestCode = 2128;

    /**
     * Casting the activity to CloseListener throws ClassCastException if it does not implement the
     * interface. The URL is held only in a plain field.
     */
    public static com.welderex.webviews.PdfAttachmentSheet newInstance(String url, androidx.appcompat.app.AppCompatActivity context) {

        // Create the fragment instance
        com.welderex.webviews.PdfAttachmentSheet fragment = new com.welderex.webviews.PdfAttachmentSheet();
        // Store the context of the activity in which the fragment is shown
        fragment.closeListener = (com.welderex.webviews.PdfAttachmentSheet.CloseListener)context;

        // Store the WeldeRex URL of the PDF to be shown
        fragment.setUrl(url);

        // Return the instance
        return fragment;
    }


    /**
     * Applies the custom window animation to the dialog's window before the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.verbose("FRAGMENT_LIFECYCLE", "onCreateDialog()");

        // Create and return the dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetWindowAnimation;

        // Return the dialog
        return dialog;
    }

    /**
     * Delegates unchanged to the DialogFragment implementation.
     */
    @Override
    public void show(androidx.fragment.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Stored as given, without checks; onResume passes it to displayPdf, and the download task
     * later parses it.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void validateUrl() {
        if(TextUtils.isEmpty(url)) {

        }
    }

    /**
     * setStyle must run here, before the dialog is created in onCreateDialog, or the theme would
     * not apply to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the style of the dialog
        setStyle(STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);

        AppLog.verbose("FRAGMENT_LIFECYCLE", "onCreate()");
    }

    /**
     * Only replaces the listener when the context implements CloseListener; otherwise the one from
     * newInstance stays in place.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof CloseListener) {
            closeListener = (CloseListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        closeListener = null;
    }

    /**
     * Inflates the layout and builds a WebView and a RecyclerView in code, both positioned below
     * the disclaimer text. Only the RecyclerView is added at this point; the bottom-sheet behavior
     * is wired up later, once the dialog is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose("FRAGMENT_LIFECYCLE", "onCreateView()");


        // Reset because a recreated view starts in the foreground.
        paused = false;


        // Inflate the fragment layout
        View view = inflater.inflate(R.layout.fragment_posted_pdf_attachment_view, container, false);

        this.rootView = (RelativeLayout)view.findViewById(R.id.root_view);



        closeButton = (TextView)view.findViewById(R.id.btn_close_content_webview);
        // closeListener is read when the click happens, not when the listener is set.
        closeButton.setOnClickListener(v -> closeListener.onClose());


        webProgressBar = (ProgressBar)view.findViewById(R.id.progress_webview_loading);

        this.webView = new WebView(view.getContext());
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        webView.setLayoutParams(webParams);
        // The rule is added to the same params object already set; calling setLayoutParams again
        // makes the view lay itself out with the BELOW rule.
        webParams.addRule(RelativeLayout.BELOW, R.id.text_disclaimer);
        webView.setLayoutParams(webParams);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        // Shows pdfProgressBar from the start of each page load until it finishes.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pdfProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pdfProgressBar.setVisibility(View.VISIBLE);
            }
        });

        // Decides per move event whether the bottom sheet may take over the drag from the WebView.
        // The listener returns false, so the WebView still scrolls and zooms on the same events.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE :
                        touchMoveY = event.getY();
                        // A positive diff means the finger moved up. For example, touching down at
                        // y=500 and moving to y=420 gives 80.
                        float diff = (touchDownY - touchMoveY);
                        // These checks apply only while the sheet is fully expanded; in other
                        // states the parent's default interception is left as is.
                        if(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            // When the content can scroll both ways, the WebView keeps the
                            // gesture.
                            if(v.canScrollVertically(-1) && v.canScrollVertically(1)) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            } else if((diff < 0 && !v.canScrollVertically(-1) && v.canScrollVertically(1)) || (diff >= 0 && !v.canScrollVertically(1) && v.canScrollVertically(-1))) {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            } else {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP :
                        break;
                }


                if(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

                }


                // False leaves the event to the WebView's own handling.
                return false;
            }
        });

        this.pagesView = new RecyclerView(view.getContext());
        RelativeLayout.LayoutParams pdfParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.pagesView.setLayoutParams(pdfParams);

        // The rule goes into the params object already set on the view, so it takes effect when
        // the view is added. Index 1 places the list directly after the first child of the root.
        pdfParams.addRule(RelativeLayout.BELOW, R.id.text_disclaimer);
        ((RelativeLayout)view).addView(pagesView, 1);

        // Set proper layout manager
        layoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
        // Starts empty; onPostExecute fills it through showPages once the download finishes.
        adapter = new PdfPagesAdapter(null);
        pagesView.setLayoutManager(layoutManager);
        pagesView.setAdapter(adapter);


        //back from online pdf view
        backButton = (TextView)view.findViewById(R.id.btn_back_from_webview);

        // Reverses the snackbar action: it removes the WebView, puts the page list back in slot 1,
        // and shows the stored snackbar again so the viewer can be reopened.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                rootView.removeView(webView);
                rootView.addView(pagesView, 1);
                snackbar.show();

            }
        });



        // Hidden here; the delayed runnable in onResume and a successful onPostExecute make it
        // visible. Only onPostExecute gives it a click listener.
        this.downloadButton =(TextView)view.findViewById(R.id.btn_download_hashtag);
        this.downloadButton.setVisibility(View.GONE);

        this.pdfProgressBar = (ProgressBar)view.findViewById(R.id.pdf_progress_bar);
        this.pdfProgressBar.setVisibility(View.GONE);

        // Get the display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // The dialog's minimum height is half the display height; on a 1920-pixel-tall display
        // that is 960.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Adjust the height of the dialog
        rootView.setMinimumHeight((metrics.heightPixels) / 2);



        // The bottom-sheet behavior exists only once the material dialog is shown, so it is
        // fetched from the dialog's design_bottom_sheet frame here. Swiping the sheet to
        // STATE_HIDDEN calls onClose, just like the close button.
        requireDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d =  (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {

                        switch (newState) {


                            case BottomSheetBehavior.STATE_HIDDEN:
                                closeListener.onClose();
                                break;
                        }
                    }
                });









            }
        });

        // Return the view
        return view;
    }


    /**
     * Opens the file read-only and renders pages from start up to, but not including, end,
     * stopping early at the page count. For a 4-page file with start 3 and end 6, only page 3 is
     * rendered. It returns null when opening or rendering throws IOException, and an empty list
     * when start is past the last page. It also records the file's path in the adapter as a side
     * effect.
     */
    private List<Bitmap> renderPages(File file, int start, int end) {
        adapter.setCurrentPath(file.getAbsolutePath());
        List<Bitmap> pages = null;
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer renderer = null;
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if(fileDescriptor != null) {
                renderer = new PdfRenderer(fileDescriptor);
                List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                pages = new ArrayList<Bitmap>();
                int i = start;
                // The page-count bound keeps openPage from being asked for a page that does not
                // exist.
                while(i < end && i < renderer.getPageCount()) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    try {
                        // Page width and height are in points, so each bitmap holds one pixel per
                        // point.
                        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        bitmaps.add(bitmap);
                    } finally {
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // before the next is opened, even if rendering throws.
                        page.close();
                    }
                    i++;
                }
                // Setting the renderer to null after closing it stops the finally block from
                // closing it a second time.
                renderer.close();
                renderer = null;
                if(bitmaps.size() > 0) {
                    pages.addAll(bitmaps);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the renderer and descriptor when an exception stops
            // rendering part way through.
            if(renderer != null) {
                renderer.close();
            }
            if(fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pages;
    }

    /**
     * Show pages of PDF on RecyclerView...
     * @param bitmaps
     */
    private void showPages(List<Bitmap> bitmaps) {
        // A null or empty list leaves the adapter and the scroll handling unchanged.
        if(bitmaps != null) {
            if(bitmaps.size() > 0) {
                if(layoutManager != null && adapter != null) {
                    // Replaces all pages, so a full data-set refresh is signalled.
                    adapter.replaceBitmaps(bitmaps);
                    adapter.notifyDataSetChanged();
                    // Each non-empty call registers another listener on pagesView.
                    pagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Load the next pages once the end of the list is reached
                            if(!recyclerView.canScrollVertically(1)) {
                                // Pages are added in order, so the item count is the index of the
                                // next page. With 3 pages loaded, this renders pages 3, 4 and 5.
                                int start = adapter.getItemCount();
                                int end = start + 3;
                                List<Bitmap> currentPages = null;
                                try {
                                    currentPages = renderPages(new File(adapter.getCurrentPath()), start, end);
                                } catch (IllegalStateException e) {
                                    currentPages = null;
                                }

                                // At the end of the document nothing is rendered, so no items are
                                // inserted. Otherwise the new rows are announced starting at the
                                // old count.
                                if(currentPages != null && currentPages.size() > 0) {
                                    adapter.appendBitmaps(currentPages);
                                    adapter.notifyItemRangeInserted(start, currentPages.size());
                                }
                            }
                        }
                    });
                }
            }
        }
    }
    /**
     * Load PDF from URL...
     * @param urlString
     */
    private void loadPdf(String urlString) {
        // THREAD_POOL_EXECUTOR lets this task run in parallel, instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new PdfLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
    }


    /**
     * Called from onResume, so every resume starts a fresh download and render.
     */
    private void displayPdf(String urlString) {
        pagesView.setVisibility(View.VISIBLE);

        loadPdf(urlString);
    }


    // Show the PDF through the Google Docs viewer
    private void loadGoogleViewer(String urlString) {
        // Uri.encode turns the PDF URL into a single query-parameter value, so its own slashes, ?
        // and & do not break the viewer URL.
        String data = "<iframe src='http://docs.google.com/viewer?url=" + Uri.encode(urlString) + "&embedded=true' width='100%' height='100%' style='border: none;'></iframe>";
        webView.loadData(data, "text/html", "UTF-8");



    }










    //permission related sections
    private void showPermissionDialog() {

        // Joins the labels with " , ". ["Read Storage", "Write Storage"] becomes "Read Storage ,
        // Write Storage".
        String message = "";

        for (int i=0; i < this.missingPermissionLabels.size(); i++) {

            if ("".equals(message)) {

                message = this.missingPermissionLabels.get(i);
                continue;

            }

            message += " , " + this.missingPermissionLabels.get(i);

        }

        // First, make sure that the keyboard is hidden
        View view = getActivity().getCurrentFocus();
        // The current focus may be null, for example when no view has focus, so the keyboard is
        // only hidden when something is focused.
        if (view != null) {

            WelderexHelper.hideKeyboard(view);

        }

        // Config the builder
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + message + " " + getResources().getString(R.string.permissions_to_work_properly));
        // Not cancelable, so the user has to choose one of the two buttons to leave it.
        builder.setCancelable(false);
        // Exit only dismisses the dialog; the lists stay filled until the next
        // hasStoragePermissions call clears them.
        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                if (PdfAttachmentSheet.this.permissionDialog != null) {

                    PdfAttachmentSheet.this.permissionDialog.dismiss();

                }

            }

        });
        builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                if (PdfAttachmentSheet.this.permissionDialog != null) {

                    PdfAttachmentSheet.this.permissionDialog.dismiss();

                }

                // Convert the array list into an array
                String[] permissionsArray = new String[PdfAttachmentSheet.this.missingPermissions.size()];
                // The lists are copied into an array first, because they are emptied before the
                // request is made.
                PdfAttachmentSheet.this.missingPermissions.toArray(permissionsArray);

                // Empty the arrays
                PdfAttachmentSheet.this.missingPermissions.clear();
                PdfAttachmentSheet.this.missingPermissionLabels.clear();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The fragment's own requestPermissions sends the result to this fragment's
                    // onRequestPermissionsResult.
                    requestPermissions(permissionsArray, permissionRequestCode);
                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(getActivity(), permissionsArray, permissionRequestCode);
                }

            }

        });

        // Create the dialog
        this.permissionDialog = builder.create();

        // Show the dialog
        this.permissionDialog.show();

    }

    /**
     * hasStoragePermissions must run first, because it fills the lists that showPermissionDialog
     * reads.
     */
    private void checkPermissionsAndSave() {
        if(!hasStoragePermissions()) {
            showPermissionDialog();
        } else {
            savePdfToDownloads();
        }
    }

    /**
     * Checks the storage permissions; missing ones are added to the lists to be requested
     * @return
     */
    private boolean hasStoragePermissions() {

        // Before Android M, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        }

        int cameraPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.CAMERA);

        int audioRecordPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);

        int readStoragePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int writeStoragePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Cleared before refilling, so repeated checks never add the same entry twice. Only the
        // read and write storage results decide the return value.
        missingPermissions.clear();
        this.missingPermissionLabels.clear();
        boolean returnValue = true;
        // Add the missing permissions to the lists
        if(readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            this.missingPermissionLabels.add("Read Storage");
            returnValue = false;
        }

        if(writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            this.missingPermissionLabels.add("Write Storage");
            returnValue = false;
        }


        // Return true if all permissions have been granted false otherwise
        return returnValue;

    }


    /**
     * TO save file in downloads folder when button is clicked for downloading
     */
    private void savePdfToDownloads() {
        // Copies pendingFile into the public Downloads folder under a timestamped name such as
        // "PDF_" plus the current epoch milliseconds, so repeated saves do not overwrite each
        // other. If the copy fails, nothing is shown.
        File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs also creates any missing parent folders.
        if (!docDir.exists()) docDir.mkdirs();
        final File target = new File(docDir, "PDF_" + new Date().getTime() + ".pdf");

        if(WelderexHelper.copyFile(pendingFile, target)) {

            // Create a SpannableString to display in the snackbar
            SpannableString buttonText = new SpannableString(getResources().getString(R.string.open));
            buttonText.setSpan(new StyleSpan(Typeface.BOLD), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buttonText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A custom duration of 7000 ms is passed in place of one of the LENGTH_* constants.
            Snackbar snackbar = Snackbar.make(rootView, getResources().getString(R.string.pdf_saved_in_documents_folder), 7000);
            snackbar.setAction(buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri fileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".provider", target);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(fileUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Before N, a file URI is rebuilt from the Downloads folder and the file
                        // name, with an explicit PDF MIME type and an app chooser. The chooser
                        // gets FLAG_ACTIVITY_NEW_TASK so it can be started from the context.
                        Uri uri = Uri.parse("file:///" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + target.getName());
                        intent.setDataAndType(uri, "application/pdf");
                        Intent chooser = Intent.createChooser(intent, "Open File");
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(chooser);
                    }
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == permissionRequestCode) {
            // Only grantResults[0] decides. When both storage permissions were requested, that is
            // the read result.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePdfToDownloads();
            }
        }
    }

    @Override
    public void onPause() {
        // paused is set first, so a task finishing from now on skips its snackbar. A snackbar
        // already showing is dismissed.
        paused = true;
        super.onPause();
        if(snackbar != null) {
            if(snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        AppLog.verbose("FRAGMENT_LIFECYCLE", "onResume()");
        // The progress bar shows for 2 s, after which the download button appears. This timing is
        // independent of how far the download has got.
        pdfProgressBar.setVisibility(View.VISIBLE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pdfProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            }
        }, 2000);

        // If setUrl was never called, this is the default "about:blank".
        displayPdf(url);

    }

    public interface CloseListener {

        public void onClose();

    }


    /**
     * Adapter for RecyclerView to display pages of PDF
     */
    private class PdfPagesAdapter extends RecyclerView.Adapter<PdfPagesAdapter.PageViewHolder> {

        /**
         * Never null once the constructor has run, so the other adapter methods use it without
         * checking.
         */
        private List<Bitmap> bitmaps = null;
        private String currentPath = null;

        public PdfPagesAdapter(List<Bitmap> pages) {
            // The field starts as null, so a new list is always created here.
            if(bitmaps == null) {
                bitmaps = new ArrayList<Bitmap>();
            }
            if(pages != null) {
                if (pages.size() > 0) {
                    bitmaps.addAll(pages);
                }
            }
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            // The holder's current adapter position is used to pick the bitmap.
            int pos = holder.getAdapterPosition();
            Bitmap bitmap = bitmaps.get(pos);
            holder.pageImage.setImageBitmap(bitmap);
        }

        /**
         * A null path is ignored, so the previous path is kept.
         */
        public void setCurrentPath(String path) {
            if(path != null) {
                currentPath = path;
            }
        }

        /**
         * Only updates the list; callers must notify the insertion themselves, as the scroll
         * listener does with notifyItemRangeInserted.
         */
        public void appendBitmaps(List<Bitmap> bitmaps) {
            if(bitmaps != null) {
                if(bitmaps.size() > 0) {
                    int oldCount = this.bitmaps.size();
                    this.bitmaps.addAll(bitmaps);
                }
            }
        }

        /**
         * A null or empty input keeps the current pages instead of clearing them.
         */
        public void replaceBitmaps(List<Bitmap> bitmaps) {
            if(bitmaps != null) {
                if(bitmaps.size() > 0) {
                    this.bitmaps.clear();
                    this.bitmaps.addAll(bitmaps);
                }
            }
        }

        public String getCurrentPath() {
            return currentPath;
        }

        @Override
        public int getItemCount() {
            return bitmaps.size();
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_page_item, parent, false);
            return new PageViewHolder(v);
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {

            private float minScale = 1.0f;
            private float maxScale = 2.0f;
            public PhotoView pageImage = null;

            /**
             * Each page image can be zoomed between 1x and 2x.
             */
            public PageViewHolder(View v) {
                super(v);
                pageImage = (PhotoView) v.findViewById(R.id.pdf_page_imageview);
                pageImage.setMinimumScale(minScale);
                pageImage.setMaximumScale(maxScale);
                pageImage.setZoomable(true);


            }



        }

    }

    /**
     * Load and render PDF
     */
    private static class PdfLoadTask extends AsyncTask<String, Integer, File> {

        /**
         * A WeakReference, so a running download does not keep the fragment in memory; each
         * callback returns early once it is gone.
         */
        WeakReference<PdfAttachmentSheet> activityRef;
        /**
         * The full original URL is kept so the snackbar action in onPostExecute can pass it to the
         * online viewer.
         */
        private String currentUrl = null;

        PdfLoadTask(PdfAttachmentSheet context) {
            activityRef = new WeakReference<PdfAttachmentSheet>(context);
        }

        @Override
        protected File doInBackground(String... urls) {
            // Runs on a worker thread. It resolves the application context, builds a local file
            // named after the URL, and downloads into it.
            PdfAttachmentSheet frag = activityRef.get();
            if(frag == null) {
                return null;
            }

            Context context = frag.getContext() == null ? null : frag.getContext().getApplicationContext();
            if (context == null) {
                return null;
            }

            AppDatabase db = AppDatabase.getInstance(context);
            currentUrl = urls[0];
            // name is everything after the last '/'. For "a/b/Report.PDF", name is "Report.PDF",
            // extension is ".PDF" and downloadUrl is "a/b/Report". Any other name is treated as ending in
            // ".pdf". replace drops every occurrence of the extension, not only the last one.
            String name = currentUrl.substring(currentUrl.lastIndexOf("/") + 1);
            String extension = name.endsWith(".PDF") ? ".PDF" : ".pdf";
            String downloadUrl = currentUrl.replace(extension, "");

            if (context == null) {
                return null;
            }

            // The local file is named after the URL's last segment with the extension removed, and
            // is placed in the "HOOTCONTENT" folder.
            File file = WelderexHelper.createMusicFile(context, name.replace(extension, ""), "HOOTCONTENT");

            FileDownloader downloader = new FileDownloader(db) {
                @Override
                public void onProgress(int progress) {
                    // At 100 the bar is hidden; below 100 it is made visible if needed and then
                    // updated.
                    if(progress == 100) {
                        frag.webProgressBar.setVisibility(View.GONE);
                    } else {
                        if(frag.webProgressBar.getVisibility() == View.GONE) {
                            frag.webProgressBar.setVisibility(View.VISIBLE);
                        }
                        frag.webProgressBar.setProgress(progress);
                    }
                }

                @Override
                public void onTotalLength(int notificationID) {

                }
            };

            // If the first download fails, a second attempt writes to a file under "Assets" named
            // from downloadUrl without ".aac". That file is returned if it succeeds, else null.
            if (!downloader.download(downloadUrl, file)) {
                if (context == null) {
                    return null;
                }
                file = WelderexHelper.createMusicFile(context, downloadUrl.replace(".aac", ""), "Assets");
                return downloader.download(downloadUrl, file) ? file : null;
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // Runs on the main thread after doInBackground returns, so views can be changed here.
            super.onPostExecute(file);

            PdfAttachmentSheet frag = activityRef.get();
            if(frag == null) {
                return;
            }

            frag.webProgressBar.setVisibility(View.GONE);

            // A null file comes from a failed download or from doInBackground losing the fragment
            // or its context.
            if(file != null) {
                frag.adapter.setCurrentPath(file.getAbsolutePath());
                List<Bitmap> pages = null;
                // An IllegalStateException from PdfRenderer leaves pages null, so no pages are
                // shown, but the download button still becomes active.
                try {
                    pages = frag.renderPages(file, 0, 3);
                } catch (IllegalStateException e) {
                    pages = null;
                }
                if(pages != null) {
                    frag.showPages(frag.renderPages(file, 0, 3));
                }
                frag.downloadButton.setVisibility(View.VISIBLE);
                // The old listener is cleared and a new one set, so the button always saves the
                // file from the latest download.
                frag.downloadButton.setOnClickListener(null);
                frag.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pendingFile is set at click time, just before the permission check that
                        // may lead to savePdfToDownloads.
                        frag.pendingFile = file;
                        frag.checkPermissionsAndSave();
                    }
                });

                // Skipped while paused, because the fragment's view is not in the foreground.
                if(!frag.paused) {
                    SpannableString buttonText = new SpannableString(frag.getResources().getString(R.string.open));
                    // The action text is drawn bold, white and at 1.25 times the normal size.
                    buttonText.setSpan(new RelativeSizeSpan(1.25f), 0, buttonText.length(), 0);
                    buttonText.setSpan(new StyleSpan(Typeface.BOLD), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int color = androidx.core.content.ContextCompat.getColor(frag.getContext(), R.color.white);
                    buttonText.setSpan(new ForegroundColorSpan(color), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Shown for 15000 ms, with a custom duration in place of a LENGTH_* constant.
                    Snackbar snackbar = Snackbar.make(frag.rootView, frag.getResources().getString(R.string.if_you_are_not_able_to_view_this_pdf_properly), 15000);
                    // Loads the online viewer for the original URL, puts the WebView in the slot
                    // the page list held, and swaps the close button for the back button.
                    snackbar.setAction(buttonText, view -> {
                        frag.loadGoogleViewer(currentUrl);
                        frag.rootView.removeView(frag.pagesView);
                        frag.rootView.addView(frag.webView, 1);
                        frag.backButton.setVisibility(View.VISIBLE);
                        frag.closeButton.setVisibility(View.GONE);
                    });
                    // Stored so onPause can dismiss it and the back button can show it again.
                    frag.snackbar = snackbar;
                    frag.snackbar.show();
                }

            } else {
                // A null file hides the download button, so there is nothing to save.
                frag.downloadButton.setVisibility(View.GONE);
                Toast.makeText(frag.getContext(), "File not found",  Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            PdfAttachmentSheet frag = activityRef.get();
            if(frag == null) {
                return;
            }
            // Only the first value is used, as a percentage of the maximum of 100 set in
            // onPreExecute.
            frag.webProgressBar.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PdfAttachmentSheet frag = activityRef.get();
            if(frag == null) {
                return;
            }
            // Runs on the main thread before doInBackground, showing the bar reset to 0 out of
            // 100.
            frag.webProgressBar.setVisibility(View.VISIBLE);
            frag.webProgressBar.setMax(100);
            frag.webProgressBar.setProgress(0);
        }

    }

}
