/*
 * Stores social account details as Gson JSON in a private SharedPreferences file, with one entry
 * per account type key. getSocialInfo and getSocialInfoHolder read that entry back, returning null
 * when it is missing or empty, and readSocialInfoHolder does the same on a preferences object the
 * caller supplies. saveSocialInfo reads the holder for a type, merges one account into its list by
 * profile id and writes the whole holder back. replaceSocialInfo instead overwrites the key with a
 * single SocialInfo. Every method is static, so no instance state is shared.
 */
package com.welderex.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welderex.custom.TimerFragment;
import com.welderex.model.SocialInfo;
import com.welderex.model.SocialInfoHolder;
import com.welderex.utils.AppUtils;

import java.util.ArrayList;

public class SocialAccountStore extends TimerFragment{

	/**
	 * 	Read the account details of the specified account type
	 * @param accountType	each social account type has the details for all the accounts of that type
	 * @return	SocialInfo - Details of the social accounts
	 */
	public static SocialInfo getSocialInfo(String accountType, Context context) {
		// getString yields null for a missing key; both null and an empty string skip parsing, so
		// callers must handle a null result.
		SharedPreferences accountsPrefs = AppUtils.getAppContext(context).getSharedPreferences(AppUtils.accountsPrefsName, Context.MODE_PRIVATE);
		String jsonObject = accountsPrefs.getString(accountType, null);
		SocialInfo socialInfo = null;
		if(jsonObject != null && !jsonObject.equals("")) {
			Gson eds = new Gson();
			socialInfo = eds.fromJson(jsonObject, SocialInfo.class);
		}

		return socialInfo;
	}


	public static SocialInfoHolder readSocialInfoHolder(SharedPreferences preference, String accountType){
		String jsonObject = preference.getString(accountType, null);
		SocialInfoHolder socialInfoHolder = null;
		if(jsonObject != null && !jsonObject.equals("")) {
			Gson eds = new Gson();
			socialInfoHolder = eds.fromJson(jsonObject, SocialInfoHolder.class);
		}
		return socialInfoHolder;
	}

	// saving the updated social account details
	public static void saveSocialInfo(String accountType, SocialInfo socialInfo, Context context){
		SharedPreferences accountsPrefs = AppUtils.getAppContext(context).getSharedPreferences(
				AppUtils.accountsPrefsName, Context.MODE_PRIVATE);
		// The current holder is read first so the merge keeps the other accounts of this type;
		// with no stored entry, a new holder with an empty list is used.
		SocialInfoHolder socialInfoHolder = getSocialInfoHolder(accountType, context);
		ArrayList<SocialInfo> socialInfoList;
		if(socialInfoHolder != null){
			socialInfoList = socialInfoHolder.getSocialInfo();
		}else{
			socialInfoHolder = new SocialInfoHolder();
			socialInfoList = new ArrayList<>();
		}
		int accountListSize = socialInfoList.size();
		boolean newAccount = true;
		SocialInfo socialInfoItem;
		// A profile id match replaces the entry at the same index so list order is kept; with no
		// match the account is appended after the loop.
		for(int i=0;i< accountListSize;i++){
			socialInfoItem = socialInfoList.get(i);
			try{
				// equals throws NullPointerException when the incoming profile id is null; the
				// catch then acts only when the stored entry also has a null id and both accounts
				// are linkedin, ignoring case, and otherwise the scan goes on.
				if(socialInfo.getProfileId().equals(socialInfoItem.getProfileId())){
					newAccount = false;
					socialInfoList.remove(i);
					socialInfoList.add(i, socialInfo);
					break;
				}
			}catch(NullPointerException e){
				//means the profile ID is null, can happen with Linkedin.
				if((socialInfoItem.getProfileId() == null) && socialInfoItem.getSocialAccount().equalsIgnoreCase("linkedin")
						&& socialInfo.getSocialAccount().equalsIgnoreCase("linkedin")){
					String incomingProfileId = socialInfo.getProfileId();
					// The stored entry is dropped in both branches; when no incoming id replaces
					// it, a toast asks to reconfigure and the shortened list is still written
					// below.
					socialInfoList.remove(i);

					if(incomingProfileId != null){
						newAccount = false;
						socialInfoList.add(i, socialInfo);
						break;
					}else{
						newAccount = false;
						AppUtils.showLongToast("Token expired. Please reconfigure", context);
						break;
					}
				}
			}
		}
		if(newAccount){
			socialInfoList.add(socialInfo);
		}

		SharedPreferences.Editor socialEdits = accountsPrefs.edit();

		Gson eventsDataSerializer = new Gson();

		// The type is set on every save so that a newly created holder also carries its key.
		socialInfoHolder.setAccountType(accountType);
		socialInfoHolder.setSocialInfo(socialInfoList);

		socialEdits.putString(accountType, eventsDataSerializer.toJson(socialInfoHolder));
		// commit writes synchronously, so a read right after this call sees the new list.
		socialEdits.commit();
	}

	public static SocialInfoHolder getSocialInfoHolder(String accountType, Context context){
		SharedPreferences accountsPrefs = AppUtils.getAppContext(context).getSharedPreferences(AppUtils.accountsPrefsName, Context.MODE_PRIVATE);
		String jsonObject = accountsPrefs.getString(accountType, null);
		SocialInfoHolder socialInfoHolder = null;
		if(jsonObject != null && !jsonObject.equals("")) {
			Gson eds = new Gson();
			socialInfoHolder = eds.fromJson(jsonObject, SocialInfoHolder.class);
		}
		return socialInfoHolder;
	}

	public static void replaceSocialInfo(String accountType, SocialInfo socialInfo, Context context){
		// Writes a single SocialInfo, the shape getSocialInfo reads, while saveSocialInfo writes a
		// holder, the shape getSocialInfoHolder reads; the same key keeps whichever was written
		// last.
		SharedPreferences accountsPrefs = AppUtils.getAppContext(context).getSharedPreferences(AppUtils.accountsPrefsName, Context.MODE_PRIVATE);

		if(accountsPrefs != null) {
			SharedPreferences.Editor socialEdits = accountsPrefs.edit();
			Gson eventsDataSerializer = new Gson();
			socialEdits.putString(accountType, eventsDataSerializer.toJson(socialInfo));
			socialEdits.commit();
		}
	}
}
