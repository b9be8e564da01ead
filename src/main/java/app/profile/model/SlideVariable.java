/*
 * Maps one JSON object describing a slide variable onto typed fields, as a concrete
 * SlideElementDto. Each @Key field is filled from the JSON key of the same name, and an absent key
 * leaves its field null. Only a few fields have typed accessors, which override SlideElementDto's
 * and whose setters return this for chaining; the rest have no typed accessor here and are written
 * through the name-based set.
 */
package app.profile.model;

import com.google.api.client.util.Key;

import java.util.List;

@SuppressWarnings("javadoc")
public final class SlideVariable extends SlideElementDto {

    @Key
    private String name;
    @Key
    private String type;
    @Key
    private String parent;
    @Key
    private Boolean used;
    @Key
    private Boolean optional;
    @Key
    private Integer id;
    @Key
    private String errorMsg;
    @Key
    private Boolean suggestion;
    @Key
    private Integer index;
    @Key
    private Boolean toMatch;
    @Key
    private String value;
    @Key
    private String extraAttr;
    @Key
    private Integer valueType;
    @Key
    private Boolean isMultiline;
    @Key
    private Boolean isList;
    @Key
    private String htmlText;
    @Key
    private String assPromoVar;
    @Key
    private String cssId;
    @Key
    private String cssSetting;
    /**
     * Nested JSON object parsed into a SoundInfo.
     */
    @Key
    private SoundInfo soundDTO;
    @Key
    private String clientProperty;
    @Key
    private Integer counter;
    @Key
    private Integer sentIndx;
    @Key
    private Boolean errorPersist;
    @Key
    private Integer orValue;
    @Key
    private Boolean overrideCss;
    @Key
    private String suggestionList;
    /**
     * JSON array whose elements are each parsed into a Property.
     */
    @Key
    private List<Property> properties;
    @Key
    private Boolean toHide;
    @Key
    private Boolean evntAttached;
    @Key
    private Boolean showAsHeader;
    /**
     * Differs from variableScopeLine only in letter case; each field binds to its own JSON key, so
     * the two are filled independently.
     */
    @Key
    private Integer variableSCopeLine;
    @Key
    private Integer variableScopeLine;
    @Key
    private BooleanFlagDto hideSlideInExMode;
    @Key
    private String defaultValue;
    @Key
    private BooleanFlagDto tbd;
    @Key
    private Boolean displayFirst;
    @Key
    private String displayName;

    /**
     * @param value id or {@code null} for none
     */
    @Override
    public SlideVariable setId(Integer value) {
        // Setters store the value as given, including null, and return this so calls chain.
        id = value;
        return this;
    }

    @Override
    public SlideVariable set(String fieldName, Object value) {
        // Narrows the inherited set; a name matching a @Key field writes that field, so set("id",
        // 3) has the same effect as setId(3).
        return (SlideVariable) super.set(fieldName, value);
    }

    @Override
    public SlideVariable clone() {
        // The cast relies on the inherited clone returning an object of this same class.
        return (SlideVariable) super.clone();
    }

    /**
     * @param value htmlText or {@code null} for none
     */
    @Override
    public SlideVariable setHtmlText(String value) {
        this.htmlText = value;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public String getAssPromoVar() {
        return assPromoVar;
    }

    /**
     * Unlike the other accessors here, clientProperty has a getter but no setter in this class.
     */
    @Override
    public String getClientProperty() {
        return clientProperty;
    }

    /**
     * @param value cssId or {@code null} for none
     */
    @Override
    public SlideVariable setCssId(String value) {
        this.cssId = value;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public String getCssId() {
        return cssId;
    }

    /**
     * @param value cssSetting or {@code null} for none
     */
    @Override
    public SlideVariable setCssSetting(String value) {
        this.cssSetting = value;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public String getCssSetting() {
        return cssSetting;
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public Boolean getOverrideCss() {
        return overrideCss;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public SlideVariable setAssPromoVar(String value) {
        this.assPromoVar = value;
        return this;
    }

}
