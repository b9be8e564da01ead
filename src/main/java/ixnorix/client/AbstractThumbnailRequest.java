package ixnorix.client;

import f.g.b.a.e.n;

/**
 * Base class for all ixnorix requests.
 */
public abstract class AbstractThumbnailRequest<T>
    extends f.g.b.a.b.e.d.b<T> {

  public AbstractThumbnailRequest(IxnoRix client, String method,
      String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Narrows the return type for chaining.
   */
  @Override
  public AbstractThumbnailRequest<T> b(String parameterName, Object value) {
    return (AbstractThumbnailRequest<T>) super.b(parameterName, value);
  }

  /**
   * Final, so subclasses cannot change this cast. The constructor accepts only a IxnoRix as
   * client.
   */
  @Override
  public final IxnoRix g() {
    return (IxnoRix) super.g();
  }

  /** The alt parameter. */
  @n
  private String alt;

  /** The fields parameter. */
  @n
  private String fields;

  /** The key parameter. */
  @n
  private String key;

  /**
   * The only field here with an explicit name, and that name differs from the Java field name.
   */
  @n("oauth_token")
  private String oauthToken;

  /** The prettyPrint parameter. */
  @n
  private Boolean prettyPrint;

  /** The quotaUser parameter. */
  @n
  private String quotaUser;

  /** The userIp parameter. */
  @n
  private String userIp;

}
