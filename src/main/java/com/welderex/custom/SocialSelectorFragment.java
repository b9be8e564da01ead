/*
 * Shows the user's stored social accounts as a list whose rows can each be checked or unchecked
 * for posting. The first onCreateView inflates the layout, reads accounts per network from shared
 * preferences through SocialAccountStore, drops WhatsApp or Instagram entries whose app is not
 * installed, adds YouTube only in some creator states, and attaches a SocialAdapter. Binding a row
 * and toggling it both call saveSetting, which keeps a JsonObject of account key to boolean and
 * passes it to the options object from the two-argument constructor, cast to PosterFragment. A
 * toggle also stores the account's flag locally and, for non-page accounts with a network, sends a
 * GET to update the server profile.
 */
package com.welderex.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.CreatorActivity;
import com.welderex.PosterFragment;
import com.welderex.creator.CreatorController;
import com.welderex.model.SocialInfo;
import com.welderex.model.SocialInfoHolder;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.live.hootout.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.google.gson.JsonObject;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class SocialSelectorFragment extends TimerFragment implements View.OnClickListener {
	
	
	public SocialSelectorFragment(){}

    /**
     * options becomes settingsListener and is cast to PosterFragment in saveSetting, so it must be
     * one or null.
     */
    public SocialSelectorFragment(String title, Object options){
		settingsListener = options;
	}

	RelativeLayout pagesHeader;
	/**
	 * Set once in onCreateView; when false, saveSelection skips saveSetting for ordinary accounts.
	 */
	boolean hasSettingsListener = false;
	/**
	 * Cached so onCreateView builds and fills the list only once per fragment instance and returns
	 * the same view afterwards.
	 */
	View rootView;
	Object settingsListener = null;
	/**
	 * The hosting activity must be a MyFeedsReplyActivity or the cast in onCreateView throws
	 * ClassCastException.
	 */
	MyFeedsReplyActivity host;
	
	RecyclerView pagesRecyclerView,mainRecyclerView;
    /**
     * Keys are the account name plus profile id, or "fbpage-" plus profile id for pages; values
     * say whether to post there.
     */
    JsonObject socialSettings = new JsonObject();
	/**
	 * Built by loadSocialInfo, which creates it on first use and only appends.
	 */
	ArrayList<SocialInfo> socialInfos = null;
    ArrayList<SocialInfo> pageInfos = null;
	private static final String TAG = SocialSelectorFragment.class.getName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.social_selector, container, false);
			// host is needed before loadSocialPreferences, which reads preferences through it and
			// checks installed apps with it.
			host = (MyFeedsReplyActivity) getActivity();
			pagesHeader = rootView.findViewById(R.id.rlpages);
            pagesHeader.setVisibility(View.GONE);
			hasSettingsListener = settingsListener != null;
			pagesRecyclerView = rootView.findViewById(R.id.socialfragmentPage);
			mainRecyclerView = rootView.findViewById(R.id.socialfragmentMain);
            mainRecyclerView.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.VERTICAL, false));

            pagesRecyclerView.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.VERTICAL, false));
			setHasOptionsMenu(true);
			// After this socialInfos is never null, since each loadSocialInfo call creates the
			// list if missing.
			loadSocialPreferences();
			if (socialInfos != null) {
                try {
                    RecyclerView.Adapter sAdapter = new SocialAdapter(socialInfos);
                    mainRecyclerView.setAdapter(sAdapter);
                    sAdapter.notifyDataSetChanged();
                }catch (Exception ex){
                 ex.printStackTrace();
                }
			}
            if (pageInfos != null) {
                    RecyclerView.Adapter sAdapter = new SocialAdapter(pageInfos);
                    pagesRecyclerView.setAdapter(sAdapter);
                    sAdapter.notifyDataSetChanged();
                pagesHeader.setVisibility(View.VISIBLE);
                // Each click flips the pages list between shown and hidden and sets the header
                // label to the matching show or hide text.
                pagesHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        String text ;
                        TextView tvTab = (TextView) v.findViewById(R.id.tv_pages);
                        if (pagesRecyclerView.getVisibility() == View.VISIBLE){
                            pagesRecyclerView.setVisibility(View.GONE);
                             text = getResources().getString(R.string.show_pages);
                        }else {
                            pagesRecyclerView.setVisibility(View.VISIBLE);
                             text = getResources().getString(R.string.hide_pages);
                        }
                        tvTab.setText(text);
                    }
                });
            }
		}
		return rootView;
	}

    /**
     * One row per SocialInfo; it uses the fragment's context and resources, so the fragment must
     * be attached while rows bind.
     */
    private class SocialAdapter extends RecyclerView.Adapter<SocialAdapter.SocialViewHolder> {

        ArrayList<SocialInfo> socialInfos = null;
        public SocialAdapter(ArrayList<SocialInfo> socialInfos) {
            this.socialInfos = socialInfos;
        }

        @Override
        public SocialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rootView = inflater.inflate(R.layout.friend_item, parent, false);
            // The inflated view has no parent yet, so getRootView returns that same view.
            return new SocialViewHolder(rootView.getRootView());
        }

        @Override
        public void onBindViewHolder(final SocialViewHolder holder, final int position) {
            final SocialInfo socialInfo = socialInfos.get(position);
            if(holder.socialIcon != null) {
                holder.socialIcon.setVisibility(View.VISIBLE);
                String socialType = socialInfo.getSocialAccName();
                if (socialType != null) {
                    // Names are matched by substring in this order, so a name containing both
                    // "twitter" and "facebook" gets the Twitter icon; a name matching none hides
                    // the icon.
                    if (socialType.contains("twitter")) {
                        holder.socialIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_twitter));
                    } else if (socialType.contains("facebook")) {
                        if (socialInfo.isPage()){
                            holder.socialIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_fb_page));
                        }else
                        holder.socialIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_facebook));
                    } else if (socialType.contains("youtube")) {
                        holder.socialIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_youtube));
                    } else if (socialType.contains("linkedin")) {
                        holder.socialIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_linkedin));
                    }else{
                        holder.socialIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Both the whole row and the avatar toggle the selection through the same path.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(holder, socialInfo);
                }
            });
            // Binding also writes the account's current posting flag through saveSetting, so
            // showing a row updates socialSettings and notifies the listener.
            bindSocialItem(socialInfo, holder);
        }

        @Override
        public int getItemCount() {
            return socialInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class SocialViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView avatar;
            ImageView checkMark;
            TextView nameText;
            ImageView socialIcon;
            /**
             * Starts true but bindSocialItem always sets it from the account's isToPost.
             */
            private boolean checked = true;

            public SocialViewHolder(View itemView) {
                super(itemView);
                this.avatar = (SimpleDraweeView) itemView.findViewById(R.id.ivprofPic);
                this.checkMark = (ImageView) itemView.findViewById(R.id.checkedImg);
                this.socialIcon = (ImageView) itemView.findViewById(R.id.socialIcon);
                this.nameText = (TextView) itemView.findViewById(R.id.name);
            }

            /**
             * Checked rows show the checked image at full opacity; unchecked rows show the
             * unchecked image with avatar and network icon at half opacity.
             */
            public void setChecked(boolean checked) {
                this.checked = checked;
                if (checked) {
                    checkMark.setImageDrawable(getResources().getDrawable(R.drawable.image_checked));
                    socialIcon.setAlpha(1.0f);
                    avatar.setAlpha(1.0f);
                } else {
                    avatar.setAlpha(0.5f);
                    socialIcon.setAlpha(0.5f);
                    checkMark.setImageDrawable(getResources().getDrawable(R.drawable.image_unchecked));
                }
            }

            public boolean isChecked() {
                return checked;
            }
        }
        
        private void toggleSelection(SocialViewHolder holder, SocialInfo socialInfo) {
            if(holder.checkMark != null) {
                // The new state is applied to the row first, then saved with that same value.
                holder.setChecked(holder.isChecked() ? false : true);
                saveSelection(socialInfo, holder, holder.isChecked());
            }
        }

        private void bindSocialItem(SocialInfo socialInfo, SocialViewHolder holder) {
			holder.nameText.setText(socialInfo.getFirstName());
            String profilepic = socialInfo.getProfilePic();
            // Collapses the double slash, for example "a//hootimg/b" becomes "a/hootimg/b".
            if(profilepic != null && profilepic.contains("//hootimg/")){
                profilepic = profilepic.replace("//hootimg","/hootimg");
            }
            String socialAccount = socialInfo.getSocialAccount();
            String socialId = socialInfo.getProfileId();
            // getSocialAccount must not be null. Facebook avatars come from the Graph picture URL
            // built from the profile id, replacing any stored picture.
            if (socialAccount.equals("facebook")) {
               profilepic = "https://graph.facebook.com/"+socialId+"/picture?type=large";
            }
            // WhatsApp and Instagram rows show a bundled logo with a transparent background
            // instead of a loaded image.
            if(socialInfo.getSocialAccount().equals("whatsapp")){
				holder.avatar.setImageDrawable(holder.avatar.getResources().getDrawable(R.drawable.whatsapp));
				holder.avatar.setBackgroundColor(Color.TRANSPARENT);
				holder.nameText.setText(socialInfo.getFirstName());
			} else if(socialInfo.getSocialAccount().equals("instagram")){
				holder.avatar.setImageDrawable(holder.avatar.getResources().getDrawable(R.drawable.instagram));
				holder.avatar.setBackgroundColor(Color.TRANSPARENT);
				holder.nameText.setText(socialInfo.getFirstName());
			} else{
                holder.avatar.setBackgroundDrawable(holder.avatar.getResources().getDrawable(R.drawable.backwithborder));
                loadProfileImage(holder.avatar, profilepic);
            }
			
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelection(holder, socialInfo);
				}
			});
			
			boolean wantToPost = socialInfo.isToPost();
			if(wantToPost) {
				holder.setChecked(true);
			} else {
				holder.setChecked(false);
			}
			
			// Uses the same keys as saveSelection, the account name plus id or "fbpage-" plus id,
			// so bind and toggle update one entry.
			if(socialInfo.getSocialAccount().equals("whatsapp")){
				setWhatsAppEnabled(wantToPost);
			} else if(socialInfo.getSocialAccount().equals("instagram")){
				setInstagramEnabled(wantToPost);
			} else {
                if(!socialInfo.isPage()){
                    saveSetting(socialInfo.getSocialAccName() + socialId, wantToPost);
                }else{
                    saveSetting("fbpage-"+socialId, wantToPost);
                }

			}
		
    	}
        /**
         * Applies a toggle: updates the local setting, tells the server for non-page Twitter or
         * Facebook accounts, then stores the flag on the SocialInfo and saves it through
         * SocialAccountStore.
         */
        private void saveSelection(SocialInfo socialInfo, SocialViewHolder holder, boolean isChecked) {
            String socialAccount = socialInfo.getSocialAccount();
            String socialId = socialInfo.getProfileId();
            String queryPart = "";
            if(socialAccount.equals("whatsapp")){
                setWhatsAppEnabled(isChecked);
            } else if(socialAccount.equals("instagram")){
                setInstagramEnabled(isChecked);
            } else {
                if (hasSettingsListener) {
                    String postOption = "";
                    if (!socialInfo.isPage()) {
                        postOption = socialInfo.getSocialAccName();
                    }else {
                        postOption = "fbpage-";
                    }
                    saveSetting(postOption + socialId, isChecked);
                }
    			/* Notify the server of the new posting setting */
                if (socialAccount.equals("twitter")) {
                    queryPart = "postTwitterSetting";
                } else if (socialAccount.equals("facebook")) {
                    queryPart = "postFBSetting";
                }
                if (AppUtils.isNetworkAvailable(holder.avatar.getContext())) {
                    if (!socialInfo.isPage()) {
                        // acid is the account type followed by the profile id, for example
                        // "twitter" and "123" give "acid=twitter123".
                        String url = "https://service.example/webmaths/updateProfile?client=android&" + queryPart + "=" + isChecked + "&acid=";
                        url = url + socialAccount + socialId;
                        // Both the response and any error are ignored, so the row state does not
                        // depend on the server's answer.
                        StringRequest serverUpdate = new StringRequest(Request.Method.GET, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        // Queued under this class's name as the request tag.
                        Application.addRequestWithTag(serverUpdate, TAG);
                    }
                } else {
                    // Without a network only a message is shown; the local save below still runs.
                    AppUtils.showMessage("Check your network Connection", holder.avatar.getContext());
                }
            }
            // Runs for every network and whatever the network state, so the stored flag always
            // follows the row.
            socialInfo.setToPost(isChecked);
            SocialAccountStore.saveSocialInfo(socialAccount, socialInfo, holder.avatar.getContext());
        }
        /**
         * Shows avatars as circles, center-cropped, with a stretched blank drawable as
         * placeholder.
         */
        private GenericDraweeHierarchy buildImageHierarchy(Context context) {
            RoundingParams roundingParams;
            roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            Drawable backgroundDesc = context.getResources().getDrawable(R.drawable.bgblank3);
            GenericDraweeHierarchyBuilder hebuilder = new GenericDraweeHierarchyBuilder(context.getResources());

            hebuilder.setRoundingParams(roundingParams);
            hebuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            hebuilder.setPlaceholderImage(backgroundDesc, ScalingUtils.ScaleType.FIT_XY);
            return hebuilder.build();

        }
        /**
         * Relative paths get the service base URL prepended; a null URL sets no image but the
         * hierarchy is still applied.
         */
        private void loadProfileImage(SimpleDraweeView avatar, String imageUrl) {
            if(imageUrl != null) {
                if(!imageUrl.startsWith("http")){
                    imageUrl = "https://service.example/"+ imageUrl;
                }
                avatar.setImageURI(Uri.parse(imageUrl));
            }

            avatar.setHierarchy(buildImageHierarchy(getContext()));
            // A height of zero means the view is not laid out yet, so a 90-pixel minimum size is
            // set.
            if(avatar.getHeight() == 0) {
                avatar.setMinimumWidth(90);
                avatar.setMinimumHeight(90);
            }
        }

    }
	public void setInstagramEnabled(boolean isChecked) {
	}
	public void setWhatsAppEnabled(boolean isChecked) {
	}
	/**
	 * Replaces any non-null entry under this key with the new boolean and passes the same
	 * JsonObject instance, not a copy, to the listener.
	 */
	public void saveSetting(String socialSetting, boolean toPost) {
        if(socialSettings.has(socialSetting) && !socialSettings.get(socialSetting).isJsonNull()){
            socialSettings.remove(socialSetting);
        }
		try {
			socialSettings.addProperty(socialSetting,toPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(settingsListener != null) {
			((PosterFragment) settingsListener).setOptions(socialSettings);
		}
	}
	
	/**
	 * The read order sets the list order: WhatsApp, Instagram, Facebook, Twitter, LinkedIn, then
	 * YouTube, which is added only when there is no creator controller, it has no active edits, or
	 * its current screen is "cr_vid".
	 */
	public void loadSocialPreferences() {
		SharedPreferences preferences = AppUtils.getAppContext(host).getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
		loadSocialInfo(SocialAccountStore.readSocialInfoHolder(preferences, "whatsapp"));
		loadSocialInfo(SocialAccountStore.readSocialInfoHolder(preferences, "instagram"));
		loadSocialInfo(SocialAccountStore.readSocialInfoHolder(preferences, "facebook"));
		loadSocialInfo(SocialAccountStore.readSocialInfoHolder(preferences, "twitter"));
		loadSocialInfo(SocialAccountStore.readSocialInfoHolder(preferences, "linkedin"));
        CreatorController cameraController = CreatorActivity.cameraController;
        if (cameraController == null || !cameraController.hasActiveEdits()
                || "cr_vid".equals(CreatorActivity.cameraController.getCurrentScreen())) {
            loadSocialInfo(SocialAccountStore.readSocialInfoHolder(preferences, "youtube"));
        }
    }
	/**
	 * Appends the holder's accounts after filtering and never clears, so calling it twice for one
	 * network would list those accounts twice; a null holder or list adds nothing.
	 */
	private void loadSocialInfo(SocialInfoHolder socialInfoHolder){
		if(socialInfos == null){
			socialInfos = new ArrayList<SocialInfo>();
		}
		if(socialInfoHolder != null) {
			ArrayList<SocialInfo> socialInfo = socialInfoHolder.getSocialInfo();
			if(socialInfo != null) {
                ArrayList<SocialInfo> tempSocialInfo = new ArrayList<>();
                for(int i=0;i<socialInfo.size();i++){
                    SocialInfo info = socialInfo.get(i);
                    // An entry is dropped only if its first name is "whatsapp" or "instagram",
                    // ignoring case, and the matching app package is not installed; entries with a
                    // null first name are always kept.
                    if((info.getFirstName() == null || !info.getFirstName().equalsIgnoreCase("whatsapp") ||
                            isAppInstalled("com.whatsapp") )&&
                            ( info.getFirstName() == null ||!info.getFirstName().equalsIgnoreCase("instagram") ||
                            isAppInstalled("com.instagram.android") ) 
                            ) {
                        tempSocialInfo.add(info);
                    }
                }
				socialInfos.addAll(tempSocialInfo);
			}
		}
	}
    /**
     * Returns false when host is not yet set, and also when the package manager does not know the
     * package.
     */
    private boolean isAppInstalled(String packageName){
        boolean bInstalled = false;
        if(host != null){
            PackageManager pm = host.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                bInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                bInstalled = false;
            }
        }
        return bInstalled;
    }
	@Override
	public void onClick(View v) {
	}

}
