/*
 * Single callback; onUpdate receives each newly handed-out key as a string.
 */
package cn.rongcloud.rtc.signal;

/** Hears a new UDP obfuscation key that the media server hands out. */
public interface IUpdateUdpObfuscationKeyListener {
    void onUpdate(String value);
}
