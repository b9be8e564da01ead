package app.net.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class StringRequest extends Request<String> {
	private Response.Listener<String> listener;

	public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(String response) {
		// Read once into a local so the null check and the call see the same value after cancel
		// clears the field.
		Response.Listener<String> currentListener = listener;
		// Nothing is delivered once the listener has been cleared.
		if (currentListener != null) {
			currentListener.onResponse(response);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		// Drops the listener so nothing is delivered once the request is cancelled.
		listener = null;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset falls back to the platform default, so parsing never yields
			// an error response.
			parsed = new String(response.data);
		}
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}
}
