/*
 * Shows a posted link in a bottom sheet, or sends it to another screen without showing the sheet.
 * show() checks the URL in a fixed order: Twitter links go to the Twitter app when it is installed
 * and enabled, YouTube links go to PipYoutubeActivity, "/pdf/" links turn on PDF mode, and
 * content-type URLs go to AudioPlayerActivity. The flags set there (showWebView, embedPlaying,
 * videoId, pdfMode) are read later by onCreateView, the WebViewClient and onResume. On each resume
 * the sheet either loads the URL into the WebView, or starts PdfLoadTask, which downloads the file
 * on a pool thread and renders up to 16 pages as bitmaps into PdfPagesAdapter. The close button
 * and hiding the sheet both call listener.onClose().
 */
package com.welderex.webviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welderex.custom.AspectRatioImageView;
import com.welderex.database.AppDatabase;
import com.welderex.utils.AppLog;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.FileUtils;
import com.live.hootout.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UrlAttachmentSheet extends BottomSheetDialogFragment {
	/**
	 * Called when the close button is tapped or the sheet reaches STATE_HIDDEN. The sheet does not
	 * dismiss itself on those paths.
	 */
	public interface CloseListener {
		void onClose();
	}

	/**
	 * Replaced by setUrl. show() and reloadContent() do nothing with it when it is null or empty.
	 */
	private String url = "about:blank";
	/**
	 * Set by newInstance and again in onAttach, so a recreated sheet uses its current activity. show() and
	 * reloadContent() cast it back to AppCompatActivity to start activities, so newInstance must
	 * run before either.
	 */
	private CloseListener listener;
	private RelativeLayout rootView;
	private NestedScrollingWebView webView;
	private TextView closeButton;
	private ProgressBar progressBar;
	private ProgressBar pdfProgressBar;
	private BottomSheetBehavior sheetBehavior;

	private NestedScrollView pdfScroller;private RecyclerView pdfRecyclerView;
	private LinearLayoutManager pdfLayoutManager;
	private PdfPagesAdapter pdfAdapter;
	
	/**
	 * Reset by each show() call. The checks "showWebView || !embedPlaying || videoId == null" in
	 * onCreateView, shouldOverrideUrlLoading and onResume decide between the plain page and the
	 * inline YouTube embed.
	 */
	boolean embedPlaying = false;
	boolean showWebView = true;
	String videoId = null;
	/**
	 * True only for URLs containing "/pdf/". onResume then calls showPdf instead of loading the
	 * WebView.
	 */
	boolean pdfMode = false;

	/**
	 * The cast throws ClassCastException if the activity does not implement CloseListener.
	 */
	public static UrlAttachmentSheet newInstance(String url, AppCompatActivity activity) {
		UrlAttachmentSheet imageFragment = new UrlAttachmentSheet();

		imageFragment.setUrl(url);
		imageFragment.listener = (CloseListener) activity;

		return imageFragment;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// A context that does not implement CloseListener leaves the listener from newInstance as
		// it was.
		if (context instanceof CloseListener) {
			listener = (CloseListener) context;
		}
	}

	/**
	 * Returns a new list of page bitmaps, or null if opening or rendering throws. A zero-page file
	 * gives an empty list. Each bitmap uses the page's own size at 4 bytes per pixel, so a 612x792
	 * page takes 612*792*4 = 1,938,816 bytes.
	 */
	private List<Bitmap> renderPdfPages(File file) {
		List<Bitmap> emptyList = null;
		ParcelFileDescriptor fileDescriptor = null;
		PdfRenderer pdfRenderer = null;
		PdfRenderer.Page page = null;

		try {
			fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			if ( fileDescriptor != null) {
				pdfRenderer = new PdfRenderer(fileDescriptor);
				int pageCount = pdfRenderer.getPageCount();

				// At most the first 16 pages are rendered
				List<Bitmap> pageImages = new ArrayList<>();
				// Caps output at 16 pages: a 20-page file yields 16 bitmaps, a 3-page file yields
				// 3.
				for (int i = 0; i < pageCount && i < 16; i++) {
					page = pdfRenderer.openPage(i);
					int newWidth = page.getWidth();

					int newHeight = page.getHeight();

					Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
					Canvas writer = new Canvas(bitmap);
					// render() draws on top of the existing pixels, so the white fill gives pages
					// with transparent areas a white background.
					writer.drawColor(Color.WHITE);
					writer.drawBitmap(bitmap, 0, 0, null);
					page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					pageImages.add(bitmap);
					// PdfRenderer allows only one open page at a time, so each page must be closed
					// before the next openPage. Setting it to null stops the finally block from
					// closing it twice.
					page.close();
					page = null;
				}
				// Closing the renderer also closes the descriptor it was given, so both are nulled
				// to skip the cleanup in finally.
				pdfRenderer.close();
				pdfRenderer = null;
				fileDescriptor = null;
				List<Bitmap> list = new ArrayList<>();
				if (pageImages.size() > 0) {
					list.addAll(pageImages);
				}
				return list;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (page != null) {
				page.close();
			}
			// Closes the descriptor directly only when no renderer took ownership of it.
			if (pdfRenderer != null) {
				pdfRenderer.close();
			} else if (fileDescriptor != null) {
				try {
					fileDescriptor.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Null here means failure. A successful render returns a list, even if it is empty.
		return emptyList;
	}

	/**
	 * Does nothing for a null or empty page list, or before onCreateView has built the list views.
	 * The touch listener reads sheetBehavior, which is assigned in the dialog's show listener.
	 */
	private void showPdfPages(List<Bitmap> pages) {
		if(pages != null && pages.size() > 0 && pdfRecyclerView != null && pdfLayoutManager != null && pdfAdapter != null){
			pdfAdapter.replacePages(pages);
			pdfAdapter.notifyDataSetChanged();
			pdfRecyclerView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
						// When the sheet is expanded and the list can scroll, the parent is told
						// not to intercept, so the drag scrolls the pages. Otherwise the parent
						// may take the gesture and move the sheet.
						case MotionEvent.ACTION_DOWN:
							// Disallow the touch request for parent scroll on touch of child view
							if(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
								if(v.canScrollVertically(1) || v.canScrollVertically(-1)){
									v.getParent().requestDisallowInterceptTouchEvent(true);
								} else {
									v.getParent().requestDisallowInterceptTouchEvent(false);
								}
							} else {
								v.getParent().requestDisallowInterceptTouchEvent(false);
							}
							break;
						case MotionEvent.ACTION_UP:
							// Allow ScrollView to intercept touch events.
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}

					// Handle RecyclerView touch events.
					v.onTouchEvent(event);
					return true;
				}
			});
		}
	}

	private void loadPdfAsync(String url) {
		PdfLoadTask task = new PdfLoadTask(this);
		// THREAD_POOL_EXECUTOR runs the download in parallel instead of on AsyncTask's default
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	private void showPdf(String url) {
		// Hides the WebView and shows the page list before the download starts. pdfScroller stays
		// hidden.
		webView.setVisibility(View.GONE);
		pdfRecyclerView.setVisibility(View.VISIBLE);
		loadPdfAsync(url);
	}

	private String buildTwitterUrl(String url) {
		Uri uri = Uri.parse(url);
		String userId = null;
		String statusId = null;

		if (url.contains("/status/")) {
			// Link to a single tweet
			try {
				List<String> paths = uri.getPathSegments();
				// Keeps looping after a match, so the segment after the last "status" wins.
				for (int k = 0; k < paths.size(); k++) {
					if (paths.get(k).equals("status")) {
						statusId = paths.get(k + 1);
					}
				}
			} catch (Exception e) {

			}
			if (statusId != null) {
				return "twitter://status?id=" + statusId;
			}
		} else {

			try {
				userId = uri.getPathSegments().get(0);
			} catch (Exception e) {

			}
			if (userId != null) {
				return "twitter://user?id=" + userId;
			}
		}

		return null;
	}

	/**
	 * "watch?v=abc" returns "abc" from the v query parameter. "youtu.be/abc" returns "abc" as the
	 * first path segment. Without v, the first segment is returned whatever it is, and null is
	 * returned only when there is no path.
	 */
	private String extractYoutubeId(String url) {
		Uri uri = Uri.parse(url);

		if (uri.getQueryParameter("v") != null) {
			return uri.getQueryParameter("v");
		} else {
			String embeddedYoutubeId = null;
			try {
				embeddedYoutubeId = uri.getPathSegments().get(0);
			} catch (Exception e) {

			}
			if (embeddedYoutubeId != null) {
				return embeddedYoutubeId;
			}
		}
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppLog.verbose("FRAGMENT_LIFECYCLE", "onCreateDialog()");

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Sets the sheet's enter and exit animation style on the dialog window.
		params.windowAnimations = R.style.BottomSheetWindowAnimation;
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		AppLog.verbose("FRAGMENT_LIFECYCLE", "custom show()");
		embedPlaying = false;
		videoId = null;
		showWebView = true;
		pdfMode = false;
		if (!TextUtils.isEmpty(url)) {
			Intent intent = null;
			if (url.contains("twitter.com") || url.contains("twitter.co.in")) {

				String twitterUrl = buildTwitterUrl(url);

				if (twitterUrl != null) {
					try {
						PackageManager pm = ((AppCompatActivity) listener).getApplicationContext().getPackageManager();
						ApplicationInfo ai = pm.getPackageInfo("com.twitter.android", 0).applicationInfo;
						if (ai.enabled) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
							// Needed because the intent is started with the application's package
							// manager context path rather than from inside the sheet.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							showWebView = false;
							((AppCompatActivity) listener).startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (url.contains("youtube.com") || url.contains("youtu.be")) {
				try {
					videoId = extractYoutubeId(url);

					if (videoId != null) {
						intent = new Intent(((AppCompatActivity) listener).getApplicationContext(),PipYoutubeActivity.class);
						intent.putExtra("videoId", videoId);
						((AppCompatActivity) listener).startActivity(intent);
						embedPlaying = false;
						showWebView = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (url.contains("/pdf/")) {
				pdfMode = true;
				showWebView = false;
			} else if (ContentTypeUrls.hasContentType(url)) {
				String inputUrl = ContentTypeUrls.stripContentType(url);
				intent = new Intent(((AppCompatActivity) listener).getApplicationContext(),AudioPlayerActivity.class);
				intent.putExtra("AUDIO_URL", inputUrl);
				((AppCompatActivity) listener).startActivity(intent);
				embedPlaying = false;
				showWebView = false;
			}

		}
		// Links handed to another activity skip super.show, so the sheet never appears for them.
		if (showWebView || embedPlaying || pdfMode) {
			AppLog.verbose("FRAGMENT_LIFECYCLE", "super.show()");
			super.show(manager,tag);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Matches "twitter" more loosely than show() does. If buildTwitterUrl returns null, nothing is
	 * loaded. Both the installed and missing-app paths load the URL into the WebView. A "/pdf/"
	 * URL falls through to the last branch and is also loaded into the WebView.
	 */
	public void reloadContent() {
		if (! TextUtils.isEmpty(url)) {
			if (url.contains("twitter")) {
				String twitterUrl = buildTwitterUrl(url);

				if (twitterUrl != null) {
					try {
						PackageManager pm = ((AppCompatActivity) listener).getApplicationContext().getPackageManager();

						ApplicationInfo ai = pm.getPackageInfo("com.twitter.android", 0).applicationInfo;
						if (ai.enabled) {
							if (webView != null)
								webView.loadUrl(url);
						}
					} catch (Exception e) {
						if (webView != null)
							webView.loadUrl(url);
					}
				}
			} else if (url.contains("youtube") || url.contains("youtu.be")) {
				// Do nothing
			} else if (ContentTypeUrls.hasContentType(url)) {
				// The sheet is not displayed for content types
			} else {
				if (webView != null) {
					webView.loadUrl(url);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set before the dialog is created, so it is set here in onCreate.
		setStyle(STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
		AppLog.verbose("FRAGMENT_LIFECYCLE", "onCreate()");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		AppLog.verbose("FRAGMENT_LIFECYCLE", "onCreateView()");

		View v = inflater.inflate(R.layout.fragment_posted_url_attachment_view, container, false);
		closeButton = v.findViewById(R.id.btn_close_content_webview);
		// Only notifies the listener. Closing the sheet is left to the host.
		closeButton.setOnClickListener(view -> listener.onClose());

		pdfScroller = v.findViewById(R.id.pdf_view_scroller);
		AspectRatioImageView pdfPage = v.findViewById(R.id.pdf_image_view);
		pdfScroller.setVisibility(View.GONE);

		pdfRecyclerView = v.findViewById(R.id.pdf_recyclerview);
		pdfLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		// Starts empty. PdfLoadTask fills it through showPdfPages once rendering finishes.
		pdfAdapter = new PdfPagesAdapter(null);
		pdfRecyclerView.setLayoutManager(pdfLayoutManager);
		pdfRecyclerView.setAdapter(pdfAdapter);

		pdfProgressBar = v.findViewById(R.id.pdf_progress_bar);
		pdfProgressBar.setVisibility(View.GONE);

		progressBar = v.findViewById(R.id.progress_webview_loading);
		progressBar.setVisibility(View.GONE);

		rootView = v.findViewById(R.id.root_view);
		webView = v.findViewById(R.id.content_webview);
		// The background is transparent only when an embed is playing with a video id and
		// showWebView is false. Every other case gets white.
		if (showWebView || !embedPlaying || videoId == null) {
			rootView.setBackgroundColor(getResources().getColor(R.color.white));
			webView.setBackgroundColor(getResources().getColor(R.color.white));
		} else if (embedPlaying && videoId != null) {
			rootView.setBackgroundColor(getResources().getColor(R.color.transparent));
			webView.setBackgroundColor(getResources().getColor(R.color.transparent));
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(1);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				// In normal mode, every navigation is loaded into this same WebView and reported
				// as handled. Otherwise false lets the WebView load it by default.
				if (showWebView || !embedPlaying || videoId == null) {
					view.loadUrl(request.getUrl().toString());
					return true;
				} else {
					return false;
				}
			}
		});

		// Alerts are confirmed and confirms and prompts are cancelled at once, so no JavaScript
		// dialog ever appears and the waiting script carries on.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				result.cancel();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setProgress(newProgress);
			}
		});

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);

		// By this point DialogFragment has already created the dialog while inflating the view, so
		// requireDialog() returns it here.
		requireDialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
						.findViewById(R.id.design_bottom_sheet);
				// Assigned only once the dialog is shown. The PDF touch listener depends on it.
				sheetBehavior = BottomSheetBehavior.from(bottomSheet);

				sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
					@Override
					public void onSlide(View bottomSheet, float slideOffset) {    }

					@Override
					public void onStateChanged(View bottomSheet, int newState) {
						// Swiping the sheet away is reported just like the close button.
						if (newState == BottomSheetBehavior.STATE_HIDDEN) {
							listener.onClose();
						}
					}
				});
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nulling the WebView makes the later null checks in onPause and reloadContent skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.verbose("FRAGMENT_LIFECYCLE", "onResume()");
		if (showWebView || !embedPlaying || videoId == null) {
			if (pdfMode) {
				pdfProgressBar.setVisibility(View.VISIBLE);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pdfProgressBar.setVisibility(View.GONE);
					}
				}, 2000);
				showPdf(url);
			} else {
				webView.loadUrl(url);
			}
		} else if (embedPlaying && videoId != null) {
			// Padding-bottom 56.25% is 9/16, which keeps the iframe at a 16:9 ratio across the
			// full width. The video id is inserted directly into the iframe's src.
			final String embeddedYoutubeElem = "<html>" +
					"<style>" +
					"div {\n" +
					"\tposition: relative;\n" +
					"\tpadding-bottom: 56.25%; /* 16:9 */\n" +
					"\tpadding-top: 25px;\n" +
					"\theight: 0;\n" +
					"\tborder-radius: 8px;\n" +
					"\toverflow: hidden;\n" +
					"}\n" +
					"iframe {\n" +
					"\tposition: absolute;\n" +
					"\ttop: 0;\n" +
					"\tleft: 0;\n" +
					"\twidth: 100%;\n" +
					"\theight: 100%;\n" +
					"}" +
					"</style>" +
					"<body>" +
					"<div>" + "<iframe src='https://www.youtube.com/embed/" + videoId + "?wmode=transparent&amp;rel=0&autoplay=1' autoplay='1'" +
					" frameborder='0' allow='autoplay'" +
					" ></iframe></div></body></html>";
			webView.loadData(embeddedYoutubeElem, "text/html", "utf-8");
		}
	}

	/**
	 * Holds the sheet only through a weak reference, so a pending download does not keep it alive.
	 * Each callback returns early once the sheet has been collected.
	 */
	private static class PdfLoadTask extends AsyncTask<String, Integer, File> {
		WeakReference<UrlAttachmentSheet> activityRef;

		PdfLoadTask(UrlAttachmentSheet context) {
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected File doInBackground(String... strings) {
			UrlAttachmentSheet fragment = activityRef.get();
			if (fragment == null) {
				return null;
			}

			String urlFromApi = strings[0];
			String fileName = null;
			String downloadUrl = null;
			AppDatabase database = AppDatabase.getInstance(fragment.getContext());

			// For ".../pdf/report.pdf", fileName becomes "report" and downloadUrl becomes
			// ".../pdf/report". replace() removes every ".pdf" in the string, not only the suffix.
			int lastSlash = urlFromApi.lastIndexOf("/");
			fileName = urlFromApi.substring(lastSlash + 1);
			downloadUrl = urlFromApi.replace(".pdf", "");
			fileName = fileName.replace(".pdf", "");
			File file = FileUtils.createMusicFile(fragment.getContext(), fileName, "HOOTASSETS");
			// On 100 the progress bar is hidden. Any other value shows the bar if it is hidden and
			// sets the progress.
			FileDownloader downloader = new FileDownloader(database) {
				@Override
				public void onProgress(int progress) {
					if (progress == 100){
						fragment.progressBar.setVisibility(View.GONE);
					} else {
						if(fragment.progressBar.getVisibility() == View.GONE) {
							fragment.progressBar.setVisibility(View.VISIBLE);
						}
						fragment.progressBar.setProgress(progress);
					}
				}

				@Override
				public void onTotalLength(int progress) {
				}
			};
			// If the first download fails, it is retried into a file named from downloadUrl minus
			// ".aac", under "Assets". The retry result is ignored, and the file is returned either
			// way.
			if (!downloader.download(downloadUrl, file)) {
				// Retry into a file in the Assets folder
				file = FileUtils.createMusicFile(fragment.getContext(), downloadUrl.replace(".aac",
						""), "Assets");
				downloader.download(downloadUrl, file);
			}
			return file;
		}

		@Override
		protected void onPostExecute(File file) {
			super.onPostExecute(file);

			UrlAttachmentSheet fragment = activityRef.get();
			if (fragment == null) {
				return;
			}
			fragment.progressBar.setVisibility(View.GONE);

			if (file != null) {
				List<Bitmap> pages = fragment.renderPdfPages(file);
				fragment.showPdfPages(pages);
			} else {
				Toast.makeText(fragment.getContext(), "File null", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			UrlAttachmentSheet fragment = activityRef.get();
			if (fragment == null) {
				return;
			}
			fragment.progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			UrlAttachmentSheet fragment = activityRef.get();
			if (fragment == null) {
				return;
			}

			fragment.progressBar.setVisibility(View.VISIBLE);
			fragment.progressBar.setMax(100);
			fragment.progressBar.setProgress(0);
		}
	}

	/**
	 * Keeps its own copy of the pages. replacePages ignores null or empty input, so a failed
	 * render leaves the earlier pages in place. The caller must call notifyDataSetChanged after
	 * replacing.
	 */
	private class PdfPagesAdapter extends RecyclerView.Adapter<PdfPagesAdapter.PageViewHolder> {
		private List<Bitmap> pages = null;

		public PdfPagesAdapter(List<Bitmap> pages) {
			// The field is always null at this point, so the list is created and any given pages
			// are copied into it.
			if(this.pages == null) this.pages = new ArrayList<>();
			if(pages != null && pages.size() > 0) this.pages.addAll(pages);
		}

		@Override
		public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
			// Reads the holder's adapter position, which during binding matches the position
			// argument.
			int index = holder.getAdapterPosition();
			Bitmap page = pages.get(index);
			holder.pageView.setImageBitmap(page);
		}

		public void replacePages(List<Bitmap> list) {
			if (list != null && list.size() > 0) {
				pages.clear();
				pages.addAll(list);
			}
		}

		@Override
		public int getItemCount() {
			return pages.size();
		}

		@NonNull
		@Override
		public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View noteView = inflater.inflate(R.layout.pdf_page_item, parent, false);

			return new PageViewHolder(noteView);
		}

		public class PageViewHolder extends RecyclerView.ViewHolder {
			public ImageView pageView = null;

			public PageViewHolder(@NonNull View itemView) {
				super(itemView);
				pageView = itemView.findViewById(R.id.pdf_page_imageview);
			}
		}
	}
}
