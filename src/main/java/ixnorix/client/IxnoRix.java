package ixnorix.client;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;
import com.welderex.feed2.ThumbnailItem;

import java.io.IOException;

public class IxnoRix extends AbstractGoogleJsonClient {

    static {
        // Runs once, when the class loads. The first value must equal 1 exactly and the second
        // must be at least 15. Going by the message, 1.15 and 1.20 pass, while 1.14 and 2.0 both
        // fail.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.18.0-rc of the ixnorix library.", GoogleUtils.VERSION);
    }

    IxnoRix(Builder builder) {
        super(builder);
    }

    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpRequest) throws IOException {
        super.initialize(httpRequest);
    }

    /**
     * Returns the resource that creates the ixnorix requests.
     */
    public Resource posts() {
        return new Resource();
    }

    /**
     * An inner class, so each Resource and each request it creates stays tied to the IxnoRix
     * that made it.
     */
    public class Resource {

        /**
         * Create a request for the method "singlepost" and initialize it.
         *
         * @return the request
         */
        public SinglePostRequest singlePost(String client, Integer exId, Integer uId) throws IOException {
            SinglePostRequest result = new SinglePostRequest(client, exId, uId);
            // Passes each new request through this client's initialize(...) before returning it, so any
            // setup added in that override reaches every singlePost request.
            initialize(result);
            return result;
        }

        public class SinglePostRequest extends AbstractThumbnailRequest<ThumbnailItem> {

            /**
             * Create a GET request for the method "singlepost"; client, exId and uId are required.
             */
            protected SinglePostRequest(String client, Integer exId, Integer uId) {
                // GET with no body; the reply is read as one ThumbnailItem.
                super(IxnoRix.this, "GET", "singlepost", null, ThumbnailItem.class);
                // The checks run in the order client, exId, uId, and each one runs before its
                // field is set.
                Preconditions.checkNotNull(
                        client,
                        "Required parameter client must be specified.");
                this.client = client;
                Preconditions.checkNotNull(exId,
                        "Required parameter exId must be specified.");
                this.exId = exId;
                Preconditions.checkNotNull(uId, "Required parameter uId must be specified.");
                this.uId = uId;
            }

            /**
             * Narrows the return type so chained calls keep SinglePostRequest.
             */
            @Override
            public SinglePostRequest set(String parameterName, Object value) {
                return (SinglePostRequest) super.set(parameterName, value);
            }

            @Key
            private String client;

            @Key
            private Integer exId;

            @Key
            private Integer uId;

        }

    }

    /**
     * Builder for {@link IxnoRix}.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport              HTTP transport
         * @param jsonFactory            JSON factory
         * @param httpRequestInitializer HTTP request initializer
         */
        public Builder(
                HttpTransport transport,
                JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
            super(
                    transport,
                    jsonFactory,
                    "https://thumbnails.example/api/",
                    "ixnorix/",
                    httpRequestInitializer,
                    false);
        }

        /**
         * This override and setRootUrl(...) narrow the return type so builder calls chain without casts.
         */
        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        /**
         * Builds a new instance of {@link IxnoRix}.
         */
        public IxnoRix build() {
            return new IxnoRix(this);
        }

    }

}
