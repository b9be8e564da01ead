package com.welderex.utils.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.welderex.custom.ConnectionSpecProvider;
import com.welderex.custom.loader.ImageAsset;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.model.SettingDTO;
import com.welderex.model.SocialInfo;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import f.g.e.f_2;
import f.g.e.l_2;
import f.g.e.o;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import k.a0;
import k.b0;
import k.c0;
import k.s;
import k.v;
import k.w;
import k.x;

import m.a.b.k0.j_2;
import m.a.b.p0.h_2;
import m.a.b.q0.k.m_2;
import m.a.b.t;
import m.a.b.t0.e_2;

/**
 * Handles one upload per intent on the IntentService worker thread. The fields keep their values
 * between intents. loadUploadParams overwrites them only when a PostContent extra arrives.
 */
public class UploadService extends IntentService {

	public UploadService() {
		super("");
		Calendar.getInstance();
	}

	Context context = null;
	private PostContent uploadParams;

	ThumbnailItem post = null;
	String videoPath;
	String title = null;
	String contentType = null;
	String uploadReply = null;
	String screenshotPath = null;
	String switchValue = null;
	String channels = null;

	private d.o.a.a broadcastManager = null;

    /**
     * Writes one form part framed by the "*****" boundary. This must match the boundary declared
     * in the Content-Type header in uploadVideo. It returns the same stream so calls can be
     * chained.
     */
    private DataOutputStream writeFormField(DataOutputStream request,
            String key, String value) throws IOException {
        request.writeBytes("--" + "*****" + "\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
        request.writeBytes("\r\n");
        request.writeBytes(value + "\r\n");
        request.writeBytes("--" + "*****" + "\r\n");
        return request;
    }
    
    /**
     * Posts the JSON fields plus the image as form parts. Returns the response body with line
     * breaks removed. Returns null if the call fails, the response is unsuccessful, or the body is
     * the literal "null".
     */
    private String uploadImage(
			String jsonString,
			ImageAsset asset) {
		
		String imageUrl=null;
                
        Bitmap bmp = asset.getBitmap();
        byte[] byt = null;  
        // A bitmap takes precedence over raw data and is re-encoded as WebP at quality 100.
        if(bmp != null) {
         	byt = compressToWebp(bmp);
        } else {
        	byt = asset.getData();
        }  
        
		v MEDIA_TYPE_PNG = v.a("image/jpg");
		
		w.a bodyBuilder = new w.a()
			      .a(w.h);

		o node=null;
		// If parsing fails, the error is only printed and the request goes out with just the file
		// part.
		try {
			node = WelderexHelper.parseJsonObject(jsonString);
			for(Map.Entry<String, l_2> entry: node.v()){
				String hdr = "Content-Disposition";
				String hdrval ="form-data; name=\""+entry.getKey()+"\"";
				bodyBuilder.a(s.a(hdr, hdrval), b0.a(null, WelderexHelper.jsonElementToString(entry.getValue())));
			
			}
        
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		asset.getName();
		
		String hdr = "Content-Disposition";
		String posthdr = "\""+"filecontent"+"\"";
		String hdrval ="form-data; name="+posthdr;
		
	
		// The file part goes last, after all JSON fields, under the name "filecontent".
		bodyBuilder.a(s.a(hdr, hdrval), b0.a(MEDIA_TYPE_PNG, byt));
				      
		w requestBody = bodyBuilder.a();
		
		String UPLOAD_URL = "https://app.example/webmaths/uploadblob";
		x client = Application.getHttpClient();
		// A new client is built for every call. If building it throws, the shared client from
		// Application is used instead.
		try {
			ConnectionSpecProvider sp=new ConnectionSpecProvider(this);
			x.a clientb= new x().I();
		    clientb.a(2L,TimeUnit.MINUTES);
		    clientb.c(5L,TimeUnit.MINUTES);
		    clientb.b(7L,TimeUnit.MINUTES);
		    clientb.c(true);
		    clientb.a(sp.getConnectionSpecs());
			clientb.a(true);
			client=clientb.a();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		
		a0.a reqb= new a0.a();
		reqb.b("Connection", "Keep-Alive");
		reqb.b("Content-Encoding", "identity");
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)";
		reqb.b("User-Agent", userAgent);
		reqb.b(UPLOAD_URL);
		reqb.c(requestBody);
		
	    a0 request = reqb.a();
	    String strResponse = null;
	    try {
	    	c0 response=null;
	    	
	    	response =client.a(request).C();
	    	if (response.j()) {
	    	    
	    	    strResponse=response.a().e();
	    	    
    	    	// Line breaks are stripped so the body can be used as a single URL value.
    	    	strResponse = strResponse.replaceAll("\r", "");
    	    	strResponse = strResponse.replaceAll("\n", "");
    	    	
	    	    if(strResponse != null) {
	    	    	if(!strResponse.equals("null")) {
				    		imageUrl = strResponse;
	    	    	}
	    	    }
	    	  } 
	    	 
	    	}  catch (IOException e) {
	    	e.printStackTrace();
	    	}
	    	catch (Exception  e) {
	        e.printStackTrace();
	    	}
		
    	// This runs even when imageUrl is null, so load() must accept null.
    	asset.load(imageUrl);

		return 	imageUrl;
	}

	/**
	 * Type 8508 sends fileType "profileImage" and 8509 sends "groupImage". Any other type sends no
	 * fileType. The "NO_GROUP_ID" value, like null, leaves out otherId.
	 */
	private void uploadBitmap(Bitmap bmp, int type, String groupId) {
        o returnObject = new o();

    	try {
    		
    		returnObject.a("fileName", "recent_pic");
    		String EXPFileType = "IMG";
    		returnObject.a("EXPFileType", EXPFileType);
			// request codes for the profile picture and the group background
			if(type == 8508) {
				String fileType = "profileImage";				
				returnObject.a("fileType", fileType);
			} else if (type == 8509){
				String fileType = "groupImage";
				returnObject.a("fileType", fileType);
			}
			
			if(groupId != null && !groupId.equals("NO_GROUP_ID")) {				
				returnObject.a("otherId", groupId);
			}

		  	returnObject.a("uId", AppUtils.userPrefix);	
    		returnObject.a("client", "Android");
		} catch (Exception e) {
		  e.printStackTrace();
		}	
    	
		ImageAsset imageLoader =
		        new ImageAsset() {
		          
		          @Override
		          public void load(String imguniqurl) {
		        	  String tempUrl = null;
		        	  if(imguniqurl != null && !imguniqurl.contains("userprofileimg/")) {
		        		  tempUrl = MediaUtils.buildImageUrl(imguniqurl, false);
		        	    }
		       
		        	  // The timestamp makes the URL different on every upload, so a cache keyed by
		        	  // URL won't return the previous picture.
		        	  tempUrl += "?t="+ System.currentTimeMillis();

		    try {
		    	f_2 gson = new f_2();
				SharedPreferences userTypePref = AppUtils.getAppContext(context).getSharedPreferences("Settings", Context.MODE_PRIVATE);
				String settingDataJson = WelderexHelper.getPrefString("Settings", "SettingDTO", context);
				// An empty stored string is treated as missing, and a fresh SettingDTO is created.
				settingDataJson = (settingDataJson == null || settingDataJson.equals(""))?null:settingDataJson;
				SettingDTO settingDto = (settingDataJson == null)?null:gson.a(settingDataJson,SettingDTO.class);

				SharedPreferences.Editor e= userTypePref.edit();
				settingDto = (settingDto == null)?new SettingDTO():settingDto;
				settingDto.setProfPicURL(tempUrl);
				e.putString("SettingDTO",gson.a(settingDto));
				// commit() blocks until the write finishes. That is acceptable here because this
				// runs on the service's worker thread.
				e.commit();  

				AppUtils.debugLogging=true;


				// The broadcast is sent after the settings are saved, so receivers that read them
				// see the new URL.
				broadcastUploadResult(tempUrl);

				SocialInfo socialLoginInfo = SocialAccountStore.getSocialInfo("loginmain", context);
				if(socialLoginInfo != null) { 
					socialLoginInfo.setProfilePic(tempUrl);
					AppLog.verbose("afterupload", socialLoginInfo.getProfilePic() +"   ----   "+imguniqurl);
					SocialAccountStore.replaceSocialInfo("loginmain", socialLoginInfo, context);
				}	
				
			   } catch (Exception e1) {
				e1.printStackTrace();
			   }
              
		          }
		        };
		
        
		imageLoader.setBitmap(bmp);
		imageLoader.setName("recent_pic.webp");
        imageLoader.setSource("image/webp");
        imageLoader.setCaption("image");
        
        // When offline, only a toast is shown. Nothing is uploaded and no broadcast is sent.
        if( AppUtils.isNetworkAvailable (context) ) {
        	uploadImage(returnObject.toString(), imageLoader);
        } else{
        	AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), context);
        }
  	}
	

