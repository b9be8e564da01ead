package com.welderex.custom;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import k.f0;
import k.h_2;
import k.k_2;

public class ConnectionSpecProvider {
    private List<k_2> connectionSpecs;
    public ConnectionSpecProvider(Context context){
    }
    /**
     * Built on the first call, then the same list is returned. The context argument is unused.
     */
    public List<k_2> getConnectionSpecs(){
        if(connectionSpecs == null)
        {
            connectionSpecs = new ArrayList<>();
            k_2.a specBuilder = new k_2.a(k_2.g);
            specBuilder.a(f0.TLS_1_3,f0.TLS_1_2,f0.TLS_1_1);
            specBuilder.a(h_2.y, h_2.z, h_2.m, h_2.u, h_2
                    .n, h_2.v, h_2.f, h_2.o, h_2.i_4, h_2.q,
                    h_2.h, h_2.p, h_2.j, h_2.r);
            k_2 modernTlsSpec = specBuilder.a();
            connectionSpecs.add(modernTlsSpec);
        }
        return  connectionSpecs;
    }

}
