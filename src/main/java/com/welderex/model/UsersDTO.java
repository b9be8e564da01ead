/*
 * Carries one user's account, profile, session, quota and social-count data between layers as a
 * Serializable bean. Most accessors pass values straight through, but some reshape them.
 * setDisplayName collapses whitespace runs, setUniqueName turns whitespace into underscores, and
 * the time setters build Dates from epoch milliseconds. getUniqueName derives a name from
 * displayName or Name plus profileId when none was set, and getImageId maps bare ids to a
 * profile-image path. Only the two pro flags are written together, by setProUser. Related pairs
 * such as profileId and stringProfileId, or Name and userName, stay independent unless a caller
 * sets each.
 */
package com.welderex.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable user model. Several getters replace null fields with defaults. getApl, getRegMode
 * and getStringProfileId also write the result back into the field.
 */
public class UsersDTO implements Serializable {

    /**
     * Codes for regMode; getRegMode reports MAIL (1) when nothing was set, and setRegMode accepts
     * any Integer, including values other than these two.
     */
    public static final int MAIL = 1;
    public static final int MOBILE = 2;

    /**
     * Capitalised field filled by the constructor's userName argument; getUniqueName falls back to
     * it when displayName is null.
     */
    private String Name;
    private String password;
    private String conPassword;
    private Integer profileId;
    private Integer regMode;
    private int flagId;
    private SocialInfoHolder sih;
    private String json;
    /**
     * Kept apart from the Integer profileId; getStringProfileId defaults it to "140" and strips
     * newlines, while setProfileId never touches it.
     */
    private String stringProfileId;
    /**
     * When null, getUniqueName computes a name on each call without storing it, so the result
     * follows later changes to displayName, Name or profileId.
     */
    private String uniqueName;
    /**
     * Public, so direct writes skip the whitespace collapsing done in setDisplayName.
     */
    public String displayName;
    private String shortDisplayName;
    private String email;
    private String regMob;
    private String logoId;
    private String imageId;
    private String vidPath;

    private String imgUrl;
    private String primaryKey;
    private String deviceId;
    private String message;
    private String channelId;
    private Date regTime;
    private Date logTime;
    private boolean isValid = false;
    private boolean isOutsider = false;

    /**
     * Public wrapper with no initial value, so getIsLoggedIn returns null until something sets it.
     */
    public Boolean isLoggedIn;
    private boolean isSessionValid = false;
    private String userName;
    private boolean isPaid = false;
    /**
     * These wrapper flags start false, but their setters accept null and getIsActivated and
     * getErrorExist return it unchanged, unlike the marketplace getters, which map null to false.
     */
    private Boolean isActivated = false;
    private Boolean errorExist = false;
    private boolean providerError = false;
    private boolean displayNameError = false;

    private String currentCredit;
    private Integer totalAllowed;
    private Integer totalPublished;
    private Integer unSenNot;
    private String hootAnalytics;
    /**
     * Of these three, only apl has no initial value; the marketplace flags start false and read
     * back as false if later set to null, without the field itself changing.
     */
    private Boolean apl,allowMarketPlace=false,appliedForMarketPlace=false;
    private String providerName;
    private TokenTableDTO tokenTableDTO;
    /**
     * Two fields for one flag: setProUser writes both and isProUser ORs them, so either being true
     * is enough.
     */
    private boolean isProUser=false,proUser=false;
    private String IPaddress;
    /**
     * Counters start at 0, but their setters store null as given and the getters return it
     * unchanged.
     */
    private Integer friends=0,followers=0,following=0;
    private String userTag;

    public UsersDTO() {
    }

    /**
     * Only the name, password, confirmation, profile id, json and flag id are stored; option and
     * deviceToken are not kept, and userName goes to Name rather than to the userName field.
     */
    public UsersDTO (String userName, String password, String conPassword, int profileId, String option, String json, int flagId, String deviceToken) {

        this.setName(userName);
        this.setPassword(password);
        this.setConPassword(conPassword);
        this.setProfileId(profileId);
        this.setJson(json);
        this.setFlagid(flagId);
    }


