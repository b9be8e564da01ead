/*
 * JSON model for a break element, mapped field by field through @Key. It redeclares many keys
 * already present in SlideElementDto, and its overriding getters and setters read and write these
 * subclass fields, not the ones in the base class. Setters return this as a BreakDto so calls
 * chain without casts.
 */
package app.profile.model;

import com.google.api.client.util.Key;

import java.util.List;

public final class BreakDto extends SlideElementDto {

	@Key
	private Integer id;

	@Key
	private String assPromoVar;

	@Key
	private String clientProperty;

	@Key
	private String cssId;

	@Key
	private String cssSetting;

	@Key
	private String css;

	@Key
	private BooleanFlagDto tbd;

	@Key
	private SoundInfo soundDTO;

	@Key
	private String areaCss;

	@Key
	private String htmlText;

	@Key
	private BooleanFlagDto hideSlideInExMode;

	@Key
	private String animation;

	@Key
	private String tabName;

	@Key
	private Boolean hideSlideGiven;

	@Key
	private Boolean toBreakFlow;

	@Key
	private Boolean toHide;

	@Key
	private Boolean showAsHeader;

	@Key
	private Boolean overrideCss;

	@Key
	private Integer counter;

	@Key
	private Boolean errorPersist;

	@Key
	private String errorMsg;

	@Key
	private Boolean evntAttached;

	@Key
	private List<Property> properties;

	static {
		// Runs once when the class loads, asking Data for its null marker for Property; nothing is
		// kept from the call.
		com.google.api.client.util.Data.nullOf(Property.class);
	}

	@Override
	public BreakDto setId(Integer id) {
		this.id = id;
		return this;
	}

	@Override
	public BreakDto setAssPromoVar(String assPromoVar) {
		this.assPromoVar = assPromoVar;
		return this;
	}

	@Override
	public BreakDto setCssId(String cssId) {
		this.cssId = cssId;
		return this;
	}

	/**
	 * Narrows the GenericJson set and clone results to BreakDto; the casts hold because set
	 * returns this object and clone returns a copy of its class.
	 */
	@Override
	public BreakDto set(String fieldName, Object value) {
		return (BreakDto) super.set(fieldName, value);
	}

	@Override
	public BreakDto setCssSetting(String cssSetting) {
		this.cssSetting = cssSetting;
		return this;
	}

	@Override
	public BreakDto clone() {
		return (BreakDto) super.clone();
	}

	@Override
	public BreakDto setHtmlText(String htmlText) {
		this.htmlText = htmlText;
		return this;
	}
	public BreakDto setTabName(String tabName) {
		this.tabName = tabName;
		return this;
	}

	@Override
	public String getAssPromoVar() {
		return assPromoVar;
	}

	@Override
	public String getClientProperty() {
		return clientProperty;
	}

	@Override
	public String getCssId() {
		return cssId;
	}

	@Override
	public String getCssSetting() {
		return cssSetting;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public Boolean getOverrideCss() {
		return overrideCss;
	}
}
