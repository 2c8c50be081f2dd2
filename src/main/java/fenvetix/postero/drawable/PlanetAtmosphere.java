/*
 * Draws a planet's atmosphere as a glow on one flat square that is turned each frame to face the
 * camera. The constructor builds the square in the z = 0 plane around the planet's x and y,
 * compiles the shader pair and caches the attribute and uniform locations. draw reorients the
 * square, uploads the planet, camera, size and colour uniforms, and draws it. Per pixel, the
 * fragment shader turns the length of the camera ray inside the atmosphere shell into alpha, then
 * tints the result by one directional light.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class PlanetAtmosphere{

    private float _planetRadius, _atmosphereHeight, _thickness;
    private float color[];
    /**
     * Passes each fragment's world position, using the model matrix only, and the
     * planet-minus-camera vector, which is the same for every vertex.
     */
    private final String vertexShaderCode =
            "precision highp float;" +
            "uniform vec4 cameraPos;"+
            "uniform mat4 uMVPMatrix;"+
            "uniform mat4 uMMatrix;"+
            "uniform vec4 planetPos;"+
            "attribute vec4 vPosition;"+
            "varying vec4 vVPosition;"+
            "struct DirectionalLight {"+
            "vec3 direction;"+
            "vec3 halfplane;"+
            "vec4 ambientColor;"+
            "    vec4 diffuseColor;"+
            "vec4 specularColor;"+
            "};"+

            "vec4 b;"+
            "varying vec4 v_b;"+
            "void main() {"+
            "  vVPosition = uMMatrix * vPosition;"+
            "  gl_Position = uMVPMatrix * vPosition;"+
                "  b = planetPos - cameraPos;"+
                "  v_b = b;"+
            "}";

    /**
     * projC is the closest point to the planet centre on the camera ray, and distanceFromCentre is
     * its distance d. With radius R = 10 and height H = 2, d = 11 gives depth min(12 - 11, 2) / 2
     * = 0.5 and half-chord c = sqrt(144 - 121) ≈ 4.8, so scattering ≈ 4.8 * 0.5 / 12 ≈ 0.2. Rays
     * through the planet have their depth halved and twice their distance inside the planet
     * subtracted. Alpha is scaled by scattering times thickness, clamped at zero, then lit by
     * ambient plus diffuse at the ray's entry point i1.
     */
    private final String fragmentShaderCode2 =
            "precision highp float;" +
            "uniform vec4 vColor;" +
            "uniform vec4 cameraPos;"+
            "uniform vec4 planetPos;"+
            "varying vec4 vVPosition;"+
            "uniform float planetRadius;"+
            "uniform float maxAtmosHeight;"+
            "uniform float thickness;"+
            "varying vec4 v_b;"+
            "struct DirectionalLight {"+
            "vec3 direction;"+
            "vec3 halfplane;"+
            "vec4 ambientColor;"+
            "    vec4 diffuseColor;"+
            "vec4 specularColor;"+
            "};"+
            "uniform DirectionalLight u_directionalLight1;"+
            "void main() {"+
        " gl_FragColor = vColor;"+
        " vec4 a = vVPosition - cameraPos;"+
        " float magA = length(a);"+
        " float projV = dot(normalize(a), v_b);"+
        "  vec4 projC = cameraPos + a * projV / magA;"+
        " float distanceFromCentre = distance(projC, planetPos);"+
        " float atmosDepth = min((maxAtmosHeight + planetRadius) - distanceFromCentre, maxAtmosHeight) / maxAtmosHeight;"+
        " if (distanceFromCentre < planetRadius) {"+
        " atmosDepth = atmosDepth * 0.5;"+
            " }"+
            "   float c = sqrt(pow(planetRadius + maxAtmosHeight, 2.0) - pow(distanceFromCentre, 2.0));"+
            "    float di1 = length(projC - cameraPos) - c;"+
            "    vec4 i1 = cameraPos + normalize(a) * di1;"+
            "   float scattering = (distance(projC, i1)*atmosDepth - max(planetRadius - distanceFromCentre, 0.0)*2.0*atmosDepth) / (maxAtmosHeight + planetRadius);"+
            "\tgl_FragColor.a = gl_FragColor.a * max(scattering*thickness, 0.0);"+
            "vec3 v_ecNormal = vec3(normalize(i1 - planetPos));"+
            "float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));"+
            "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor;"+
            "vec4 atmosLight = u_directionalLight1.ambientColor + diffuseLight;"+
            "gl_FragColor = gl_FragColor * atmosLight;"+
            "}";

    static final int COORDS_PER_VERTEX = 3;
    private float _position[];
    private FloatBuffer vertexBuffer;
    private final int mProgram;
    private int mPositionHandle, mColorHandle, mMVPMatrixHandle, mMMatrixHandle, mPlanetPosHandle, mCameraPosHandle, mAtmosHeightHandle;
    private int mThicknessHandle, mPlanetRadiusHandle;
    private float MVPMatrix[];
    private final int vertexStride = COORDS_PER_VERTEX * 4;
    protected float mTranslationMatrix[];
    /**
     * Scratch arrays reused by every draw call rather than allocated per frame.
     */
    float[] _arrCameraPos = new float[4];
    float[] desNormal = new float[3];

    /**
     * Must run with a current GL context, since it compiles the program and queries locations;
     * color is kept by reference and needs at least four entries.
     */
    public PlanetAtmosphere(Vector3D position, float[] mColor, float thickness, float planetRadius, float atmosphereHeight) {
        color = mColor;
        _thickness = thickness;
        _planetRadius = planetRadius;
        _atmosphereHeight = atmosphereHeight;
        _position = new float[4];
        _position[0] = position.x;
        _position[1] = position.y;
        _position[2] = position.z;
        // w = 1 matches the camera's w, so the w terms cancel in the shader's vec4 differences.
        _position[3] = 1;
        mTranslationMatrix = new float[16];
        MVPMatrix = new float[16];

        // Flat square around the planet covering radius plus atmosphere height
        float x = position.x, y = position.y;

        // Corners run counter-clockwise for the triangle fan in draw; each half-side is radius
        // plus atmosphere height, so 10 + 2 gives a 24-unit square.
        float squareCoords[] = {
                x - planetRadius - atmosphereHeight, y - planetRadius - atmosphereHeight, 0.0f,
                x + planetRadius + atmosphereHeight, y - planetRadius - atmosphereHeight, 0.0f,
                x + planetRadius + atmosphereHeight, y + planetRadius + atmosphereHeight, 0.0f,
                x - planetRadius - atmosphereHeight, y + planetRadius + atmosphereHeight, 0.0f
        };

        // GL reads vertex data straight from this buffer, so it has to be direct and in native
        // byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        // Rewinds so glVertexAttribPointer starts at the first vertex.
        vertexBuffer.position(0);

        mProgram = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode2);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        UtilsGL.checkGlError("glGetAttribLocation");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        mMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
        UtilsGL.checkGlError("glGetUniformLocation");
        mPlanetPosHandle = GLES20.glGetUniformLocation(mProgram, "planetPos");
        UtilsGL.checkGlError("glGetUniformLocation");
        mCameraPosHandle = GLES20.glGetUniformLocation(mProgram, "cameraPos");
        UtilsGL.checkGlError("glGetUniformLocation");
        mAtmosHeightHandle = GLES20.glGetUniformLocation(mProgram, "maxAtmosHeight");
        UtilsGL.checkGlError("glGetUniformLocation");
        mThicknessHandle = GLES20.glGetUniformLocation(mProgram, "thickness");
        UtilsGL.checkGlError("glGetUniformLocation");
        mPlanetRadiusHandle = GLES20.glGetUniformLocation(mProgram, "planetRadius");
        UtilsGL.checkGlError("glGetUniformLocation");
    }


    public void draw(float[] vpMatrix, float[] mViewMatrix, float[] mModelMatrix, Lighting  mLighting,  Vector3D cameraPos) {
        // Camera x and y are used negated and z as given; desNormal below uses the same signs, so
        // the billboard and the shader agree on where the camera is.
        _arrCameraPos[0] = -cameraPos.x;
        _arrCameraPos[1] = -cameraPos.y;
        _arrCameraPos[2] = cameraPos.z;
        _arrCameraPos[3] = 1;

        GLES20.glUseProgram(mProgram);

        // Rotate the square around the planet centre so it faces the camera
        Matrix.setIdentityM(mTranslationMatrix, 0);
        // Unit vector from the planet centre to the camera; the square's own normal, +z, is turned
        // onto it.
        desNormal[0] = -cameraPos.x - _position[0];
        desNormal[1] = -cameraPos.y - _position[1];
        desNormal[2] = +cameraPos.z - _position[2];
        float normalMag = (float) Math.sqrt((desNormal[0]*desNormal[0] + desNormal[1]*desNormal[1] + desNormal[2]*desNormal[2]));
        desNormal[0] = desNormal[0]/normalMag;
        desNormal[1] = desNormal[1]/normalMag;
        desNormal[2] = desNormal[2]/normalMag;
        Matrix.translateM(mTranslationMatrix, 0, _position[0], _position[1], _position[2]);
        // The axis (-ny, nx, 0) is +z crossed with the normal and the angle is acos of nz, which
        // together carry +z onto the normal.
        float angle = (float) Math.toDegrees(Math.acos(desNormal[2]));
        if (desNormal[0] != 0 || desNormal[1] != 0) {
            Matrix.rotateM(mTranslationMatrix, 0, angle, -desNormal[1], desNormal[0], 0);
        } else if (desNormal[2] < 0) {
            Matrix.rotateM(mTranslationMatrix, 0, 180f, 0, 1, 0);
        }
        // Translating to the centre, rotating, then translating back makes the planet centre the
        // pivot.
        Matrix.translateM(mTranslationMatrix, 0, -_position[0], -_position[1], -_position[2]);


        // u_directionalLight1 is set nowhere else in this class, so the fragment shader's lighting
        // depends on this call.
        mLighting.applyToProgramDirectionalOnly(mProgram);

        // The model matrix goes on the right, so it acts on vertices before view and projection.
        Matrix.multiplyMM(MVPMatrix, 0, vpMatrix, 0, mTranslationMatrix, 0);

        //Enable color
        GLES20.glUniform4f(mColorHandle, color[0], color[1], color[2], color[3]);
        UtilsGL.checkGlError("glUniform4fv");
        //Enable planet position
        GLES20.glUniform4f(mPlanetPosHandle, _position[0], _position[1], _position[2], _position[3]);
        UtilsGL.checkGlError("glUniform4fv");
        //Enable camera position
        GLES20.glUniform4f(mCameraPosHandle, _arrCameraPos[0], _arrCameraPos[1], _arrCameraPos[2], _arrCameraPos[3]);
        UtilsGL.checkGlError("glUniform4f");
        //Enable planet radius
        GLES20.glUniform1f(mPlanetRadiusHandle, _planetRadius);
        UtilsGL.checkGlError("glUniform1f");
        //Enable planet atmosphere max atmos height
        GLES20.glUniform1f(mAtmosHeightHandle, _atmosphereHeight);
        UtilsGL.checkGlError("glUniform1f");
        GLES20.glUniform1f(mThicknessHandle, _thickness);
        UtilsGL.checkGlError("glUniform1f");

        //Enable MVP and model matrices
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");
        // The shader needs each fragment's rotated world position to build its ray, so the model
        // matrix is sent alongside the full MVP.
        GLES20.glUniformMatrix4fv(mMMatrixHandle, 1, false, mTranslationMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        UtilsGL.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        // Four vertices drawn as a fan cover the square with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        //Disable vertex arrays
        GLES20.glDisableVertexAttribArray(mPositionHandle);

    }
}
