/*
 * Marks a remote stream as audio; it adds nothing to the input stream.
 */
package cn.rongcloud.rtc.api.stream;

public interface RCRTCAudioInputStream extends RCRTCInputStream {
}
