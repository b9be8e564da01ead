/*
 * Base JSON model for slide elements, mapping the keys they share through @Key fields, with fluent
 * setters typed to this class. BreakDto, DisplayDto and FormSetDto redeclare these keys and
 * override the accessors, so calls on those objects use the subclass fields.
 */
package app.profile.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public class SlideElementDto extends GenericJson {
	static {
		// Runs once at class load, calling Data.nullOf for Property.
		com.google.api.client.util.Data.nullOf(Property.class);
	}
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
	private List<Property> properties;
	@Key
	private String htmlText;
	@Key
	private BooleanFlagDto tbd;
	@Key
	private BooleanFlagDto hideSlideInExMode;
	@Key
	private Boolean overrideCss;
	@Key
	private Boolean showAsHeader;
	@Key
	private Boolean toHide;
	@Key
	private SoundInfo soundDTO;
	@Key
	private Boolean evntAttached;
	@Key
	private Integer counter;
	@Key
	private Boolean errorPersist;
	@Key
	private String errorMsg;

	public Integer getId() {
		return id;
	}

	/**
	 * Returns this so set calls chain; subclasses narrow the return type.
	 */
	public SlideElementDto setId(Integer id) {
		this.id = id;
		return this;
	}

	public String getAssPromoVar() {
		return assPromoVar;
	}

	public SlideElementDto setAssPromoVar(String assPromoVar) {
		this.assPromoVar = assPromoVar;
		return this;
	}

	public String getCssId() {
		return cssId;
	}

	public SlideElementDto setCssId(String cssId) {
		this.cssId = cssId;
		return this;
	}

	/**
	 * set and clone are narrowed from GenericJson; the cast holds because set returns this and
	 * clone copies an object of the same class.
	 */
	@Override
	public SlideElementDto set(String fieldName, Object value) {
		return (SlideElementDto) super.set(fieldName, value);
	}

	public String getCssSetting() {
		return cssSetting;
	}

	public SlideElementDto setCssSetting(String cssSetting) {
		this.cssSetting = cssSetting;
		return this;
	}

	@Override
	public SlideElementDto clone() {
		return (SlideElementDto) super.clone();
	}

	public SlideElementDto setHtmlText(String htmlText) {
		this.htmlText = htmlText;
		return this;
	}

	public String getClientProperty() {
		return clientProperty;
	}

	public Boolean getOverrideCss() {
		return overrideCss;
	}
}
