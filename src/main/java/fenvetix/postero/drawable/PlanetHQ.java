/*
 * Draws a lit planet mesh through ModelLit2, placed at a settable position and scaled to the
 * planet's size. draw builds the model matrix, derives the MVP and model-view matrices from it,
 * and hands all three to the parent's startDraw, draw and endDraw sequence.
 */
package fenvetix.postero.drawable;

import android.opengl.Matrix;

import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class PlanetHQ extends ModelLit2 implements ISphere {

    private float _radius;
    private Vector3D _position;

    protected float[] mTranslationMatrix = new float[16];
    private float[] MVMatrix = new float[16];
    private float[] MVPMatrix = new float[16];

    public PlanetHQ(float[] vertexCoords, float[] normals, float[] textures,
                    Integer mProgramHandle, Integer textureResId, float[] color,
                    Float shininess, float radius, boolean hasTexture) {
        super(vertexCoords, normals, textures, null, mProgramHandle, textureResId,
                color, shininess, hasTexture);
        _radius = radius;
    }

    /**
     * The vector is kept, not copied, so later changes to it move the planet; it must be set
     * before draw, which dereferences it.
     */
    public void setPosition(Vector3D pos) {
        _position = pos;
    }


    @Override
    public void draw(float[] vpMatrix, float[] mViewMatrix, Lighting mLighting) {
        UtilsGL.checkGlError("about to multiply matrices");

        Matrix.setIdentityM(mTranslationMatrix, 0);
        // Only x and y are used, so the model always sits at z = 0.
        Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, 0);
        // The scale is the diameter, so radius 3 gives a factor of 6 on every axis.
        Matrix.scaleM(mTranslationMatrix, 0, _radius*2, _radius*2, _radius*2);
        Matrix.multiplyMM(MVPMatrix, 0, vpMatrix, 0, mTranslationMatrix, 0);
        Matrix.multiplyMM(MVMatrix, 0, mViewMatrix, 0, mTranslationMatrix, 0);

        UtilsGL.checkGlError("multiplyMM");

        super.startDraw(mLighting);
        super.draw(MVPMatrix, MVMatrix, mTranslationMatrix);
        super.endDraw();
    }

    @Override
    public Vector3D getPosition() {
        return _position;
    }

    @Override
    public float[] getColor() {
        return null;
    }
}
