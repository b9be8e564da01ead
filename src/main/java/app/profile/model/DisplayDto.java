/*
 * JSON model for a display element, holding type, text, HTML and flag keys through @Key fields.
 * Like the other element classes, it redeclares the base keys, and its overriding accessors use
 * these fields; fluent setters return this as a DisplayDto. toString yields the clientProperty
 * value, so a display prints as that string.
 */
package app.profile.model;

import com.google.api.client.util.Key;

import java.util.List;

public final class DisplayDto extends SlideElementDto {

	@Key
	private String dType;
	@Key
	private String dText;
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
	private String values;
	@Key
	private String mxlen;
	@Key
	private SoundInfo soundDTO;
	@Key
	private BooleanFlagDto tbd;
	@Key
	private BooleanFlagDto hideSlideInExMode;
	@Key
	private Boolean hideInLearn;
	@Key
	private Boolean grpAttach;
	@Key
	private Boolean forEx;
	@Key
	private Boolean overrideCss;
	@Key
	private Boolean media;
	@Key
	private Boolean isQuestionText;
	@Key
	private Boolean isAnswerStep;
	@Key
	private Boolean isEd;
	@Key
	private String htmlText;
	@Key
	private String htmlTextReplica;
	@Key
	private Boolean showAsHeader;
	@Key
	private Boolean toHide;
	@Key
	private Boolean evntAttached;
	@Key
	private Integer counter;
	@Key
	private Boolean errorPersist;
	@Key
	private String errorMsg;

	static {
		// Repeats the base class's class-load call to Data.nullOf for Property when this class
		// loads.
		com.google.api.client.util.Data.nullOf(Property.class);
	}

	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * Sound, overrideCss, clientProperty and htmlTextReplica get setters here that the base class
	 * does not have.
	 */
	public DisplayDto setSoundDTO(SoundInfo soundDTO) {
		this.soundDTO = soundDTO;
		return this;
	}

	public DisplayDto setOverrideCss(Boolean overrideCss) {
		this.overrideCss = overrideCss;
		return this;
	}

	@Override
	public DisplayDto setId(Integer id) {
		this.id = id;
		return this;
	}

	@Override
	public DisplayDto setAssPromoVar(String assPromoVar) {
		this.assPromoVar = assPromoVar;
		return this;
	}

	@Override
	public String getAssPromoVar() {
		return assPromoVar;
	}

	@Override
	public DisplayDto setCssId(String cssId) {
		this.cssId = cssId;
		return this;
	}

	/**
	 * Narrows GenericJson's set and clone to DisplayDto so chained calls keep the subtype.
	 */
	@Override
	public DisplayDto set(String fieldName, Object value) {
		return (DisplayDto) super.set(fieldName, value);
	}

	@Override
	public DisplayDto setCssSetting(String cssSetting) {
		this.cssSetting = cssSetting;
		return this;
	}

	@Override
	public DisplayDto clone() {
		return (DisplayDto) super.clone();
	}

	@Override
	public DisplayDto setHtmlText(String htmlText) {
		this.htmlText = htmlText;
		return this;
	}

	public DisplayDto setClientProperty(String clientProperty) {
		this.clientProperty = clientProperty;
		return this;
	}

	public DisplayDto setHtmlTextReplica(String htmlTextReplica) {
		this.htmlTextReplica = htmlTextReplica;
		return this;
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
	public Boolean getOverrideCss() {
		return overrideCss;
	}

	public String getHtmlText() {
		return htmlText;
	}

	@Override
	public String toString() {
		// Returns clientProperty, which is null when that key was absent from the JSON.
		return getClientProperty();
	}
}
