package app.api.response;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON reply holding msg and success; each is null when its key is absent.
 */
public final class ApiResponse extends GenericJson {

	@Key
	private String msg;

	@Key
	private Boolean success;

	@Override
	public ApiResponse set(String fieldName, Object value) {
		return (ApiResponse) super.set(fieldName, value);
	}

	@Override
	public ApiResponse clone() {
		return (ApiResponse) super.clone();
	}

	public String getMsg() {
		return msg;
	}

	public Boolean getSuccess() {
		return success;
	}
}
