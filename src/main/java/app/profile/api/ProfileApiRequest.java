/*
 * Base for this API's requests: ties each to a ProfileService, fixes response type T, and declares
 * standard query parameters as @Key fields that the library adds to the URL when set.
 */
package app.profile.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * ProfileService request.
 *
 * @param <T> the type of response class
 */
public abstract class ProfileApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {



  public ProfileApiRequest(ProfileService client, String requestMethod, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, requestMethod, uriTemplate, content, responseClass);
  }

  @Override
  public ProfileApiRequest<T> set(String fieldName, Object value) {
    // Narrows the return type for chaining; a name matching a @Key name, such as oauth_token,
    // writes that field.
    return (ProfileApiRequest<T>) super.set(fieldName, value);
  }

  @Override
  public final ProfileService getAbstractGoogleClient() {
    return (ProfileService) super.getAbstractGoogleClient();
  }


  
private
  @Key Boolean prettyPrint;
private
  @Key String quotaUser;
private
  @Key String userIp;
private
  @Key("oauth_token") String oauthToken;
	private @Key String key;
	private @Key String fields;
	private @Key String alt;


}
