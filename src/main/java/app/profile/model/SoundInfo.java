package app.profile.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Keys match the field names exactly, including the capital S in isOutSide. containsMedia and
 * duration have no accessors and are reached only through set by name.
 */
@SuppressWarnings("javadoc")
public final class SoundInfo extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private Boolean containsMedia;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Boolean isOutSide;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String duration;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String url;

    /**
     * @return value or {@code null} for none
     */
    public Boolean getIsOutSide() {
        return isOutSide;
    }

    /**
     * @param value isOutSide or {@code null} for none
     */
    public SoundInfo setIsOutSide(Boolean value) {
        isOutSide = value;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param value url or {@code null} for none
     */
    public SoundInfo setUrl(String value) {
        url = value;
        return this;
    }

    /**
     * Narrows the return type for chaining.
     */
    @Override
    public SoundInfo set(String fieldName, Object value) {
        return (SoundInfo) super.set(fieldName, value);
    }

    @Override
    public SoundInfo clone() {
        return (SoundInfo) super.clone();
    }

}