	/**
	 * contentType takes precedence over url. "video" uploads the file first, and the screenshot
	 * follows only after a 200 response. Any other type submits the screenshot directly. url only
	 * selects the bitmap path, where the screen size bounds the decoded image.
	 */
	private void uploadByType(String url, int selectImageType, String groupId) {
		if (this.contentType != null) {
			if (this.contentType.equals("video")) {
				uploadVideo(this.videoPath);
			} else {
				submitScreenshot("https://app.example/postrender");
			}

		} else if (url != null) {

			DisplayMetrics displaymetrics = context.getResources()
					.getDisplayMetrics();
			int screenWidth = displaymetrics.widthPixels;
			int screenHeight = displaymetrics.heightPixels;

			Bitmap thumbnail = WelderexHelper.loadScaledBitmap(
					this.screenshotPath, screenWidth, screenHeight, true);
			uploadBitmap(thumbnail, selectImageType, groupId);
		}

	}
	
	/**
	 * The manager is created lazily from the application context. The action and the "action"
	 * extra are both "PROFILEPICUPLOAD", and "UNIQUEID" carries the URL.
	 */
	private void broadcastUploadResult(String url) {
		if(this.broadcastManager == null) {
			this.broadcastManager = d.o.a.a.a(getApplicationContext());
		}
		
        Intent intent = new Intent("PROFILEPICUPLOAD");
        intent.putExtra("UNIQUEID", url);
        intent.putExtra("action", "PROFILEPICUPLOAD");
        broadcastManager.a(intent);
	}


