/*
 * Builds a JSON API client and hands out request objects for sign-up, resending a code and
 * verifying a code. Callers construct it through Builder, call profiles() for a ProfileRequests
 * bound to this client, then call a factory method, which checks the arguments, runs initialize on
 * the new request and returns it unexecuted. Each request is a bodiless POST whose @Key fields
 * travel as query parameters and whose reply is parsed into ApiResponse, at the root URL plus
 * service path plus its REST_PATH.
 */
package app.profile.api;

import app.api.response.ApiResponse;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Service definition for the profile API.
 *
 * <p>
 * Instances are created through its {@link Builder}.
 * </p>
 */

public class ProfileService extends AbstractGoogleJsonClient {

	// requires google-api-client 1.15 or newer
	static {
		// Runs once when the class loads; if the google-api-client on the classpath is not major
		// version 1 with minor at least 15, checkState throws and class initialization fails, so
		// no client can be built.
		Preconditions.checkState(GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
				"You are currently running with version %s of google-api-client. "
						+ "You need at least version 1.15 of google-api-client to run version "
						+ "1.18.0-rc of the profileapi library.", GoogleUtils.VERSION);
	}

	/**
	 * The default encoded root URL of the service.
	 */
	public static final String DEFAULT_ROOT_URL = "https://service.example/api/";

	/**
	 * The default encoded service path of the service.
	 */
	public static final String DEFAULT_SERVICE_PATH = "profileapi/";

	/**
	 * @param builder
	 *            builder
	 */
	ProfileService(Builder builder) {
		// Package-private: instances come only from Builder.build, which supplies the transport,
		// JSON factory, URLs and initializer.
		super(builder);
	}

