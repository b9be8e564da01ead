/*
 * Builds, on first request, one OkHttp connection spec based on MODERN_TLS but limited to TLS 1.3,
 * 1.2 and 1.1 and to an explicit cipher-suite list, and caches it in a one-element list that later
 * calls return unchanged. The Context given to the constructor is not kept.
 */
package com.welderex.custom;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;

public class ConnectionSpecProvider {
    /**
     * Null until the first getConnectionSpecs call fills it; from then on the same list object is
     * returned.
     */
    private List<ConnectionSpec> connectionSpecs;
    public ConnectionSpecProvider(Context context){
    }
    public List<ConnectionSpec> getConnectionSpecs(){
        if(connectionSpecs == null)
        {
            connectionSpecs = new ArrayList<>();
            // Starting from MODERN_TLS keeps that spec's other settings, while the next two calls
            // replace its version and suite lists.
            ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
            // During a handshake OkHttp enables only the listed versions and suites that the
            // socket also supports.
            specBuilder.tlsVersions(TlsVersion.TLS_1_3,TlsVersion.TLS_1_2,TlsVersion.TLS_1_1);
            // The shrunk constant names do not tell which suites these were; these are the 14
            // modern suites of OkHttp's own MODERN_TLS list.
            specBuilder.cipherSuites(CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384,
                    CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA);
            ConnectionSpec modernTlsSpec = specBuilder.build();
            connectionSpecs.add(modernTlsSpec);
        }
        // The list is mutable and shared, so a caller that adds or removes specs changes what
        // every later call returns.
        return  connectionSpecs;
    }

}
