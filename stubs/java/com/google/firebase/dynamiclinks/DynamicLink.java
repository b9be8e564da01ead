// Stand-in for firebase-dynamic-links' DynamicLink builders (the link service can't be had here):
// the builder makes the long link as the library does without a server, the domain prefix with the
// deep link (link) and the other parameters as query parameters (apn, amv, ibi, isi, st, sd, si),
// and buildShortDynamicLink hands that long link back as the short link through the Task.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {

    /** The query parameters that a parameter group adds to the long link. */
    static class Parameters {
        final Map<String, String> params = new LinkedHashMap<>();
    }

    public static final class Builder extends Parameters {
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            params.put("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        /**
         * Unlike the library, which sends the parameters to the Dynamic Links service and gives
         * back a shortened link, this stub makes no request: the long link built here is returned
         * as the short link, and the Task has already succeeded.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri.Builder longLink = Uri.parse(domainUriPrefix + "/").buildUpon();
            for (Map.Entry<String, String> p : params.entrySet()) {
                longLink.appendQueryParameter(p.getKey(), p.getValue());
            }
            final Uri link = longLink.build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return link;
                }

                @Override
                public Uri getPreviewLink() {
                    return link.buildUpon().appendQueryParameter("d", "1").build();
                }
            });
        }
    }

    public static final class AndroidParameters extends Parameters {
        public static final class Builder {
            private final AndroidParameters built = new AndroidParameters();

            public Builder(String packageName) {
                built.params.put("apn", packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                built.params.put("amv", String.valueOf(minimumVersion));
                return this;
            }

            public AndroidParameters build() {
                return built;
            }
        }
    }

    public static final class IosParameters extends Parameters {
        public static final class Builder {
            private final IosParameters built = new IosParameters();

            public Builder(String bundleId) {
                built.params.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                built.params.put("isi", appStoreId);
                return this;
            }

            public IosParameters build() {
                return built;
            }
        }
    }

    public static final class SocialMetaTagParameters extends Parameters {
        public static final class Builder {
            private final SocialMetaTagParameters built = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                built.params.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                built.params.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                built.params.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return built;
            }
        }
    }
}
