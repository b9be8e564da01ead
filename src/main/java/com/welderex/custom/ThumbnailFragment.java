/*
 * Shows one post thumbnail in a SimpleDraweeView and sizes the view to the screen. onCreateView
 * picks the source. An eid of 0 loads the local file named by playerInfo. Otherwise an existing
 * external copy under "HootImages/<eid>" is used, and when there is none, MediaUtils loads the
 * remote URL and reports a Uri that picks one of two controllers. The listeners read the host
 * activity's display metrics to fit the image. The listener from createImageListener also resolves
 * a share file and writes its path into contentListener. thumbnailData comes from the constructor
 * or from the saved-state bundle.
 */
package com.welderex.custom;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.welderex.custom.loader.MediaDescriptor;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.ui.PostDetailView;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import java.io.File;

/**
 * The lint check is suppressed for the constructor that takes arguments. On re-creation the
 * framework uses the no-arg constructor, so thumbnailData then comes from the bundle written in
 * onSaveInstanceState.
 */
@SuppressLint("ValidFragment")
public class ThumbnailFragment extends TimerFragment {

	/**
	 * Set in onCreateView for local and cached sources, and replaced by the share file once a
	 * final image loads through createImageListener.
	 */
	File cachedFile;
	private ThumbnailItem thumbnailData;
	/**
	 * Only read in onFinalImageSet, and only when non-null, to receive the cached file's absolute
	 * path as its title.
	 */
	MediaDescriptor contentListener = null;
	/**
	 * For eid 0 this holds the local playerInfo path. Otherwise it holds the remote URL built from
	 * the eid, which is also the key evicted from the disk cache.
	 */
	private String videoUrl = null;
	private View rootView = null;

	/**
	 * Assigned by a cast in onCreateView. Both resizeView methods read its resources, so image
	 * callbacks depend on onCreateView having run.
	 */
	MyFeedsReplyActivity hostActivity;

	public ThumbnailFragment() {

	}

	public ThumbnailFragment(PostDetailView postDetailView) {
		thumbnailData = postDetailView.getThumbDTO();
	}

