package app.profile.model;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class Slide extends SlideElementDto  {
        
    @Key
    private Integer id;
    @Key
    private String description;
    @Key
    private String errorMsg;
    @Key
    private String assPromoVar;
    @Key
    private String htmlText;
    @Key
    private String cssId;
    @Key
    private String cssSetting;
    @Key
    private SoundInfo soundDTO;
    @Key
    private String validationMsg;
    @Key
    private Boolean overrideCss;
    @Key
    private String clientProperty;
    @Key
    private Integer counter;
    @Key
    private List<Property> properties;
    @Key
    private Boolean errorPersist;
    @Key
    private String conditionValue;
    @Key
    private Boolean isConditionAttached;
    @Key
    private Boolean toHide;
    @Key
    private Boolean evntAttached;
    @Key
    private Boolean showAsHeader;
    @Key
    private List<SlideVariable> values;
    @Key
    private List<SlideVariable> expOutput;
    @Key
    private BooleanFlagDto hideSlideInExMode;
    @Key
    private BooleanFlagDto tbd;

    static {
        Data.nullOf(SlideVariable.class);
        Data.nullOf(Property.class);
        Data.nullOf(SlideVariable.class);
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @param value id or {@code null} for none
     */
    @Override
    public Slide setId(Integer value) {
        this.id = value;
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
     * @param value assPromoVar or {@code null} for none
     */
    @Override
    public Slide setAssPromoVar(String value) {
        this.assPromoVar = value;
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
     * @param value cssId or {@code null} for none
     */
    @Override
    public Slide setCssId(String value) {
        this.cssId = value;
        return this;
    }

    /**
     * Only narrows the return type so that chained calls keep the Slide type. The superclass does
     * the field lookup by name.
     */
    @Override
    public Slide set(String fieldName, Object value) {
        return (Slide) super.set(fieldName, value);
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public String getCssSetting() {
        return cssSetting;
    }

    /**
     * @param value cssSetting or {@code null} for none
     */
    @Override
    public Slide setCssSetting(String value) {
        this.cssSetting = value;
        return this;
    }

    /**
     * Narrows the return type to Slide. The superclass makes the copy.
     */
    @Override
    public Slide clone() {
        return (Slide) super.clone();
    }

    /**
     * @param value htmlText or {@code null} for none
     */
    @Override
    public Slide setHtmlText(String value) {
        this.htmlText = value;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public String getClientProperty() {
        return clientProperty;
    }

    /**
     * @return value or {@code null} for none
     */
    @Override
    public Boolean getOverrideCss() {
        return overrideCss;
    }
}
