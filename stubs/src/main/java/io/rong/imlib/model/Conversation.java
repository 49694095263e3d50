/*
 * Stand-in for the IM client library's conversation types (the maker's library is not served).
 */
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        /**
         * Only RTC_ROOM here; the library's enum also has PRIVATE, GROUP and more.
         */
        RTC_ROOM
    }
}
