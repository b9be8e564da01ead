package ixnorix.client;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Base class for all ixnorix requests.
 */
public abstract class AbstractThumbnailRequest<T>
    extends AbstractGoogleJsonClientRequest<T> {

  public AbstractThumbnailRequest(IxnoRix client, String method,
      String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Narrows the return type for chaining.
   */
  @Override
  public AbstractThumbnailRequest<T> set(String parameterName, Object value) {
    return (AbstractThumbnailRequest<T>) super.set(parameterName, value);
  }

  /**
   * Final, so subclasses cannot change this cast. The constructor accepts only a IxnoRix as
   * client.
   */
  @Override
  public final IxnoRix getAbstractGoogleClient() {
    return (IxnoRix) super.getAbstractGoogleClient();
  }

  /** The alt parameter. */
  @Key
  private String alt;

  /** The fields parameter. */
  @Key
  private String fields;

  /** The key parameter. */
  @Key
  private String key;

  /**
   * The only field here with an explicit name, and that name differs from the Java field name.
   */
  @Key("oauth_token")
  private String oauthToken;

  /** The prettyPrint parameter. */
  @Key
  private Boolean prettyPrint;

  /** The quotaUser parameter. */
  @Key
  private String quotaUser;

  /** The userIp parameter. */
  @Key
  private String userIp;

}
