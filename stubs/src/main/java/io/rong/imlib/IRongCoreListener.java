/*
 * Stand-in for the IM client library's listeners (the maker's library is not served).
 */
package io.rong.imlib;

public interface IRongCoreListener {

    interface ConnectionStatusListener {
        enum ConnectionStatus {
            /**
             * Only four states here; the library's enum also has CONNECTING, NETWORK_UNAVAILABLE
             * and more.
             */
            UNCONNECTED, CONNECTED, SIGN_OUT, KICKED_OFFLINE_BY_OTHER_CLIENT
        }

        void onChanged(ConnectionStatus status);
    }
}
