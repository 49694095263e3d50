/*
 * Stand-in for the IM client library's message body (the maker's library is not served).
 */
package io.rong.imlib.model;

public abstract class MessageContent {
    public abstract byte[] encode();
}
