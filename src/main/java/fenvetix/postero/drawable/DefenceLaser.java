package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

// Usage: DefenceLaser(Vector3D origin, Vector3D terminal, float lifeSpan, float[] colour, int textureHandle)
// OR
// Use alternate construction type for easy serialisation
// Construction: DefenceLaser(String originX/originY/originZ/terminalX/terminalY/terminalZ, ...
// OR
// Collect constructor info
// String getConstructorRecord()

// Per frame: Update(double deltaT), then draw(float[] mvpMatrix);

public class DefenceLaser {
    private final float thickness = 0.12f;
    private final float minBrightness = 0.5f;
    private final float maxBrightness = 1.f;

    private Vector3D _origin;
    private Vector3D _terminal;
    private float _age;
    private float _lifeSpan;
    private float[] _colour;
    private float brightness;

    float[] lineCoords;
    float[] lineColors;
    FloatBuffer vertexBuffer;
    FloatBuffer colorBuffer;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    int numVertices;
    int numColors;

    private FloatBuffer textureBuffer;
    private int mTextureDataHandle;
    private int mTextureUniformHandle;
    private int mTextureCoordinateHandle;

    String vertexShaderCode =
            // This matrix member variable provides a hook to manipulate
            // the coordinates of the objects that use this vertex shader
            "uniform mat4 uMVPMatrix;"
                    +"attribute vec4 vPosition;"
                    +"attribute vec2 a_TexCoordinate;"
                    +"attribute vec4 av_col;"
                    +"varying vec2 v_TexCoordinate;"
                    +"varying vec4 vv_col;"
                    +"void main() {"
                    +"  vv_col = av_col;" /* to fragment shader: colour */
                    +"  v_TexCoordinate = a_TexCoordinate;" /* to fragment shader: texture */
                    // the matrix must be included as a modifier of gl_Position
                    +"  gl_Position = uMVPMatrix * vPosition;"
                    +"}";

    String fragmentShaderCode =
            "precision mediump float;"
                    +"varying vec4 vv_col;"
                    +"uniform sampler2D u_Texture;"
                    +"varying vec2 v_TexCoordinate;"
                    +"void main() {"
                    +"  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);"
                    +"}";

    int vertexShader;
    int fragmentShader;

    int program;

