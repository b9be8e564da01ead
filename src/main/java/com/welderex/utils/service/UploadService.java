/*
 * Runs uploads on the IntentService worker thread, one intent at a time. onHandleIntent reads a
 * JSON PostContent extra plus a url, screenshot path, image type and group id, then uploadByType
 * picks a path. Video content posts the file as multipart through HttpURLConnection, then
 * submitScreenshot posts a JSON description with a WebP thumbnail; other content types go straight
 * to submitScreenshot. With only a url, the screenshot is uploaded as a profile or group image
 * through OkHttp, and the resulting URL is stored in settings and sent as a local PROFILEPICUPLOAD
 * broadcast.
 */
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Handles one upload per intent on the IntentService worker thread. The fields keep their values
 * between intents, except that a url intent without a PostContent extra clears contentType.
 * loadUploadParams overwrites them only when a PostContent extra arrives.
 */
public class UploadService extends IntentService {

	/**
	 * IntentService requires a worker thread name, and an empty one is passed here.
	 */
	public UploadService() {
		super("");
		Calendar.getInstance();
	}

	/**
	 * Set to the application context at the start of each onHandleIntent, so it is null until the
	 * first intent arrives.
	 */
	Context context = null;
	/**
	 * Deserialized from the PostContent extra. postJson sets it back to null once the server reply
	 * has been read and the post removed from PostManager.
	 */
	private PostContent uploadParams;

	ThumbnailItem post = null;
	String videoPath;
	String title = null;
	String contentType = null;
	/**
	 * Body of the video upload reply with line breaks dropped. submitScreenshot and
	 * buildPostParams embed it in cType and fileSrc for video posts.
	 */
	String uploadReply = null;
	String screenshotPath = null;
	String switchValue = null;
	String channels = null;

	/**
	 * Created lazily by broadcastUploadResult.
	 */
	private LocalBroadcastManager broadcastManager = null;

