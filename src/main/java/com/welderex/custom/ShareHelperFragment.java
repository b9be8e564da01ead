/*
 * Shows three buttons that share shareContent through ACTION_SEND: to WhatsApp, to Instagram, or
 * to any app through a chooser. shareContent is a public field and must be set before any button
 * is clicked. Its title becomes the text and subject, and its description picks a video or image
 * MIME type. Its url is treated as a local file path. The "all" button shares videos as they are
 * but first re-encodes images to a WebP file on external storage.
 */
package com.welderex.custom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welderex.custom.loader.MediaDescriptor;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareHelperFragment extends TimerFragment {
	
	private Button whatsappButton;
	private Button instagramButton;
	private Button otherButton;
	/**
	 * The buttons read getTitle, getDescription and getUrl from this, so a null value here throws
	 * inside the click handlers, which then show a toast.
	 */
	public MediaDescriptor shareContent;
	
	/**
	 * "instagram" targets the Instagram package, "all" leaves the package unset, and any other
	 * value targets WhatsApp. An intent is always returned, so a missing target app only shows up
	 * when startActivity throws.
	 */
	private Intent  buildShareIntent(String intentType) {
		String packageName ="com.whatsapp";
		
		if (intentType.equals("instagram")) {
			packageName = "com.instagram.android";
		}
		
		Intent defaultIntent = new Intent(android.content.Intent.ACTION_SEND);
		defaultIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent.getTitle());
		defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		// A null description throws NullPointerException here; "Video" and "VIDEO" also count as
		// video.
		if(shareContent.getDescription().equalsIgnoreCase("video")){
		defaultIntent.setType("video/*");
		}
		else
		defaultIntent.setType("image/*");
		
		defaultIntent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
	
		// restrict to the target app unless sharing to all
		if (!intentType.equals("all")) {
			defaultIntent.setPackage(packageName);
		}

		// The url is used as an absolute file path, so it becomes a file URI.
		Uri shareUri = Uri.parse("file:///"+shareContent.getUrl());
		defaultIntent.putExtra(Intent.EXTRA_STREAM,shareUri);
		return defaultIntent;
	}
	

	/**
	 * Targets apps the same way as buildShareIntent, but re-encodes the image at url as WebP at
	 * quality 100 into one fixed external-storage file and shares that file. Each call overwrites
	 * that file. A write failure is logged, and null is returned.
	 */
	private Intent  buildShareIntentWithImage(String intentType) {
		
		 final String albumPath = Environment.getExternalStorageDirectory() + "/myPhoto.webp";
		
		String packageName ="com.whatsapp";
		
		if (intentType.equals("instagram")) {
			packageName = "com.instagram.android";
		}
		
		Intent defaultIntent = new Intent(android.content.Intent.ACTION_SEND);
		defaultIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent.getTitle());
		

		if(shareContent.getDescription().equalsIgnoreCase("video")){
		defaultIntent.setType("video/*");
		}
		else
		defaultIntent.setType("image/*");
		
		
		if (!intentType.equals("all")) {
			defaultIntent.setPackage(packageName);
		}

		
		// decodeFile returns null for an unreadable or non-image file, and the compress call below
		// then throws. The click handler's catch turns that into a toast.
		Bitmap bitmap = BitmapFactory.decodeFile(shareContent.getUrl());
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    File f = new File(albumPath);
	    
	    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bytes);
	    try {
			// createNewFile returns false when the file already exists, but the stream below
			// truncates it either way.
			f.createNewFile();
			 //write the bytes in file
		    FileOutputStream fo;
			fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A null return makes the "all" handler show the "couldn't find file" toast instead of
			// opening the chooser.
			return null;
		}
	   
	    // The URI points at the re-encoded copy, not at the original file.
	    Uri shareUri = Uri.fromFile(f);
	    defaultIntent.putExtra(Intent.EXTRA_STREAM,shareUri);

		return defaultIntent;
		
	}

	/**
	 * The button fields must already be bound, which onCreateView does just before calling this.
	 */
	private void setClickListeners() {
		otherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {
					Intent shareIntent;
					
					// Only a "video" description, in any case, shares the original file. Every other
					// description goes through the WebP re-encode.
					if(!shareContent.getDescription().equalsIgnoreCase("video")) 
						shareIntent = buildShareIntentWithImage("all");
					else
						shareIntent = buildShareIntent("all");
					
					
					if (shareIntent != null) {
						// The chooser lets the user pick any app, since the "all" intent has no
						// package set.
						startActivity(Intent.createChooser(shareIntent,
								"Share to.."));
					} else {
						AppUtils.showLongToast(
								"Sorry, we coundn't find file on your phone",
								getActivity());
					}
				} catch (Exception e) {
					// Any exception on this path, such as a failed decode, shows this toast text.
					AppUtils.showLongToast(
							"Sorry, we coundn't find Instagram on your phone",
							getActivity());
					e.printStackTrace();
				}

			}

		});

		instagramButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent shareIntent = buildShareIntent("instagram");
					if (shareIntent != null) {
						// If Instagram isn't installed, startActivity throws
						// ActivityNotFoundException, which the catch below turns into a toast.
						startActivity(shareIntent);

					} else {
						AppUtils.showLongToast(
								"Sorry, we coundn't find Instagram on your phone",
								getActivity());
					}
				} catch (Exception e) {
					AppUtils.showLongToast(
							"Sorry, we coundn't find Instagram on your phone",
							getActivity());
					e.printStackTrace();
				}

			}

		});

		whatsappButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent sendIntent = buildShareIntent("whatsapp");
					if (sendIntent != null) {
						// If WhatsApp isn't installed, startActivity throws, and the catch shows a
						// toast.
						startActivity(sendIntent);
					} else {
						AppUtils.showLongToast(
								"Sorry, we coundn't find Whatsapp on your phone",
								getActivity());
					}
				} catch (Exception e) {
					AppUtils.showLongToast(
							"Sorry, we coundn't find Whatsapp on your phone",
							getActivity());
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to its
		// container.
		View root = inflater.inflate(R.layout.share_helper, container, false);

		whatsappButton = (Button) root.findViewById(R.id.whatsappIntent);
		instagramButton = (Button) root.findViewById(R.id.instagramIntent);
		otherButton = (Button) root.findViewById(R.id.otherIntent);

		whatsappButton.setText(R.string.icon_whatsapp);
		instagramButton.setText(R.string.icon_instagram);
		otherButton.setText(R.string.icon_share);
		
		// This must come after findViewById, because the listeners are set on these button fields.
		setClickListeners();
		
		return root;
	}
}