    public Boolean getAllowMarketPlace() {
        return allowMarketPlace!=null?allowMarketPlace:false;
    }

    public Boolean getApl() {

        if(apl==null)
        apl = false;

        return apl;
    }

    public Boolean getAppliedForMarketPlace() {
        return appliedForMarketPlace!=null?appliedForMarketPlace:false;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getConPassword() {
        return conPassword;
    }

    public String getCurrentCredit() {
        // The default is the text "0.0", not a number, so callers that parse it get zero when no
        // credit was set.
        return currentCredit==null?"0.0":currentCredit;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplayName() {

        return this.displayName;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getErrorExist() {
        return errorExist;
    }

    public int getFlagid() {
        return flagId;
    }

    public Integer getFollowers() {
        return followers;
    }

    public Integer getFollowing() {
        return following;
    }

    public Integer getFriends() {
        return friends;
    }

    public String getHootAnalytics() {
        return hootAnalytics;
    }

    public String getIPaddress() {
        return IPaddress;
    }

    public String getImageId() {
        // Anything that is not already an absolute URL falls back to the profile image endpoint
        if (imageId != null && !imageId.startsWith("http")) {
            // The field keeps the value given to setImageId; the path names it as its title. A null
            // imageId passes through unchanged.
            return "/hootimg/imageview?type=ProfileImg&title=" + imageId;
        }
        return imageId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public Boolean getIsActivated() {
        return isActivated;
    }

    public Boolean getIsLoggedIn() {
        return isLoggedIn;
    }

    public String getJson() {
        return json;
    }

    public Date getLogTime() {
        return logTime;
    }

    public String getLogoId() {
        return logoId;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return Name;
    }

    public String getPassword() {
        return password;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getRegMob() {
        return regMob;
    }

    public Integer getRegMode() {

        if(regMode==null)
            regMode = MAIL;

        return regMode;
    }

    public Date getRegTime() {
        return regTime;
    }

    public String getShortDisplayName() {
        return shortDisplayName;
    }

    public SocialInfoHolder getSih() {
        return sih;
    }

    public String getStringProfileId() {

        // Removes every line feed, so "12\n" becomes "12", and stores the cleaned value back;
        // carriage returns are kept, and a null field becomes "140".
        stringProfileId = stringProfileId != null ? stringProfileId.replaceAll("\n", "") : "140";

        return stringProfileId;
    }

    public TokenTableDTO getTokenTableDTO() {
        return tokenTableDTO;
    }

    public Integer getTotalAllowed() {

        // An unset quota reads as 5 while the stored field stays null.
        return totalAllowed==null?5:totalAllowed;
    }

    /**
     * Returns a primitive, unboxing the stored Integer, or 0 when it is null.
     */
    public int getTotalPublished() {
        return totalPublished==null?0:totalPublished;
    }

    public Integer getUnSenNot() {

        return unSenNot==null?0:unSenNot;
    }

    /**
     * Only an explicit uniqueName is returned as is; otherwise a name is built from displayName,
     * or from Name when displayName is null, and one of them must be non-null or contains throws
     * NullPointerException.
     */
    public String getUniqueName() {

        if(uniqueName!=null){
            return uniqueName;
        }
        else {
           String finalName = null;
            String tempName = displayName!=null?displayName:Name;

         // Keeps the text before the first "@": with displayName null, Name "ab@cd" and profileId
         // 7 the result is "ab_7", and a null profileId yields "ab_null"; the whitespace rule of
         // setUniqueName is not applied here.
         if(tempName.contains("@")) {
              finalName = tempName.split("@")[0];

         }
         else {
             finalName = tempName;
         }

            return finalName+"_"+profileId;
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getUserTag() {
        return userTag;
    }

    public String getVidPath() {
        return vidPath;
    }

    public boolean isDisplayNameError() {
        return displayNameError;
    }

    public boolean isOutsider() {
        return isOutsider;
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * True when either pro field is set, so a value written into just one field still counts.
     */
    public boolean isProUser() {
        return isProUser || proUser;
    }

    public boolean isProviderError() {
        return providerError;
    }

    public boolean isSessionValid() {
        return isSessionValid;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setAllowMarketPlace(Boolean allowMarketPlace) {
        this.allowMarketPlace = allowMarketPlace;
    }

    public void setApl(Boolean apl) {
        this.apl = apl;
    }

    public void setAppliedForMarketPlace(Boolean appliedForMarketPlace) {
        this.appliedForMarketPlace = appliedForMarketPlace;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setConPassword(String conPassword) {
        this.conPassword = conPassword;
    }

    public void setCurrentCredit(String currentCredit) {
        this.currentCredit = currentCredit;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDisplayName(String displayName) {
        // The pattern matches any run of one or more whitespace characters, so "Ann\t\tLee"
        // becomes "Ann Lee"; the ends are not trimmed, and a null argument throws
        // NullPointerException.
        this.displayName = displayName.replaceAll("\\s*\\s"," ");;
    }

    public void setDisplayNameError(boolean displayNameError) {
        this.displayNameError = displayNameError;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setErrorExist(Boolean errorExist) {
        this.errorExist = errorExist;
    }

    public void setFlagid(int flagId) {
        this.flagId = flagId;
    }

    public void setFollowers(Integer followers) {
        this.followers = followers;
    }

    public void setFollowing(Integer following) {
        this.following = following;
    }

    public void setFriends(Integer friends) {
        this.friends = friends;
    }

    public void setHootAnalytics(String hootAnalytics) {
        this.hootAnalytics = hootAnalytics;
    }

    public void setIPaddress(String IPaddress) {
        this.IPaddress = IPaddress;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setIsActivated(Boolean isActivated) {
        this.isActivated = isActivated;
    }

    public void setIsLoggedIn(Boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Takes epoch milliseconds and wraps them in a new Date; getLogTime returns that same Date
     * object.
     */
    public void setLogTime(long createTime) {
        this.logTime = new Date(createTime);
    }

    public void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setOutsider(boolean isOutsider) {
        this.isOutsider = isOutsider;
    }

    public void setPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setProUser(boolean proUser) {
        isProUser = proUser;
        this.proUser = proUser;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public void setProviderError(boolean providerError) {
        this.providerError = providerError;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setRegMob(String regMob) {
        this.regMob = regMob;
    }

    public void setRegMode(Integer regMode) {
        this.regMode = regMode;
    }

    /**
     * Same conversion as setLogTime, from epoch milliseconds to a new Date.
     */
    public void setRegTime(long createTime) {
        this.regTime = new Date(createTime);
    }

    public void setSessionValid(boolean isSessionValid) {
        this.isSessionValid = isSessionValid;
    }

    public void setShortDisplayName(String shortDisplayName) {
        this.shortDisplayName = shortDisplayName;
    }

    public void setSih(SocialInfoHolder sih) {
        this.sih = sih;
    }

    public void setStringProfileId(String stringProfileId) {
        this.stringProfileId = stringProfileId;
    }

    public void setTokenTableDTO(TokenTableDTO tokenTableDTO) {
        this.tokenTableDTO = tokenTableDTO;
    }

    public void setTotalAllowed(Integer totalAllowed) {
        this.totalAllowed = totalAllowed;
    }

    public void setTotalPublished(Integer totalPublished) {
        this.totalPublished = totalPublished;
    }

    public void setUnSenNot(Integer unSenNot) {
        this.unSenNot = unSenNot;
    }

    public void setUniqueName(String uniqueName) {
        // Replacement runs only when a plain space is present, but then turns every whitespace
        // character into "_": "a b\tc" becomes "a_b_c", while "a\tb" is stored unchanged.
        if(uniqueName!=null&&uniqueName.contains(" ")) {
            uniqueName = uniqueName.replaceAll("\\s","_");

        }
        this.uniqueName = uniqueName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public void setVidPath(String vidPath) {
        this.vidPath = vidPath;
    }
}