    /**
     * Writes one form part opened by the "*****" boundary. This must match the boundary declared
     * in the Content-Type header in uploadVideo. It returns the same stream so calls can be
     * chained.
     */
    private DataOutputStream writeFormField(DataOutputStream request,
            String key, String value) throws IOException {
        request.writeBytes("--" + "*****" + "\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
        request.writeBytes("\r\n");
        request.writeBytes(value + "\r\n");
        return request;
    }
    
    /**
     * Builds a multipart form with one text part per top-level key of jsonString and a final
     * filecontent part holding the image. It posts the form with a client built with long
     * timeouts. It passes the single-line reply to asset.load and returns it; the reply is null on
     * failure or when the body is the literal "null".
     */
    private String uploadImage(
			String jsonString,
			ImageAsset asset) {
		
		String imageUrl=null;
                
        Bitmap bmp = asset.getBitmap();
        byte[] byt = null;  
        // A decoded bitmap is re-encoded as WebP; otherwise the asset's raw bytes are sent and
        // labelled image/jpg below.
        if(bmp != null) {
         	byt = compressToWebp(bmp);
        } else {
        	byt = asset.getData();
        }  
        
		MediaType imageMediaType = MediaType.parse(bmp != null ? "image/webp" : "image/jpg");
		
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
			      .setType(MultipartBody.FORM);

		JsonObject node=null;
		try {
			node = WelderexHelper.parseJsonObject(jsonString);
			// Each JSON value becomes its own form field named after its key. If parsing fails,
			// the form carries only the image part.
			for(Map.Entry<String, JsonElement> entry: node.entrySet()){
				String hdr = "Content-Disposition";
				String hdrval ="form-data; name=\""+entry.getKey()+"\"";
				bodyBuilder.addPart(Headers.of(hdr, hdrval), RequestBody.create(null, WelderexHelper.jsonElementToString(entry.getValue())));
			
			}
        
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		asset.getName();
		
		String hdr = "Content-Disposition";
		String posthdr = "\""+"filecontent"+"\"";
		String hdrval ="form-data; name="+posthdr;
		
	
		bodyBuilder.addPart(Headers.of(hdr, hdrval), RequestBody.create(imageMediaType, byt));
				      
		MultipartBody requestBody = bodyBuilder.build();
		
		String UPLOAD_URL = "https://app.example/webmaths/uploadblob";
		// The shared client stays in use if building the custom client throws.
		OkHttpClient client = Application.getHttpClient();
		try {
			// A fresh client is built so that the 2, 5 and 7 minute connect, write and read
			// timeouts and the ConnectionSpecProvider specs apply only to this upload.
			ConnectionSpecProvider sp=new ConnectionSpecProvider(this);
			OkHttpClient.Builder clientb= new OkHttpClient().newBuilder();
		    clientb.connectTimeout(2L,TimeUnit.MINUTES);
		    clientb.writeTimeout(5L,TimeUnit.MINUTES);
		    clientb.readTimeout(7L,TimeUnit.MINUTES);
		    clientb.retryOnConnectionFailure(true);
		    clientb.connectionSpecs(sp.getConnectionSpecs());
			clientb.followSslRedirects(true);
			client=clientb.build();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
		
		Request.Builder reqb= new Request.Builder();
		reqb.addHeader("Connection", "Keep-Alive");
		reqb.addHeader("Content-Encoding", "identity");
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)";
		reqb.addHeader("User-Agent", userAgent);
		reqb.url(UPLOAD_URL);
		reqb.post(requestBody);
		
	    Request request = reqb.build();
	    String strResponse = null;
	    try {
	    	Response response=null;
	    	
	    	response =client.newCall(request).execute();
	    	// A non-2xx response is closed and leaves imageUrl null.
	    	if (!response.isSuccessful()) {
	    		response.close();
	    	} else {
	    	    
	    	    strResponse=response.body().string();
	    	    
    	    	// Line breaks are stripped so the reply can be passed on as a single URL fragment,
    	    	// and a body of exactly "null" counts as failure.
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
		
    	// load is called even when imageUrl is null so the asset can report failure; in
    	// uploadBitmap that sends a broadcast with no URL.
    	asset.load(imageUrl);

		return 	imageUrl;
	}

	/**
	 * Describes the image in a JSON object and wraps the bitmap in an ImageAsset whose load
	 * callback finishes the job. That callback turns the server reply into a full image URL, saves
	 * it as the profile picture URL in the Settings SettingDTO, broadcasts it and updates the
	 * stored main social login. Without network it only shows a toast, and nothing is uploaded or
	 * broadcast.
	 */
	private void uploadBitmap(Bitmap bmp, int type, String groupId) {
        JsonObject returnObject = new JsonObject();

    	try {
    		
    		returnObject.addProperty("fileName", "recent_pic");
    		String EXPFileType = "IMG";
    		returnObject.addProperty("EXPFileType", EXPFileType);
			// request codes for the profile picture and the group background
			if(type == 8508) {
				String fileType = "profileImage";				
				returnObject.addProperty("fileType", fileType);
			} else if (type == 8509){
				String fileType = "groupImage";
				returnObject.addProperty("fileType", fileType);
			}
			
			// NO_GROUP_ID means no group, so otherId is added only for a real id.
			if(groupId != null && !groupId.equals("NO_GROUP_ID")) {				
				returnObject.addProperty("otherId", groupId);
			}

		  	returnObject.addProperty("uId", AppUtils.userPrefix);	
    		returnObject.addProperty("client", "Android");
		} catch (Exception e) {
		  e.printStackTrace();
		}	
    	
		ImageAsset imageLoader =
		        new ImageAsset() {
		          
		          @Override
		          public void setSource(String bgUrl) {
		          }

		          @Override
		          public void load(String imguniqurl) {
		        	  String tempUrl = imguniqurl;
		        	  // Replies containing userprofileimg/ are used as they are. Other replies are
		        	  // expanded with MediaUtils.buildImageUrl, and a null result is broadcast as
		        	  // failure.
		        	  if(imguniqurl != null && !imguniqurl.contains("userprofileimg/")) {
		        		  tempUrl = MediaUtils.buildImageUrl(imguniqurl, false);
		        	    }
		        	  if (tempUrl == null) {
		        		  broadcastUploadResult(null);
		        		  return;
		        	  }
		       
		        	  // The millisecond timestamp query makes the same server path give a
		        	  // different URL on each upload.
		        	  tempUrl += "?t="+ System.currentTimeMillis();

		    try {
		    	Gson gson = new Gson();
				SharedPreferences userTypePref = AppUtils.getAppContext(context).getSharedPreferences("Settings", Context.MODE_PRIVATE);
				String settingDataJson = WelderexHelper.getPrefString("Settings", "SettingDTO", context);
				// An empty stored string is treated like a missing one, and a fresh SettingDTO is
				// used when none is stored, so the URL is saved even on first use.
				settingDataJson = (settingDataJson == null || settingDataJson.equals(""))?null:settingDataJson;
				SettingDTO settingDto = (settingDataJson == null)?null:gson.fromJson(settingDataJson,SettingDTO.class);

				SharedPreferences.Editor e= userTypePref.edit();
				settingDto = (settingDto == null)?new SettingDTO():settingDto;
				settingDto.setProfPicURL(tempUrl);
				e.putString("SettingDTO",gson.toJson(settingDto));
				// commit writes synchronously, so the new URL is stored before the broadcast below
				// goes out.
				e.commit();  

				AppUtils.debugLogging=true;


				broadcastUploadResult(tempUrl);

				// The stored loginmain social profile, if there is one, gets the same URL.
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
        
        if( AppUtils.isNetworkAvailable (context) ) {
        	uploadImage(returnObject.toString(), imageLoader);
        } else{
        	AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), context);
        }
  	}
	

	/**
	 * A content type from PostContent takes precedence over url. Video uploads the file first, and
	 * any other type goes straight to the JSON post. The screenshot is uploaded as an image only
	 * when contentType is null and a url was given. With neither, the intent does nothing.
	 */
	private void uploadByType(String url, int selectImageType, String groupId) {
		if (this.contentType != null) {
			if (this.contentType.equals("video")) {
				uploadVideo(this.videoPath);
			} else {
				submitScreenshot("https://app.example/postrender");
			}

		} else if (url != null) {

			// The screen's pixel dimensions are passed as the target size for loading the
			// screenshot. selectImageType then chooses between profile (8508) and group (8509)
			// image in uploadBitmap.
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
	 * Each result goes out as a local PROFILEPICUPLOAD broadcast carrying the URL, or null on
	 * failure, in the UNIQUEID extra.
	 */
	private void broadcastUploadResult(String url) {
		if(this.broadcastManager == null) {
			this.broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		
        Intent intent = new Intent("PROFILEPICUPLOAD");
        intent.putExtra("UNIQUEID", url);
        intent.putExtra("action", "PROFILEPICUPLOAD");
        broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sends a hand-written multipart/form-data body: one field per top-level key of the
	 * JSON-parsed argument, then the file named by post.getPlayerInfo() as a video/mp4 part. On
	 * HTTP 200 it stores the reply as uploadReply and calls submitScreenshot. It returns the
	 * reply, or null when no 200 reply was read.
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
			// Chunked streaming mode lets the body be written without setting a fixed length up
			// front.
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
				JsonObject object = WelderexHelper.parseJsonObject(jsonstr);
				// If parsing fails, the request goes on with only the file part.
				for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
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
			// Writes the file in 1024-byte slices, and the last slice takes the remainder; for
			// example, 2500 bytes go as 1024, 1024 and 452.
			for (int i = 0; i < videoBytes.length; i += targetSize) {
				if (videoBytes.length - i >= targetSize) {
					request.write(videoBytes, i, targetSize);
				} else {
					request.write(videoBytes, i, (videoBytes.length - i));
				}
			}

			// sended file
			request.writeBytes(lineEnd);
			// The boundary followed by two hyphens marks the end of the multipart body.
			request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			request.flush();
			request.close();

			int serverResponseCode = conn.getResponseCode();
			serverResponseMessage = conn.getResponseMessage();

			// Only a 200 reply with a non-null status message is read. Any other code leaves
			// uploadReply unchanged and skips the JSON post.
			if (serverResponseCode == HttpURLConnection.HTTP_OK) {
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

		// Disconnecting here also releases the connection when an exception skipped the earlier
		// disconnect.
		if (conn != null) {
			conn.disconnect();
		}
		String str = null;
		// response stays null unless a 200 reply was read; the resulting NullPointerException is
		// caught, so null is returned.
		try {
			str = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;

	}

	/**
	 * Copies the PostContent fields into the service fields that the upload paths read. It
	 * requires uploadParams to be set.
	 */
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
	 * Returns "2" for content types i, t and video, and null for any other type or none;
	 * submitScreenshot sends it as exId.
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
	 * Base64.DEFAULT inserts line breaks, so they are removed to give a single-line string for the
	 * JSON thumb field.
	 */
	public String encodeBase64(byte[] byteArray) {
        return Base64.encodeToString(byteArray, Base64.DEFAULT).replace("\n",
                "").replace("\r", "");
    }
	
	/**
	 * Builds the JSON post from the current fields and sends it with postJson. It includes the
	 * data from buildPostParams, the screenshot as a quality-100 WebP thumbnail in Base64, and the
	 * channel list, or nochannel when it is empty. It adds parentId only when nonzero, plus the
	 * unique content id. Any exception is caught and logged, and nothing is sent in that case.
	 */
	public void submitScreenshot(String url) {

		try {
			JsonObject object = new JsonObject();

			JsonObject data = buildPostParams();

			Bitmap bitmap = BitmapFactory.decodeFile(this.screenshotPath);

			byte[] byteArray = WelderexHelper.bitmapToWebpBytes(bitmap, 100);

			object.addProperty("client", "android");
			object.addProperty("savedExId", "0");
			object.addProperty("exId", getExId());
			object.addProperty("uId", AppUtils.userPrefix);

			object.addProperty("cType", this.contentType);

			// For video, fileSrc points at the uploaded file through the reply stored by
			// uploadVideo.
			if (this.contentType != null && this.contentType.equals("video")) {
				object.addProperty("fileSrc", "/hootimg/imageview?title="
						+ this.uploadReply);
			}
			object.add("data", data);

			String channelstr = null;
			if (this.channels != null && !"".equals(this.channels)) {
				channelstr = this.channels;
			} else {
				channelstr = "nochannel";
			}

			object.addProperty("CHANNELS", channelstr);
			if (this.uploadParams.getParentId() != 0) {
				object.addProperty("parentId", "" + this.uploadParams.getParentId());
			}

			object.addProperty("uniqueContentId", this.uploadParams.getUniqueContentId());

			object.addProperty("thumb", encodeBase64(byteArray));

			postJson(url, object);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts the object as UTF-8 application/json with a 60-second connect timeout. Once a response
	 * body has been read, the post with this upload's unique content id is removed from
	 * PostManager's preferences and uploadParams is cleared.
	 */
	public void postJson(String url, JsonObject jsonObjSend) {
		AppLog.verbose("sendPostreq url", url);

		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);
		try {

			AppLog.verbose("Url to connect", jsonObjSend.toString());

			org.apache.http.client.methods.HttpEntityEnclosingRequestBase request1 = new org.apache.http.client.methods.HttpPost(url);

			StringEntity he = new StringEntity(jsonObjSend.toString(), "UTF-8");

			he.setContentType(new org.apache.http.message.BasicHeader("Content-Type", "application/json"));

			request1.setEntity(he);

			HttpResponse execute = httpClient.execute(request1);

			if (execute != null) {

				InputStream content = execute.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));

				StringBuffer buffer = new StringBuffer();

				String line = "";

				while ((line = reader.readLine()) != null) {

					buffer.append(line);

				}

				reader.close();

				AppLog.verbose("normal update", buffer.toString());

				SharedPreferences prefrs = AppUtils.getAppContext(this.context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
				PostManager.removePost(this.uploadParams.getUniqueContentId(), prefrs, false);
				this.uploadParams = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases this one-off client whether or not the
			// request succeeded.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * The whole compressed image is buffered in memory before the bytes are returned.
	 */
	public byte[] compressToWebp(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);

        return baos.toByteArray();
    }

	/**
	 * Describes the post for the data field: the content id, the title used as both title and
	 * message, and a type code that for video embeds uploadReply. It adds the post's link and
	 * short name, then either the parsed SwitchValue JSON or isToPostOnSocial false when there is
	 * none. If a step throws, such as a null post, the fields added so far are returned.
	 */
	public JsonObject buildPostParams() {
		JsonObject object = new JsonObject();

		try {

			object.addProperty("condentid", "" + this.post.getEid());
			object.addProperty("title", this.title);

			object.addProperty("desc", " ");

			if (this.contentType != null) {
				if (this.contentType.equals("i")) {
					object.addProperty("cType", "i");
				} else if (this.contentType.equals("t")) {
					object.addProperty("cType", "t");
				} else if (this.contentType.equals("video")) {
					object.addProperty("cType", "video=" + this.uploadReply);
					object.addProperty("fileSrc", "/hootimg/imageview?title="
							+ this.uploadReply);
				}
			}

			object.addProperty("url", this.post.getUserLink());
			object.addProperty("shortname", this.post.getEsn());
			object.addProperty("message", this.title);
			if (this.switchValue != null && !this.switchValue.equals("")) {
				JsonObject s = WelderexHelper.parseJsonObject(this.switchValue);
				object.add("SwitchValue", s);
			} else {
				object.addProperty("isToPostOnSocial", "false");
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

	@Override
	protected void onHandleIntent(Intent intet) {

		Bundle b = intet.getExtras();
		String url = null;
		this.context = getApplicationContext();
		int selectImageType = 0;
		String groupId = null;

		// A PostContent extra replaces all stored upload fields. A url without PostContent clears
		// contentType so uploadByType takes the image path, and screenshotPath is then taken from
		// the intent.
		if (b != null) {

			String str = b.getString(PostManager.postContentKey);

			if (str != null) {

				Gson gson = new Gson();
				this.uploadParams = gson.fromJson(str, PostContent.class);
				loadUploadParams();
			}

			url = (String) b.get("url");
			if (url != null) {
				this.screenshotPath = (String) b.get("screenshotPath");
				if (str == null) {
					this.contentType = null;
				}
			}
			
			// imageType chooses the image kind in uploadBitmap, and groupId is sent there as
			// otherId.
			selectImageType = (Integer) b.get("imageType");
			groupId = (String) b.get("groupId");
		}

		// With no extras, url is null, so whether anything is uploaded depends on a contentType
		// left over from an earlier intent.
		uploadByType(url, selectImageType, groupId);

	}
    
}
