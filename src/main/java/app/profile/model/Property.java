package app.profile.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Only pn and pv have accessors. JSON keys are case-sensitive, so pN, pV, pW and pId are keys of
 * their own, separate from pn, pv, pw and pid, and these accessors never touch them.
 */
@SuppressWarnings("javadoc")
public final class Property extends GenericJson {

    @Key
    private String pV;

    @Key
    private String pW;

    @Key
    private String pvreplica;

    @Key
    private String pN;

    @Key
    private String pvhelp;

    @Key
    private String helpDesc;

    @Key
    private String pv;

    @Key
    private String pn;

    @Key
    private Integer pId;

    @Key
    private Integer pid;

    @Key
    private String pw;

    /**
     * @return value or {@code null} for none
     */
    public String getPropertyName() {
        return pn;
    }

    /**
     * @param value propertyName or {@code null} for none
     */
    public Property setPropertyName(String value) {
        pn = value;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getPropertyValue() {
        return pv;
    }

    /**
     * @param value propertyValue or {@code null} for none
     */
    public Property setPropertyValue(String value) {
        pv = value;
        return this;
    }

    /**
     * Narrows the return type for chaining.
     */
    @Override
    public Property set(String fieldName, Object value) {
        return (Property) super.set(fieldName, value);
    }

    @Override
    public Property clone() {
        return (Property) super.clone();
    }

}
