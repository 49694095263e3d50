/*
 * SnifferManager calls exactly one of these per sniff that has a listener.
 */
package cn.rongcloud.rtc.sniffer;

/** Result of a sniff; called on the sniffer's thread. */
public interface SnifferListener {

    void onSuccess(SnifferInfo snifferInfo);

    void onFailed();
}