    float[] lineUVs = new float[] {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    public DefenceLaser(String originX_originY_originZ_terminalX_terminalY_terminalZ, float lifeSpan, float[] colour, int textureHandle){
        // The record must be six numbers joined by SD, in the order getConstructorRecord writes
        // them; fewer tokens throw ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException. SD is an instance field, so it is already set here because field
        // initialisers run before the constructor body.
        String[] tokens = originX_originY_originZ_terminalX_terminalY_terminalZ.split(SD);
        construct(
                new Vector3D(
                        Float.parseFloat(tokens[0]),
                        Float.parseFloat(tokens[1]),
                        Float.parseFloat(tokens[2])
                ),
                new Vector3D(
                        Float.parseFloat(tokens[3]),
                        Float.parseFloat(tokens[4]),
                        Float.parseFloat(tokens[5])
                ),
                lifeSpan,
                colour,
                textureHandle
        );
    }

    public DefenceLaser(Vector3D origin, Vector3D terminal, float lifeSpan, float[] colour, int textureHandle){
        construct(origin, terminal, lifeSpan, colour, textureHandle);
    }

    private final String SD = "/";

    public String getConstructorRecord(){
        return String.valueOf(_origin.x) + SD + String.valueOf(_origin.y) + SD + String.valueOf(_origin.z) + SD +
                String.valueOf(_terminal.x) + SD + String.valueOf(_terminal.y) + SD + String.valueOf(_terminal.z);
    }

    /**
     * Needs a current GL context on this thread, since it builds a program and queries its
     * locations. colour must hold at least three values, which Update reads.
     */
    private void construct(Vector3D origin, Vector3D terminal, float lifeSpan, float[] colour, int textureHandle){
        this._origin = origin;
        this._terminal = terminal;
        this._lifeSpan = lifeSpan;
        this._colour = colour;
        this._age = 0.0f;

        textureBuffer = TextureUtils.getTextureBuffer(lineUVs);

        // Set the texture.
        mTextureDataHandle = textureHandle;

        // Build program
        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
        // These names must match the shader source exactly; a mismatch gives -1 and the attribute
        // or uniform is silently ignored when drawing.
        mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mColorHandle = GLES20.glGetAttribLocation(program, "av_col");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
    }

    // Returns true while alive, false on energy end
    public boolean Update(double deltaT){
        _age += deltaT;
        // Random walk of up to 0.25 either way, clamped to 0.5..1. brightness starts at 0, so the
        // first call always clamps up to 0.5.
        brightness += (Math.random() - 0.5) * minBrightness;
        if(brightness < minBrightness){ brightness = minBrightness; }
        if(brightness > maxBrightness){ brightness = maxBrightness; }

        // Create coordinates
        Vector3D dirVector = _terminal.minus(_origin);
        dirVector.normalize();
        // Perpendicular in the XY plane only; z is dropped, so the laser is always drawn flat at z
        // = 0. If origin equals terminal the direction has no length and the quad collapses.
        Vector3D norm = new Vector3D (-dirVector.y, dirVector.x, 0.0f);
        // Half the thickness each side, e.g. 0.06 either way for a 0.12 wide beam.
        norm.multiply(thickness/2.f);
        lineCoords = new float[] {   // in counterclockwise order:
                _origin.x + norm.x, _origin.y + norm.y, 0.0f,
                _origin.x - norm.x, _origin.y - norm.y, 0.0f,
                _terminal.x - norm.x, _terminal.y - norm.y, 0.0f,
                _terminal.x + norm.x, _terminal.y + norm.y, 0.0f
        };
        // Each corner dims different channels to give a shimmer across the quad; alpha is the
        // shared brightness.
        lineColors = new float[]{
                _colour[0], _colour[1] * brightness, _colour[2], brightness,
                _colour[0] * brightness, _colour[1], _colour[2] * brightness, brightness,
                _colour[0] * brightness, _colour[1] * brightness, _colour[2], brightness,
                _colour[0], _colour[1], _colour[2] * brightness, brightness,
        };

        numVertices = lineCoords.length;
        numColors = lineColors.length;
        // Create the vertex coordinates buffer
        ByteBuffer bb = ByteBuffer.allocateDirect(numVertices * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(lineCoords);
        // Rewind so GL reads from the first vertex.
        vertexBuffer.position(0);

        // Create color buffer
        bb = ByteBuffer.allocateDirect(numColors * 4);
        bb.order(ByteOrder.nativeOrder());
        colorBuffer = bb.asFloatBuffer();
        colorBuffer.put(lineColors);
        colorBuffer.position(0);

        // Check age for death
        if(_age >= _lifeSpan){
            // The laser is finished, so its program is no longer needed.
            if(program != 0){
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            return false;
        } else {
            return true;
        }
    }

    public void draw(float[] viewMatrix){
        // A finished laser has released its program and draws nothing.
        if(program == 0){
            return;
        }
        // Set program
        GLES20.glUseProgram(program);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        UtilsGL.checkGlError("glUniform1i");

        // Pass in the texture coordinate information
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Stride 8 is two floats per UV pair, matching lineUVs.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
                8, textureBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        // Enable a handle to the laser vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        UtilsGL.checkGlError("glEnableVertexAttribArray");

        // Prepare the vertex coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                3 * 4, vertexBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        // Enable a handle to colours
        GLES20.glEnableVertexAttribArray(mColorHandle);
        UtilsGL.checkGlError("glEnableVertexAttribArray");

        // Prepare the colour data
        GLES20.glVertexAttribPointer(mColorHandle, 4,
                GLES20.GL_FLOAT, false,
                4 * 4, colorBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        // Prepare the view data
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, viewMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");

        // numVertices counts floats, so dividing by 3 gives 4 corners drawn as a fan of two
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, numVertices / 3);

        // Disable vertex array & clean up OpenGL
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);
    }

}