	@Override
	protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest)
			throws IOException {
		// Called by each ProfileRequests factory method on the request it just made, so
		// client-wide settings reach the request before it is returned.
		super.initialize(httpClientRequest);
	}

	/**
	 * Builder for {@link ProfileService}.
	 */
	public static final class Builder extends AbstractGoogleJsonClient.Builder {

		/**
		 * @param transport
		 *            HTTP transport
		 * @param jsonFactory
		 *            JSON factory
		 * @param httpRequestInitializer
		 *            HTTP request initializer or {@code null} for none
		 */
		public Builder(HttpTransport transport, JsonFactory jsonFactory,
				HttpRequestInitializer httpRequestInitializer) {
			// Starts from the default root URL and service path, which setRootUrl or
			// setServicePath can replace before build; false turns off the legacy data wrapper, so
			// JSON is not nested under a data key.
			super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer,
					false);
		}

		/** Builds a new instance of {@link ProfileService}. */
		public ProfileService build() {
			return new ProfileService(this);
		}

		@Override
		public ProfileService.Builder setRootUrl(String rootUrl) {
			// Narrows the return type so builder calls chain without casts.
			return (ProfileService.Builder) super.setRootUrl(rootUrl);
		}

		@Override
		public ProfileService.Builder setServicePath(String servicePath) {
			return (ProfileService.Builder) super.setServicePath(servicePath);
		}

	}

	/**
	 * An accessor for creating requests from the Requests collection.
	 *
	 * @return the resource collection
	 */
	public ProfileRequests profiles() {
		// Returns a new ProfileRequests each call; it holds no fields of its own and, as an inner
		// class, stays bound to this client.
		return new ProfileRequests();
	}

	/**
	 * The "requests" collection of methods.
	 */
	public class ProfileRequests {

		/**
		 * Creates and initializes a "registerusernew" request.
		 *
		 * @return the request
		 */
		public RegisterRequest signUp(String client, String email, String name, String password,String bDate, String regMode)
				throws IOException {
			// Argument checks happen in the constructor, so a null argument throws
			// NullPointerException before initialize runs. For example, with the default builder
			// this yields a POST to the root URL plus profileapi/registerusernew, with client,
			// email, name, password, bDate and regMode as query parameters.
			RegisterRequest result = new RegisterRequest(client, email, name,
					password,bDate,regMode);
			ProfileService.this.initialize(result);
			return result;
		}

		/**
		 * Creates and initializes a "resendcode" request.
		 *
		 * @return the request
		 */
		public ResendCodeRequest resendCode(String client, String email)
				throws IOException {
			// Same pattern as signUp: construct, initialize, return; nothing is sent until the
			// caller executes the returned request.
			ResendCodeRequest result = new ResendCodeRequest(client, email);
			ProfileService.this.initialize(result);
			return result;
		}

		/**
		 * Creates and initializes a "verifynew" request.
		 *
		 * @return the request
		 */
		public VerifyCodeRequest verifyCode(String client, String email, String vKey, String regMode)
				throws IOException {
			VerifyCodeRequest result = new VerifyCodeRequest(client, email, vKey, regMode);
			ProfileService.this.initialize(result);
			return result;
		}

		public class RegisterRequest extends ProfileApiRequest<ApiResponse> {

			private static final String REST_PATH = "registerusernew";

			@Key
			private String client;

			@Key
			private String email;

			@Key
			private String name;

			@Key
			private String password;
			@Key
			private String bDate;
			@Key
			private String regMode;

			protected RegisterRequest(String client, String email, String name, String password,String bDate, String regMode) {
				// A null content makes the POST bodiless, so the @Key fields set below reach the
				// server only as URL query parameters.
				super(ProfileService.this, "POST", REST_PATH, null, ApiResponse.class);
				this.client = Preconditions.checkNotNull(client, "Required parameter client must be specified.");
				this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
				this.name = Preconditions.checkNotNull(name, "Required parameter name must be specified.");
				this.password = Preconditions.checkNotNull(password,
						"Required parameter password must be specified.");
				this.bDate = Preconditions.checkNotNull(bDate,
						"Required parameter password must be specified.");
				this.regMode = Preconditions.checkNotNull(regMode,
						"Required parameter password must be specified.");
			}

			@Override
			public ProfileRequests.RegisterRequest set(
					String parameterName, Object value) {
				// Narrows the return type; setting a name that matches a @Key field, such as
				// email, overwrites the value passed to the constructor without its null check.
				return (ProfileRequests.RegisterRequest) super.set(parameterName, value);
			}

		}

		public class ResendCodeRequest extends ProfileApiRequest<ApiResponse> {

			private static final String REST_PATH = "resendcode";

			@Key
			private String client;

			@Key
			private String email;

			protected ResendCodeRequest(String client, String email) {
				// Sends client and email to the resendcode path, again as query parameters of a
				// bodiless POST.
				super(ProfileService.this, "POST", REST_PATH, null, ApiResponse.class);
				this.client = Preconditions.checkNotNull(client, "Required parameter client must be specified.");
				this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
			}

			@Override
			public ProfileRequests.ResendCodeRequest set(
					String parameterName, Object value) {
				return (ProfileRequests.ResendCodeRequest) super.set(parameterName, value);
			}

		}

		public class VerifyCodeRequest extends ProfileApiRequest<ApiResponse> {

			private static final String REST_PATH = "verifynew";

			@Key
			private String client;

			@Key
			private String email;

			@Key
			private String vKey;
			@Key
			private String regMode;

			protected VerifyCodeRequest(String client, String email, String vKey, String regMode) {
				// Same shape as the other requests; vKey and regMode are sent alongside client and
				// email to the verifynew path.
				super(ProfileService.this, "POST", REST_PATH, null, ApiResponse.class);
				this.client = Preconditions.checkNotNull(client, "Required parameter client must be specified.");
				this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
				this.vKey = Preconditions.checkNotNull(vKey, "Required parameter vKey must be specified.");
				this.regMode = Preconditions.checkNotNull(regMode, "Required parameter vKey must be specified.");
			}

			@Override
			public ProfileRequests.VerifyCodeRequest set(
					String parameterName, Object value) {
				return (ProfileRequests.VerifyCodeRequest) super.set(parameterName, value);
			}

		}
	}
}
