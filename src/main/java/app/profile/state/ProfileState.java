/*
 * Holds one user's profile and session values as a mutable, Serializable bean. The no-argument
 * constructor fills every reference field with an empty value and stamps lastUpdated with the
 * current time; the copy constructor takes each value from another instance through its getters
 * and setters. hasSyncTime and hasFlags treat zero as unset.
 */
package app.profile.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProfileState implements Serializable{

	private String name=null;
	private String email=null;
	private Long lastUpdated=null;
	private String[] tokens=null;
	private String sessionToken=null;
	private String region=null;
	private Map<String,String> extras;
	private long syncTime=0;
	private boolean verified=false;
	private int status=0;
	private int flags=0;
	private int version;
	public ProfileState(){
		name="";
		email="";
		// Milliseconds since the epoch at construction, so a freshly built state starts with a
		// non-null lastUpdated.
		lastUpdated= System.currentTimeMillis();
		tokens=new String[]{};
		sessionToken="";
		region="";
		extras=new HashMap<>();
		syncTime=0;
		verified=false;
		status=0;
		flags=0;
		version=0;
	}
	
	/**
	 * References are assigned, not copied: the new state shares the tokens array and extras map of
	 * the source, so changing either's contents shows in both. A null source throws
	 * NullPointerException.
	 */
	public ProfileState(ProfileState state){
		this.setName(	state.getName());
		this.setEmail(state.getEmail());
		this.setLastUpdated(state.getLastUpdated());
		this.setTokens(state.getTokens());
		this.setSessionToken(state.getSessionToken());
		this.setRegion(state.getRegion());
		this.setExtras(state.getExtras());
		// If the source's syncTime is 0 this call does nothing, leaving the field at its initial
		// 0.
		this.setSyncTime(state.getSyncTime());
		this.setVerified(state.isVerified());
		this.setStatus(state.getStatus());
		this.setFlags(state.getFlags());
		this.setVersion(state.getVersion());
	}
	
	public boolean hasSyncTime(){
		return syncTime!=0;
	}
	public String getName() {
		return name;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public void setSyncTime(long syncTime) {
		// Zero is ignored rather than stored, so once a nonzero sync time is set it can't be
		// cleared back to 0 through this setter.
		if(syncTime!=0L)
		this.syncTime = syncTime;
	}

	public void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setTokens(String[] tokens) {
		this.tokens = tokens;
	}

	public boolean hasFlags(){
		return flags!=0;
	}
	
	public int getFlags() {
		return flags;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public int getVersion() {
		return version;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getRegion() {
		return region;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isVerified() {
		return verified;
	}
	public String[] getTokens() {
		return tokens;
	}
	public Map<String, String> getExtras() {
		return extras;
	}
	public int getStatus() {
		return status;
	}
	public Long getLastUpdated() {
		return lastUpdated;
	}
	public String getSessionToken() {
		return sessionToken;
	}
	public long getSyncTime() {
		return syncTime;
	}
	public String getEmail() {
		return email;
	}
}
