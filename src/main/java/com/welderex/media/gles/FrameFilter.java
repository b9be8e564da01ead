/*
 * Draws one textured quad with OpenGL ES 2. The constructor compiles and links a program, choosing
 * an external OES or a 2D sampler, and looks up its attribute and uniform locations; setMatrix
 * stores a copy of the MVP matrix that each later draw uploads, and draw binds the texture, draws
 * the quad as a triangle strip and unbinds everything again. After release, draw does nothing.
 * Every call, including the static texture helpers, needs the same GL context current on the
 * calling thread.
 */
package com.welderex.media.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture (the camera's external OES texture, or a plain 2D one) as a full quad, moved by
 * an MVP matrix (setMatrix) and sampled through the texture's own transform (draw). Needs a
 * current GL ES 2 context on the calling thread.
 */
public class FrameFilter {

    /**
     * Position goes through the MVP matrix and texture coordinates through the texture's own
     * transform, such as a SurfaceTexture's.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute highp vec4 aPosition;\n"
                    + "attribute highp vec4 aTextureCoord;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * Sampling an external texture requires this extension line at the top of the shader.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "varying highp vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}";
    /**
     * Corners in triangle strip order (top right, top left, bottom right, bottom left) spanning
     * clip space from -1 to 1; TEXCOORDS lists the matching texture corners in the same order.
     */
    private static final float[] VERTICES = {1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f};
    private static final float[] TEXCOORDS = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    /**
     * Identity until setMatrix is called.
     */
    private final float[] mvpMatrix = new float[16];
    private final boolean externalTexture;
    /**
     * -1 once released, which turns draw into a no-op.
     */
    private int program;
    private final int positionLoc;
    private final int texCoordLoc;
    private final int mvpMatrixLoc;
    private final int texMatrixLoc;

    /**
     * width and height: the size of the picture drawn, 0 while not known yet; the viewport of the
     * caller decides where it lands, so drawing does not need them. externalTexture: true for the
     * camera's OES texture.
     */
    public FrameFilter(float width, float height, boolean externalTexture) {
        this.externalTexture = externalTexture;
        vertexBuffer = floatBuffer(VERTICES);
        texCoordBuffer = floatBuffer(TEXCOORDS);
        // A shader that fails to compile makes loadShader throw, so the constructor throws with
        // it.
        program = loadProgram(VERTEX_SHADER, externalTexture ? FRAGMENT_SHADER_OES : FRAGMENT_SHADER_2D);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /** Copies 16 values of matrix from offset as the MVP matrix of the next draws. */
    public void setMatrix(float[] matrix, int offset) {
        // Falls back to identity when the array is null or too short; a 16-value array with offset
        // 4 needs 20 values and so resets the matrix.
        if (matrix != null && matrix.length >= offset + 16) {
            System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
        } else {
            Matrix.setIdentityM(mvpMatrix, 0);
        }
    }

    public void draw(int textureId, float[] textureMatrix) {
        if (program < 0) {
            return;
        }
        int target = externalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, textureMatrix, 0);
        // Stride 8 is two floats of 4 bytes per vertex.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Four vertices as a strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding and disabling leave the shared GL state as it was for other drawing in the
        // same context.
        GLES20.glBindTexture(target, 0);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program >= 0) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
    }

    /** A new external OES texture for a camera SurfaceTexture. */
    public static int createTextureId() {
        // External textures allow only clamp-to-edge wrapping and non-mipmap filtering, hence
        // these parameters.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return textures[0];
    }

    public static void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // 4 bytes per float, in native byte order so GL reads the values correctly.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // flip sets the position back to 0 so GL reads from the first value.
        buffer.put(values).flip();
        return buffer;
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders attached to a program are only marked for deletion and freed together with it.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a compile error the shader is deleted and the GL info log is thrown in the exception
        // message.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader: " + log);
        }
        return shader;
    }
}
