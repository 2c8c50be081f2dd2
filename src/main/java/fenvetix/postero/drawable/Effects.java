/*
 * Keeps a list of flickering arc effects. Each effect owns one or more EnergyArc line strips and
 * can register itself with Lighting as a point light whose attenuation jitters over time.
 * startEffect and startBeamEffect create effects. update must run once per frame before draw: it
 * advances every arc, drops expired effects, notifies their Handler, and repacks all live arc
 * vertices and colours into one pair of direct buffers. draw then renders those buffers as
 * GL_LINES with the single shader program built in the constructor.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

/*
 * Flickering energy-arc effects, each with an optional point light.
 */

public class Effects {
    String vertexShaderCode =
            // This matrix member variable provides a hook to manipulate
            // the coordinates of the objects that use this vertex shader
            "uniform mat4 uMVPMatrix;"
                    +"attribute vec4 vPosition;"
                    +"attribute vec4 av_col;"
                    +"varying vec4 vv_col;"
                    +"void main() {"
                    +"  vv_col = av_col;" /* to fragment shader */
                    // the matrix must be included as a modifier of gl_Position
                    +"  gl_Position = uMVPMatrix * vPosition;"
                    +"}";

    String fragmentShaderCode =
            "precision mediump float;"
                    +"varying vec4 vv_col;"
                    +"void main() {"
                    +"  gl_FragColor = vv_col;"
                    +"}";

    int vertexShader;
    int fragmentShader;

    int program;

    float[] lineCoords;
    float[] lineColors;
    FloatBuffer vertexBuffer;
    FloatBuffer colorBuffer;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    /**
     * Counts floats, not vertices: update sums each arc's float array length. The byte buffers are
     * sized at 4 bytes per float, and draw divides by 3 to get the vertex count.
     */
    int numVertices;
    int numColors;
    private ArrayList<Effect> _liveEffects;
    private Lighting _theLighting;

    /**
     * Compiles the shader program and looks up its handles, so it must run on the thread that
     * holds the current GL context.
     */
    public Effects(Lighting lighting){
        _liveEffects = new ArrayList<Effect>();
        // prepare shaders and OpenGL program
        _theLighting = lighting;
        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mColorHandle = GLES20.glGetAttribLocation(program, "av_col");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
    }

    /**
     * Unregisters each effect's light before clearing the list; the onComplete handlers of
     * discarded effects are not sent a message.
     */
    public void resetAll(){
        // Delete all arcs
        for(Effect e: _liveEffects){
            _theLighting.removeLight(e);
        }
        _liveEffects.clear();
    }

    /**
     * Builds numArcs arcs that run from points on the target's hit circle to start, with both ends
     * shifted by offset when it is given. With numArcs 4 the angles are 0, π/2, π and 3π/2; since
     * x uses sin and y uses cos, the rim points lie above, right of, below and left of the target.
     * numArcs 0 still adds an effect and its light, but no geometry.
     */
    public void startEffect(Ship target, Vector3D offset, Vector3D start, int numArcs, float duration, Handler onComplete, float[] colour){
        Effect effect = new Effect();
        effect.onComplete = onComplete;
        effect.timeRemaining = duration;
        for(int i = 0; i < numArcs; i++){
            // Spread the arc start points evenly around the hit radius
            double angle = (float) (i * Math.PI * 2 / numArcs);
            effect._childArcs.add(new EnergyArc(
                    new Vector3D(
                            (float)(target.position.x + target.getHitRadius() * Math.sin(angle) + (offset != null ? offset.x : 0.f)),
                            (float)(target.position.y + target.getHitRadius() * Math.cos(angle) + (offset != null ? offset.y : 0.f)),
                            0.f),
                    // Check whether delta end point
                    offset != null ? start.plus(offset) : start,
                    3, // segments
                    0.15f, // amplitude
                    0.03f, // rate
                    duration, // lifetime
                    colour
            ));
        }
        _liveEffects.add(effect);
        effect.life = duration;
        // The light sits at the target centre plus offset, raised in z by the hit radius.
        effect.lightPosition = new Vector3D(target.position.x + (offset != null ? offset.x : 0.f), target.position.y + (offset != null ? offset.y : 0.f), target.getHitRadius());
        // Starting attenuation lies in [29, 37); after the first flare countdown, update replaces
        // it with its time-based formula.
        effect._attenuation = (float) (Math.random() * 8) + 29;
        effect._rate = 0.03f;
        // Countdown to the next attenuation change, (random + 0.5) * rate, so with rate 0.03 it
        // falls in [0.015, 0.045) in deltaT units.
        effect._nextAttenuation =  (float) ((Math.random() + 0.5) * effect._rate);
        _theLighting.addPointLight(effect, effect.lightPosition,
                new float[]{0.f,0.f,0.f, 0.f},
                new float[]{colour[0],colour[1],colour[2], 1.f},
                new float[]{0.f,0.f,0.f, 0.f},
                effect.getLightAttenuation()
        );
    }

    /**
     * Creates one effect holding a single arc from start to end, with numArcs used as that arc's
     * segment count.
     */
    public void startBeamEffect(Vector3D start, Vector3D end, int numArcs, float amplitude, float duration, float[] colour, boolean isMinigun, boolean isImpact){
        Effect effect = new Effect();
        effect.timeRemaining = duration;
        EnergyArc arc = new EnergyArc(
                start, end,
                numArcs, // segments
                amplitude, // amplitude
                0.15f, // rate
                duration, // lifetime
                colour
        );
        // Makes the arc re-randomise its shape on every update instead of waiting for its random
        // delay.
        arc.setConstantMutate(true);
        effect._childArcs.add(arc);
        _liveEffects.add(effect);
        effect.life = duration;
        // The light position is the start vector itself, so it follows any change to that vector's
        // fields.
        effect.lightPosition = start;
        effect._attenuation = (float) (Math.random() * 8) + 9;
        effect._rate = 0.15f;
        effect._nextAttenuation =  (float) ((Math.random() + 0.5) * effect._rate);
        // Only minigun beams register a light with Lighting.
        if(isMinigun) {
            _theLighting.addPointLight(effect, effect.lightPosition,
                    new float[]{0.f, 0.f, 0.f, 0.f},
                    new float[]{colour[0], colour[1], colour[2], 1.f},
                    new float[]{0.f, 0.f, 0.f, 0.f},
                    effect.getLightAttenuation()
            );
        }
    }

