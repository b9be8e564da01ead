package ixnorix.client;

import f.g.b.a.c.o;
import f.g.b.a.c.t;
import f.g.b.a.e.n;
import f.g.b.a.e.w;
import com.welderex.feed2.ThumbnailItem;

public class IxnoRix extends f.g.b.a.b.e.d.a {

    static {
        // Runs once, when the class loads. The first value must equal 1 exactly and the second
        // must be at least 15. Going by the message, 1.15 and 1.20 pass, while 1.14 and 2.0 both
        // fail.
        w.b(f.g.b.a.b.a.a.intValue() == 1 && f.g.b.a.b.a.b.intValue() >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.18.0-rc of the ixnorix library.", f.g.b.a.b.a.d);
    }

    IxnoRix(Builder builder) {
        super(builder);
    }

    @Override
    protected void a(f.g.b.a.b.e.b<?> httpRequest) {
        super.a(httpRequest);
    }

    /**
     * Returns the resource that creates the ixnorix requests.
     */
    public Resource resource() {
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
        public SinglePostRequest singlePost(String client, Integer exId, Integer uId) {
            SinglePostRequest result = new SinglePostRequest(client, exId, uId);
            // Passes each new request through this client's a(...) before returning it, so any
            // setup added in that override reaches every singlePost request.
            a(result);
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
                w.a(
                        client,
                        "Required parameter client must be specified.");
                this.client = (String) client;
                w.a(exId,
                        "Required parameter exId must be specified.");
                this.exId = (Integer) exId;
                w.a(uId, "Required parameter uId must be specified.");
                this.uId = (Integer) uId;
            }

            /**
             * Narrows the return type so chained calls keep SinglePostRequest.
             */
            @Override
            public SinglePostRequest b(String parameterName, Object value) {
                return (SinglePostRequest) super.b(parameterName, value);
            }

            @n
            private String client;

            @n
            private Integer exId;

            @n
            private Integer uId;

        }

    }

    /**
     * Builder for {@link IxnoRix}.
     */
    public static final class Builder extends f.g.b.a.b.e.d.a.a_2 {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport              HTTP transport
         * @param jsonFactory            JSON factory
         * @param httpRequestInitializer HTTP request initializer
         */
        public Builder(
                t transport,
                f.g.b.a.d.c_2 jsonFactory,
                o httpRequestInitializer) {
            super(
                    transport,
                    jsonFactory,
                    "https://thumbnails.example/api/",
                    "ixnorix/",
                    httpRequestInitializer,
                    false);
        }

        /**
         * This override and b(...) narrow the return type so builder calls chain without casts.
         */
        @Override
        public Builder a(String applicationName) {
            return (Builder) super.a(applicationName);
        }

        @Override
        public Builder b(String rootUrl) {
            return (Builder) super.b(rootUrl);
        }

        /**
         * Builds a new instance of {@link IxnoRix}.
         */
        public IxnoRix a() {
            return new IxnoRix(this);
        }

    }

}