	/**
	 * Returns a listener that resizes the view on intermediate and final images. On the final
	 * image it also derives a share file from fileUri.
	 */
	private BaseControllerListener createImageListener(final SimpleDraweeView imageView, final Uri fileUri) {

		BaseControllerListener imageListener = new BaseControllerListener() {

			// Fits the view to the full screen size, with the navigation bar's first dimension
			// added back. A portrait image (width not greater than height) is refit when its width
			// differs from the screen width. A landscape image is compared by height in landscape
			// orientation and by width in portrait. When the compared sides already match, fitSize
			// stays the screen size: a 1080x1920 image on a 1080x1920 portrait screen gives an
			// aspect ratio of 1080/1920 = 0.5625.
			public void resizeView(ImageInfo imageInfo, SimpleDraweeView finalImage) {

				if (imageInfo != null) {

					DisplayMetrics metrics = ThumbnailFragment.this.hostActivity.getResources().getDisplayMetrics();
					int deviceWidth = metrics.widthPixels;
					int deviceHeight = metrics.heightPixels;
					int navigationWidth = WelderexHelper.getNavigationBarSize(hostActivity)[0];

					int iWidth = imageInfo.getWidth();
					int iHeight = imageInfo.getHeight();

					// In portrait the value is added to the height, otherwise to the width. For
					// example, a 1080x1794 portrait display with 126 gives 1080x1920.
					if (navigationWidth > 0) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							deviceHeight = deviceHeight + navigationWidth;
						} else {
							deviceWidth = deviceWidth + navigationWidth;
						}
					}

					boolean isLandscape = iWidth > iHeight;

					int fitSize[] = { deviceWidth, deviceHeight };

					if (!isLandscape) {
						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

							// Only this branch, a portrait image in non-portrait orientation,
							// passes true to computeFitDimensions.
							if (iWidth != deviceWidth)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, true);

						} else {
							if (iWidth != deviceWidth)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, false);

						}
					} else {

						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

							if (iHeight != deviceHeight)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, false);
						} else {
							if (iWidth != deviceWidth)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, false);
						}

					}

					// Layout params and aspect ratio are both set from fitSize, so the two stay
					// consistent.
					finalImage.getLayoutParams().height = fitSize[1];
					finalImage.getLayoutParams().width = fitSize[0];
					finalImage.setAspectRatio((float) fitSize[0] / (float) fitSize[1]);

				}

			}

			@Override
			public void onRelease(String id) {

			}

			@Override
			public void onIntermediateImageSet(String id, Object imageInfo) {
				// The listener is raw, so imageInfo arrives as Object and is cast here.
				resizeView((ImageInfo) imageInfo, imageView);
			}

			@Override
			public void onIntermediateImageFailed(String id, Throwable throwable) {

			}

			@Override
			public void onSubmit(String id, Object callerContext) {

			}

			@Override
			public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
				// Any exception here, such as one from resolving the file, is discarded, so
				// contentListener keeps its previous title.
				try {
					resizeView((ImageInfo) imageInfo, imageView);

					// The share file is named "<eid>.webp".
					String fileName = thumbnailData.getEid().toString() + ".webp";
					cachedFile = WelderexHelper.resolveShareFile(fileUri, fileName, imageView.getContext());

					if (contentListener != null)
						contentListener.setTitle(cachedFile.getAbsolutePath());

				} catch (Exception e) {
				}

			}

			@Override
			public void onFailure(String id, Throwable throwable) {
				AppLog.verbose("onfailure thumbFrag", id);

			}
		};

		return imageListener;

	}

	/**
	 * Loads uri as the full-quality request at high priority with progressive rendering. While it
	 * loads, a 480-size remote PNG keyed by contentVersion is shown as the low-res image. The
	 * image is kept on screen if a later load fails.
	 */
	private DraweeController buildDraweeController(Uri uri, final SimpleDraweeView imageView) {

		// Built from contentVersion, not from eid, and shared by both the first controller and the
		// retry.
		final String url = "https://cdnobject.app.example/" + thumbnailData.getContentVersion() + ".png?s=480";

		final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setRequestPriority(Priority.HIGH)
				.setProgressiveRenderingEnabled(true).build();

		BaseControllerListener listenerThumb = new BaseControllerListener<ImageInfo>() {

			public void resizeView(ImageInfo imageInfo, SimpleDraweeView finalImage) {
				if (imageInfo != null) {

					DisplayMetrics metrics = ThumbnailFragment.this.hostActivity.getResources().getDisplayMetrics();
					int deviceWidth = metrics.widthPixels;
					int deviceHeight = metrics.heightPixels;
					int navigationWidth = WelderexHelper.getNavigationBarSize(hostActivity)[0];

					int iWidth = imageInfo.getWidth();
					int iHeight = imageInfo.getHeight();

					if (navigationWidth > 0) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							deviceHeight = deviceHeight + navigationWidth;
						} else {
							deviceWidth = deviceWidth + navigationWidth;
						}
					}

					boolean isLandscape = iWidth > iHeight;

					int fitSize[] = { deviceWidth, deviceHeight };

					if (!isLandscape) {
						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

							if (iWidth != deviceWidth)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, true);

						} else {
							if (iWidth != deviceWidth)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, false);

						}
					} else {

						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

							if (iHeight != deviceHeight)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, false);
						} else {
							if (iWidth != deviceWidth)
								fitSize = WelderexHelper.computeFitDimensions(iWidth, iHeight, deviceWidth, deviceHeight, false);
						}

					}

					finalImage.getLayoutParams().height = fitSize[1];
					finalImage.getLayoutParams().width = fitSize[0];
					finalImage.setAspectRatio((float) fitSize[0] / (float) fitSize[1]);

				}
			}

			@Override
			public void onRelease(String id) {
			}

			@Override
			public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

				resizeView(imageInfo, imageView);

			}

			@Override
			public void onIntermediateImageFailed(String id, Throwable throwable) {
			}

			@Override
			public void onSubmit(String id, Object callerContext) {
			}

			@Override
			public void onFinalImageSet(String id, final ImageInfo imageInfo, Animatable animatable) {
				((GenericDraweeHierarchy) imageView.getController().getHierarchy()).setActualImageScaleType(ScalingUtils.ScaleType.CENTER);

			}

			// Belongs to this listener object. The retry controller reuses the same listener, so a
			// second failure returns here and the controller is rebuilt at most once.
			private boolean retried = false;

			// Rebuilds the controller once with the same requests and this same listener, and
			// replaces the current one.
			@Override
			public void onFailure(String id, Throwable throwable) {

				if (retried)
					return;
				retried = true;

				// retry with the remote thumbnail
				DraweeController controller1 = Fresco.newDraweeControllerBuilder()
						.setLowResImageRequest(ImageRequest.fromUri(url)).setRetainImageOnFailure(true)
						.setImageRequest(request).setOldController(imageView.getController())
						.setControllerListener(this).build();

				imageView.setController(controller1);
			}
		};

		DraweeController controller = Fresco.newDraweeControllerBuilder().setLowResImageRequest(ImageRequest.fromUri(url))
				.setRetainImageOnFailure(true).setImageRequest(request).setOldController(imageView.getController())
				.setControllerListener(listenerThumb).build();

		return controller;

	}

	/**
	 * Builds a non-progressive request with no low-res image and no retry. It is used for local
	 * files and for MediaUtils callbacks with isNotify set.
	 */
	private DraweeController buildDraweeControllerWithListener(Uri uri, BaseControllerListener listener) {

		ImageRequest request1 = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(false).build();

		DraweeController controller1 = Fresco.newDraweeControllerBuilder().setImageRequest(request1)
				.setControllerListener(listener).build();

		return controller1;
	}

	/**
	 * A new hierarchy is built for each onCreateView and applied after each controller is set.
	 */
	private GenericDraweeHierarchy createHierarchy() {

		GenericDraweeHierarchyBuilder builder1 = new GenericDraweeHierarchyBuilder(getResources());
		builder1.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

		GenericDraweeHierarchy drawHeirarchy = builder1.build();

		return drawHeirarchy;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.thumbnail, container, false);

		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		hostActivity = (MyFeedsReplyActivity) getActivity();

		final SimpleDraweeView imageView = (SimpleDraweeView) rootView.findViewById(R.id.post_imag);

		// Covers re-creation through the no-arg constructor, where only the bundle holds the data.
		if (thumbnailData == null && savedInstanceState != null)
			thumbnailData = (ThumbnailItem) savedInstanceState.getSerializable("thumbDTO");

		// Nothing loads when thumbnailData is still null, and the view is returned empty.
		if (thumbnailData != null && isAdded()) {

			final GenericDraweeHierarchy hierarchy = createHierarchy();

			// An eid of 0 marks content that exists only as a local file whose path is in
			// playerInfo.
			if (thumbnailData.getEid().intValue() == 0) {
				videoUrl = thumbnailData.getPlayerInfo();
				cachedFile = new File(videoUrl);
				final Uri uri = Uri.fromFile(cachedFile);

				BaseControllerListener imageListener = createImageListener(imageView, uri);
				DraweeController controller1 = buildDraweeControllerWithListener(uri, imageListener);

				imageView.setController(controller1);
				imageView.setHierarchy(hierarchy);

			} else {
				cachedFile = WelderexHelper.getExternalFileIfExists(rootView.getContext(), "HootImages/"
						+ thumbnailData.getEid().toString());
				videoUrl = "https://cdn.app.example/vid/" + thumbnailData.getEid();

				if (cachedFile == null) {

					// The callback's isNotify flag picks the controller. With false, it uses the
					// retrying controller with the low-res remote PNG. With true, it uses the
					// plain controller whose listener also resolves a share file.
					new MediaUtils() {
						@Override
						public void onImageLoaded(boolean isNotify, Uri uri, int width) {

							DraweeController controller1 = null;
							if (!isNotify)
								controller1 = buildDraweeController(uri, imageView);
							else {
								BaseControllerListener imageListener = createImageListener(imageView, uri);
								controller1 = buildDraweeControllerWithListener(uri, imageListener);
							}

							imageView.setController(controller1);
							imageView.setHierarchy(hierarchy);
						}

					}.loadImage(videoUrl, rootView.getContext());

				} else {

					// The remote entry is evicted so that the local copy, loaded through a file
					// URI below, is the one kept.
					Fresco.getImagePipeline().evictFromDiskCache(ImageRequest.fromUri(videoUrl));

					final Uri uri = Uri.fromFile(cachedFile);
					BaseControllerListener imageListener = createImageListener(imageView, uri);
					DraweeController controller1 = buildDraweeControllerWithListener(uri, imageListener);

					imageView.setController(controller1);
					imageView.setHierarchy(hierarchy);
				}

			}

		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// thumbnailData is written before super so that onCreateView can read it back under
		// "thumbDTO" after re-creation.
		outState.putSerializable("thumbDTO", thumbnailData);
		super.onSaveInstanceState(outState);
	}

}