    /**
     * Walks effects from the end so that removing one does not shift the indices still to be
     * visited. An effect with positive life counts down timeRemaining and is removed once that
     * drops below zero. An effect created with duration 0 or less never expires and keeps its
     * starting attenuation until resetAll.
     */
    public void update(double deltaT){
        // Update buffer length
        numVertices = 0;
        numColors = 0;

        // Iterate backwards so finished effects can be removed
        for(int i = _liveEffects.size() - 1; i >= 0; i--) {
            Effect e = _liveEffects.get(i);
            // Check flare flag
            if(e._nextAttenuation < 0f){
                // Set attenuation
                if(e.life > 0){
                    // Attenuation shrinks as the effect ages: with timeRemaining equal to life it
                    // lies in [9, 17), and near the end in about [2, 10).
                    e._attenuation = (float) (e.timeRemaining * 7.f / e.life + Math.random() * 8) + 2;
                }
                // Set next
                e._nextAttenuation =  (float) ((Math.random() + 0.5) * e._rate);
            }
            e._nextAttenuation -= deltaT;
            // Then check master for removal flags
            if (e.life > 0 && e.timeRemaining < 0) {
                // Should remove
                _liveEffects.remove(e);
                // Also remove light
                _theLighting.removeLight(e);
                // sendEmptyMessage(0) queues a message on the handler, so the completion code runs
                // later on that handler's thread rather than inside update.
                if (e.onComplete != null) {
                    // Notify complete
                    e.onComplete.sendEmptyMessage(0);
                }
            } else {
                // Keep
                int num = e._childArcs.size();
                for (int j = 0; j < num; j++) {
                    EnergyArc arc = e._childArcs.get(j);
                    arc.update(deltaT);
                    numVertices += arc.getNumVertices();
                    numColors += arc.getNumColors();
                }
                // Update time
                if(e.life > 0){
                    e.timeRemaining -= deltaT;
                }
            }
        }
        // When no effects remain, the old buffers are kept, but numVertices is 0 so draw does
        // nothing.
        int num = _liveEffects.size();
        if(num > 0) {
            // Buffer live data
            ByteBuffer bb = ByteBuffer.allocateDirect(numVertices * 4);
            bb.order(ByteOrder.nativeOrder());
            ByteBuffer cc = ByteBuffer.allocateDirect(numColors * 4);
            cc.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            colorBuffer = cc.asFloatBuffer();
            // This pass must visit the same arcs as the counting pass above so the buffers are
            // filled exactly. Each arc appends its start/end pairs in order.
            for (int i = num - 1; i >= 0; i--) {
                Effect e = _liveEffects.get(i);
                // Buffer children
                int numArcLocal = e._childArcs.size();
                for (int k = 0; k < numArcLocal; k++) {
                    EnergyArc arc = e._childArcs.get(k);
                    vertexBuffer.put(arc.getLineCoords());
                    colorBuffer.put(arc.getLineColors());
                }
            }
            if (vertexBuffer != null) {
                vertexBuffer.position(0);
            }
            if (vertexBuffer != null) {
                colorBuffer.position(0);
            }
        }
    }

    public void draw(float[] viewMatrix){
        if(numVertices > 0) {
            // Set program
            GLES20.glUseProgram(program);

            // Prepare the vertex coordinate data
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            UtilsGL.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(mPositionHandle, 3,
                    GLES20.GL_FLOAT, false,
                    3 * 4, vertexBuffer);
            UtilsGL.checkGlError("glVertexAttribPointer");

            // Prepare the colour data
            GLES20.glEnableVertexAttribArray(mColorHandle);
            UtilsGL.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(mColorHandle, 4,
                    GLES20.GL_FLOAT, false,
                    4 * 4, colorBuffer);
            UtilsGL.checkGlError("glVertexAttribPointer");

            // Prepare the view data
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, viewMatrix, 0);
            UtilsGL.checkGlError("glUniformMatrix4fv");

            // GL_LINES joins vertices in pairs, matching EnergyArc's layout, where every segment
            // writes its own start and end vertex.
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, numVertices / 3);

            // Disable vertex array
            GLES20.glDisableVertexAttribArray(mPositionHandle);
            GLES20.glDisableVertexAttribArray(mColorHandle);
        }
    }

    /**
     * Lighting keys the light by this object. getLightAttenuation returns the live _attenuation
     * field, so the jitter set in update is seen by any later query.
     */
    class Effect implements ILightSource {
            ArrayList<EnergyArc> _childArcs;
            float timeRemaining;
            /**
             * Total duration; a value of 0 or less disables both the countdown and removal.
             */
            float life;
            Vector3D lightPosition;
            float _attenuation;
            float _nextAttenuation;
            float _rate;
            Handler onComplete;

        Effect(){
            _childArcs = new ArrayList<EnergyArc>();
        }

        @Override
        public Vector3D getLightPosition() {
            return lightPosition;
        }

        @Override
        public float getLightAttenuation() {
            return _attenuation;
        }
    }
}
