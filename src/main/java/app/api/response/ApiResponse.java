package app.api.response;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON reply holding msg, success and data; each is null when its key is absent.
 */
public final class ApiResponse extends GenericJson {

	@Key
	private String msg;

	@Key
	private Boolean success;

	@Key
	private String data;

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

	public String getMessage() {
		return msg;
	}

	/** False when the success key is absent. */
	public boolean isSuccess() {
		return Boolean.TRUE.equals(success);
	}

	public boolean isSuccessful() {
		return isSuccess();
	}

	/** The "data" key of the reply, or null. */
	public String getData() {
		return data;
	}
}
