/*
 * Tracks whether the device has an internet-capable cellular, Wi-Fi or Ethernet network and
 * reports changes to a listener. The constructor casts the given context to the listener and seeds
 * the connected flag from the active network, and register and unregister attach this callback to
 * the system connectivity service. An available network notifies only when the flag goes from
 * disconnected to connected. A lost network notifies unless another matching network is still
 * present.
 */
package com.welderex.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import java.lang.ref.WeakReference;

public class NetworkStateMonitor extends ConnectivityManager.NetworkCallback {

    public interface NetworkStateChangeListener{
        void onNetworkAvailable();
        void onNetworkLost();
    }

    boolean connected = false;
    NetworkRequest networkRequest;
    WeakReference<Context> contextRef;
    NetworkStateChangeListener listener;

    /**
     * The context must implement NetworkStateChangeListener, or a RuntimeException is thrown; it
     * is held weakly for system-service lookups but strongly as the listener.
     */
    public NetworkStateMonitor(Context context){
        this.contextRef = new WeakReference<Context>(context);
        createNetworkRequest();

        try {
            listener = (NetworkStateChangeListener) context;
        }catch(ClassCastException e){
            throw new RuntimeException(context.getPackageName() + " must implement NetworkStateMonitor.NetowrkStateChangeListener");
        }

        connected = isNetworkConnected();
    }

    /**
     * A request with several transport types matches a network that has any one of them, so this
     * covers cellular, Wi-Fi or Ethernet, each also required to offer internet.
     */
    private void createNetworkRequest() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkRequest = builder.build();
    }

    /**
     * This and register do nothing when the context has been garbage collected or no connectivity
     * service is returned.
     */
    public void unregister(){
        Context context = this.contextRef.get();

        if (context != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null){
                connectivityManager.unregisterNetworkCallback(this);
            }
        }
    }

    public void register(){
        Context context = this.contextRef.get();

        if (context != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null){
                connectivityManager.registerNetworkCallback(networkRequest, this);
            }
        }
    }

    /**
     * Returns false when the context is gone, the service is absent or there is no active network;
     * otherwise it returns NetworkInfo.isConnected.
     */
    public boolean isNetworkConnected(){

        boolean hasConnection = false;

        Context context = this.contextRef.get();

        if (context != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null){
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null){
                    hasConnection = networkInfo.isConnected();
                }
            }
        }

        return hasConnection;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        // The flag guard turns several networks appearing one after another into a single
        // onNetworkAvailable call, until a loss clears the flag.
        if (!connected) {
            listener.onNetworkAvailable();
            connected = true;
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // For example, when Wi-Fi drops while cellular still serves, the loss is swallowed and
        // connected stays true.
        if (hasOtherInternetNetwork(network)) {
            return;
        }
        // A lost network is reported when no other matching network remains, even while already
        // disconnected.
        listener.onNetworkLost();
        if (connected) {
            connected = false;
        }
    }

    /**
     * Checks every network except the lost one for the internet capability and one of the
     * request's transports. With no context or service it returns false, so the loss is reported.
     */
    private boolean hasOtherInternetNetwork(Network lost) {
        Context context = this.contextRef.get();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        for (Network other : connectivityManager.getAllNetworks()) {
            if (other.equals(lost)) {
                continue;
            }
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(other);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        // Clears the flag without calling the listener.
        if (connected) {
            connected = false;
        }
    }

}
