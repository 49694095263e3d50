/*
 * A mutable carrier for one captured frame, filled through setters and read by the app's frame
 * listener. A texture id of -1, the default, marks an NV21 frame whose pixels are in data. Any
 * other id marks a texture frame, described by its texture type and transform matrix. Since one
 * object serves every frame, a listener that keeps the object or its data array past the call will
 * see later frames' values, so it must copy what it needs.
 */
package cn.rongcloud.rtc.base;

/**
 * A captured video frame handed to the app's frame listener: an NV21 frame (texture id -1, data)
 * or a texture frame. The SDK reuses one object for every frame.
 */
public class RCRTCVideoFrame {

    public enum Type {
        OES,
        RGB
    }

    private int textureId = -1;
    private byte[] data;
    private int width;
    private int height;
    private int rotation;
    private long timestamp;
    private Type textureType;
    private float[] transformMatrix;

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** Timestamp in nanoseconds. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Type getTextureType() {
        return textureType;
    }

    public void setTextureType(Type textureType) {
        this.textureType = textureType;
    }

    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
    }
}