	/**
	 * jsonstr is parsed as a JSON object, and each entry becomes a form field. The bytes sent come
	 * from post.getPlayerInfo(). Returns the response lines joined without separators, or null
	 * unless the status is 200.
	 */
	private String uploadVideo(String jsonstr) {

		String serverResponseMessage = null;

		HttpURLConnection conn = null;
		StringBuffer response = null;
		try {

			byte[] videoBytes = null;
			String fileName = post.getPlayerInfo();
			videoBytes = WelderexHelper.readFileBytes(fileName);
			String twoHyphens = "--";
			String boundary = "*****";
			String lineEnd = "\r\n";

			URL url = new URL("https://app.example/webmaths/uploadblob");
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			// Chunked streaming stops HttpURLConnection from buffering the whole body to compute a
			// length.
			conn.setChunkedStreamingMode(6);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)";
			conn.setRequestProperty("User-Agent", userAgent);

			String strMultipart = "multipart/form-data;boundary=" + boundary;
			conn.setRequestProperty("Content-Type", strMultipart);

			DataOutputStream request = new DataOutputStream(
					conn.getOutputStream());

			try {
				o object = WelderexHelper.parseJsonObject(jsonstr);
				for (Map.Entry<String, l_2> entry : object.v()) {
					request = writeFormField(request, entry.getKey(),
							WelderexHelper.jsonElementToString(entry.getValue()));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			String filename = "video.mp4";

			request.writeBytes(twoHyphens + boundary + lineEnd);
			request.writeBytes("Content-Disposition: form-data; name=\""
					+ "video" + "\"; filename=\"" + filename + "\"" + lineEnd);
			request.writeBytes("Content-Type: video/mp4" + lineEnd);
			request.writeBytes("Content-Length: " + videoBytes.length + "\r\n");

			request.writeBytes(lineEnd);

			int targetSize = 1024;
			// Writes in 1024-byte slices, with the remainder last. For example, 2500 bytes go as
			// 1024, 1024 and 452.
			for (int i = 0; i < videoBytes.length; i += targetSize) {
				if (videoBytes.length - i >= targetSize) {
					request.write(videoBytes, i, targetSize);
				} else {
					request.write(videoBytes, i, (videoBytes.length - i));
				}
			}

			// sended file
			request.writeBytes(lineEnd);
			request.writeBytes(twoHyphens + boundary + lineEnd);

			request.flush();
			request.close();

			int serverResponseCode = conn.getResponseCode();
			serverResponseMessage = conn.getResponseMessage();

			// uploadReply is set before submitScreenshot because buildPostParams and
			// submitScreenshot both read it.
			if (serverResponseCode == 200) {
				if (serverResponseMessage != null) {

					BufferedReader rd = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					response = new StringBuffer();
					String line = "";
					while ((line = rd.readLine()) != null) {
						response.append(line);
					}

					rd.close();

					AppLog.verbose("upload reply", response.toString());

					this.uploadReply = response.toString();
					this.submitScreenshot("https://app.example/postrender");

				}

			}

			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}

		// response is still null if the upload failed or the status was not 200. The resulting
		// exception is printed and null is returned.
		String str = null;
		try {
			str = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;

	}

	private void loadUploadParams() {

		this.post = this.uploadParams.getPost();
		this.contentType = this.uploadParams.getContentType();
		this.title = this.uploadParams.getTitle();
		this.screenshotPath = this.uploadParams.getScreenshotPath();
		this.switchValue = this.uploadParams.getSwitchValue();
		this.videoPath = this.uploadParams.getVideoPath();
		this.channels = this.uploadParams.getChannels();
	}

	/**
	 * "i", "t" and "video" all map to "2". Any other content type, or null, gives null.
	 */
	public String getExId() {

		if (this.contentType != null) {
			if (this.contentType.equals("i")) {
				return "2";
			} else if (this.contentType.equals("t")) {
				return "2";
			} else if(this.contentType.equals("video")){
				return "2";
			}
		}
		return null;
	}

	/**
	 * Base64.DEFAULT inserts line breaks. They are removed so the value fits on a single JSON
	 * line.
	 */
	public String encodeBase64(byte[] byteArray) {
        return Base64.encodeToString(byteArray, Base64.DEFAULT).replace("\n",
                "").replace("\r", "");
    }
	
	/**
	 * The screenshot is re-encoded as WebP at quality 100 and sent as base64 in "thumb". Empty or
	 * null channels become "nochannel". A parentId of 0 leaves the field out.
	 */
	public void submitScreenshot(String url) {

		try {
			o object = new o();

			o data = buildPostParams();

			Bitmap bitmap = BitmapFactory.decodeFile(this.screenshotPath);

			byte[] byteArray = WelderexHelper.bitmapToWebpBytes(bitmap, 100);

			object.a("client", "android");
			object.a("savedExId", "0");
			object.a("exId", getExId());
			object.a("uId", AppUtils.userPrefix);

			object.a("cType", this.contentType);

			if (this.contentType != null && this.contentType.equals("video")) {
				object.a("fileSrc", "/hootimg/imageview?title="
						+ this.uploadReply);
			}
			object.a("data", data);

			String channelstr = null;
			if (this.channels != null && !"".equals(this.channels)) {
				channelstr = this.channels;
			} else {
				channelstr = "nochannel";
			}

			object.a("CHANNELS", channelstr);
			if (this.uploadParams.getParentId() != 0) {
				object.a("parentId", "" + this.uploadParams.getParentId());
			}

			object.a("uniqueContentId", this.uploadParams.getUniqueContentId());

			object.a("thumb", encodeBase64(byteArray));

			postJson(url, object);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the object as a UTF-8 body. Any non-null response removes the post from the
	 * PostManager store and clears uploadParams, whatever the status code.
	 */
	public void postJson(String url, o jsonObjSend) {
		AppLog.verbose("sendPostreq url", url);

		j_2 httpClient = new m_2();
		e_2.a(httpClient.getParams(), 60000);
		try {

			AppLog.verbose("Url to connect", jsonObjSend.toString());

			m.a.b.k0.u.f_2 request1 = new m.a.b.k0.u.l_2(url);

			h_2 he = new h_2(jsonObjSend.toString());

			he.b(new m.a.b.s0.b("Content-Type", "application/json"));

			request1.a(new m.a.b.p0.d_2(jsonObjSend.toString().getBytes("UTF8")));

			t execute = httpClient.execute(request1);

			if (execute != null) {

				InputStream content = execute.b().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));

				StringBuffer buffer = new StringBuffer();

				String line = "";

				while ((line = reader.readLine()) != null) {

					buffer.append(line);

				}

				AppLog.verbose("normal update", buffer.toString());

				SharedPreferences prefrs = AppUtils.getAppContext(this.context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
				PostManager.removePost(this.uploadParams.getUniqueContentId(), prefrs, false);
				this.uploadParams = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public byte[] compressToWebp(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);

        return baos.toByteArray();
    }

	/**
	 * For video, cType is "video=" followed by uploadReply. If switchValue is empty, it is
	 * replaced by isToPostOnSocial "false". An exception partway through still returns the fields
	 * filled so far.
	 */
	public o buildPostParams() {
		o object = new o();

		try {

			object.a("condentid", "" + this.post.getEid());
			object.a("title", this.title);

			object.a("desc", " ");

			if (this.contentType != null) {
				if (this.contentType.equals("i")) {
					object.a("cType", "i");
				} else if (this.contentType.equals("t")) {
					object.a("cType", "t");
				} else if (this.contentType.equals("video")) {
					object.a("cType", "video=" + this.uploadReply);
					object.a("fileSrc", "/hootimg/imageview?title="
							+ this.uploadReply);
				}
			}

			object.a("url", this.post.getUserLink());
			object.a("shortname", this.post.getEsn());
			object.a("message", this.title);
			if (this.switchValue != null && !this.switchValue.equals("")) {
				o s = WelderexHelper.parseJsonObject(this.switchValue);
				object.a("SwitchValue", s);
			} else {
				object.a("isToPostOnSocial", "false");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;

	}

	@Override
	public void onCreate() {
		WelderexHelper.enableService(UploadService.class.getName());
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		WelderexHelper.disableService(UploadService.class.getName());
		super.onDestroy();
	}

	/**
	 * If extras are present, "imageType" must be present too, because the cast unboxes it. A
	 * "screenshotPath" extra replaces the PostContent value only when "url" is set.
	 */
	@Override
	protected void onHandleIntent(Intent intet) {

		Bundle b = intet.getExtras();
		String url = null;
		// This is set first because the upload and settings code paths all read context.
		this.context = getApplicationContext();
		int selectImageType = 0;
		String groupId = null;

		if (b != null) {

			String str = b.getString(PostManager.postContentKey);

			if (str != null) {

				f_2 gson = new f_2();
				this.uploadParams = gson.a(str, PostContent.class);
				loadUploadParams();
			}

			url = (String) b.get("url");
			if (url != null) {
				this.screenshotPath = (String) b.get("screenshotPath");
			}
			
			selectImageType = (Integer) b.get("imageType");
			groupId = (String) b.get("groupId");
		}

		uploadByType(url, selectImageType, groupId);

	}
    
}
