/*
 * Stand-in for the IM client library's room-event listener (the maker's library is not served):
 * receives the events the RTC server pushes, as bytes.
 */
package io.rong.imlib;

public interface IRTCRoomEventListener {

    void OnEventReceived(byte[] message);

    abstract class Stub implements IRTCRoomEventListener {
    }
}
