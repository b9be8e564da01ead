/*
 * JSON model for a form-set element. Besides the base keys it carries a category, sizes, formula
 * styling, player settings (timer, device, view mode, run-from step and slide) and several flag
 * objects. It redeclares the base keys, and its overriding accessors read and write these fields
 * rather than those of SlideElementDto. Setters return this as a FormSetDto for chaining, and
 * getters hand out the stored references as they are.
 */
package app.profile.model;

import com.google.api.client.util.Key;

import java.util.List;

public final class FormSetDto extends SlideElementDto {
	/**
	 * Holds the id that getId and setId use here; these calls leave the base class's own id field
	 * untouched.
	 */
	@Key
	private Integer id;

	@Key
	private String assPromoVar;

	@Key
	private String cssId;

	@Key
	private String cssSetting;

	@Key
	private String clientProperty;

	@Key
	private String catId;

	@Key
	private String psize;

	@Key
	private String htmlText;

	@Key
	private String formulaCSS;

	/**
	 * Flag objects such as showControls are BooleanFlagDto wrappers around a boolVal key rather
	 * than plain Booleans.
	 */
	@Key
	private BooleanFlagDto showControls;

	@Key
	private SoundInfo soundDTO;

	@Key
	private String tabName;

	@Key
	private Boolean showAsHeader;

	@Key
	private Boolean toHide;

	@Key
	private Boolean overrideCss;

	@Key
	private String formulaStyle;

	@Key
	private String playerClass;

	@Key
	private Boolean forDirectOneToOnePost;

	@Key
	private Boolean snapElement;

	@Key
	private BooleanFlagDto tbd;

	@Key
	private BooleanFlagDto hideSlideInExMode;

	@Key
	private String pheight;

	@Key
	private Integer playerTimer;

	@Key
	private Integer deviceSelected;

	@Key
	private Integer viewMode;

	@Key
	private String pwidth;

	@Key
	private Integer runFromStep;

	@Key
	private Integer runFromSlide;

	/**
	 * Typed Property list: setProperties stores the list it is given, and getProperties returns
	 * that same reference.
	 */
	@Key
	private List<Property> properties;

	@Key
	private Integer counter;
    @Key
	private Boolean evntAttached;
    @Key
	private Boolean errorPersist;
    @Key
	private String errorMsg;


	@Override
	public Integer getId() {
		return id;
	}

	public FormSetDto setShowControls(BooleanFlagDto showControls) {
		this.showControls = showControls;
		return this;
	}

	public FormSetDto setSoundDTO(SoundInfo soundDTO) {
		this.soundDTO = soundDTO;
		return this;
	}

	public FormSetDto setForDirectOneToOnePost(Boolean forDirectOneToOnePost) {
		this.forDirectOneToOnePost = forDirectOneToOnePost;
		return this;
	}

	@Override
	public FormSetDto setId(Integer id) {
		this.id = id;
		return this;
	}

	@Override
	public FormSetDto setAssPromoVar(String assPromoVar) {
		this.assPromoVar = assPromoVar;
		return this;
	}

	public FormSetDto setProperties(List<Property> properties) {
		this.properties = properties;
		return this;
	}

	public FormSetDto setSnapElement(Boolean snapElement) {
		this.snapElement = snapElement;
		return this;
	}

	public FormSetDto setPlayerTimer(Integer playerTimer) {
		this.playerTimer = playerTimer;
		return this;
	}

	@Override
	public FormSetDto setCssId(String cssId) {
		this.cssId = cssId;
		return this;
	}

	/**
	 * Narrows GenericJson's set and clone results to FormSetDto.
	 */
	@Override
	public FormSetDto set(String fieldName, Object value) {
		return (FormSetDto) super.set(fieldName, value);
	}

	@Override
	public FormSetDto setCssSetting(String cssSetting) {
		this.cssSetting = cssSetting;
		return this;
	}

	@Override
	public FormSetDto clone() {
		return (FormSetDto) super.clone();
	}

	@Override
	public FormSetDto setHtmlText(String htmlText) {
		this.htmlText = htmlText;
		return this;
	}

	@Override
	public String getCssId() {
		return cssId;
	}

	@Override
	public String getCssSetting() {
		return cssSetting;
	}

	/**
	 * Returns the sound object as stored, or null when the key was absent.
	 */
	public SoundInfo getSoundDTO() {
		return soundDTO;
	}

	public Boolean getForDirectOneToOnePost() {
		return forDirectOneToOnePost;
	}

	public Integer getPlayerTimer() {
		return playerTimer;
	}

	public List<Property> getProperties() {
		return properties;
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
	public Boolean getOverrideCss() {
		return overrideCss;
	}
}
