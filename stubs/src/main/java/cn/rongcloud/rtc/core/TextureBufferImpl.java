/*
 * Stand-in for the WebRTC fork's TextureBufferImpl: a texture frame's size, texture type and id and
 * its transform, kept as an android.graphics.Matrix and as the 16-float GL matrix that
 * getOriginalMatrix hands out live (callers edit it in place). No GL here.
 */
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {

    private final int width;
    private final int height;
    private volatile Type type;
    private volatile int id;
    private volatile Matrix transformMatrix;
    private final float[] originalMatrix;

    /**
     * Takes no handler, YuvConverter or release callback, unlike WebRTC's constructor, so there is
     * no reference counting or toI420 here.
     */
    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.originalMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    /**
     * The live 4x4 column-major GL matrix of this buffer, not a copy.
     */
    public float[] getOriginalMatrix() {
        return originalMatrix;
    }

    public void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTextureId(int textureId) {
        this.id = textureId;
    }
}
