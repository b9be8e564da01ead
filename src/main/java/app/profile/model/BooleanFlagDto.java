/*
 * JSON object with a single optional boolVal key, mapped by its @Key field; the setters return
 * this typed object so calls can be chained.
 */
package app.profile.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class BooleanFlagDto extends GenericJson {

	@Key
	private Boolean boolVal;

	public BooleanFlagDto setBoolVal(Boolean boolVal) {
		this.boolVal = boolVal;
		return this;
	}

	@Override
	public BooleanFlagDto set(String fieldName, Object value) {
		return (BooleanFlagDto) super.set(fieldName, value);
	}

	@Override
	public BooleanFlagDto clone() {
		return (BooleanFlagDto) super.clone();
	}
}
