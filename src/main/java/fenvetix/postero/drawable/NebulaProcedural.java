/*
 * Builds and draws a nebula as a cloud of textured quads. GenerateDef places random seed points
 * clear of the level's planets and ships, scatters particles around each seed, drops any that
 * still overlap, and sorts the rest by z. The constructor turns that definition into vertex,
 * texture, colour and index arrays in direct buffers, compiles the billboard shader program and
 * loads the texture, so it needs a current GL context. draw then binds those buffers and the
 * projection and model-view matrices and issues one indexed triangle draw for all particles, using
 * _alpha as the shared opacity.
 */
package fenvetix.postero.drawable;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;

public class NebulaProcedural {

    /**
     * Four corners per particle, three floats each, so twelve values per particle in the order the
     * particles appear in the definition.
     */
    float[] vertices;
    /**
     * Six indices per particle forming two triangles over its four corners; stored as short, so
     * the highest index, particle count times four minus one, must stay within 32767.
     */
    short[] indices;
    /**
     * Two texture coordinates per corner, in the same corner order as vertices.
     */
    float[] texture;
    /**
     * Four floats (r, g, b, 1) per corner; the shader keeps r, g and b but replaces the alpha with
     * the alpha uniform.
     */
    float[] colours;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer colourBuffer;
    private ShortBuffer indexBuffer;

    private ArrayList<Sprite> _particles;

    /**
     * Sent as the alpha uniform on every draw, so changing it affects the next frame without
     * rebuilding any buffer.
     */
    float _alpha = 1f;

    /**
     * The seed count is drawn as (int)(random*(MAX-MIN))+MIN, which gives 2, 3 or 4.
     */
    private static final int MIN_SEEDS = 2;
    private static final int MAX_SEEDS = 5;

    /**
     * Drawn the same way as the seed count, giving 8 to 14 particles per seed before overlapping
     * ones are dropped.
     */
    private static final int MIN_PARTICLES_PER_SEED = 8;
    private static final int MAX_PARTICLES_PER_SEED = 15;

    /**
     * Half the side of each particle's quad, drawn uniformly between these two values.
     */
    private static final float MIN_PARTICLE_RADIUS = 1.5f;
    private static final float MAX_PARTICLE_RADIUS = 2.75f;

    /**
     * Particle x and y fall within plus or minus this distance of their seed; z uses three
     * quarters of it, so z lies within plus or minus 1.125.
     */
    private static final float MAX_PARTICLE_SPREAD = 3.0F;

    String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "attribute float vMyAttrib;" +
                    "attribute vec2 a_TexCoordinate;" +
                    "varying vec2 v_TexCoordinate;" +
                    "uniform float alpha;" +

                    "void main() {" +
                    "  vColor = vec4(vColor.x, vColor.y, vColor.z, alpha);" +
                    "  v_TexCoordinate = a_TexCoordinate;" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";

    String fragmentShaderCode = "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +

                    "void main() {" +
                    "  gl_FragColor = vColor * texture2D(u_Texture, v_TexCoordinate);" +
                    "}";

    /*
    * Billboard
    * */
    String vertexShaderCodeWithColours =  "uniform mat4 uMVPMatrix;"+
                                          "uniform mat4 vMatrix;"+
            "attribute vec4 vPosition;" +
                    "attribute vec3 vCentre;" +
                    "attribute float vSize;" +

                    "attribute float vMyAttrib;" +
                    "attribute vec4 vColor;" +
                    "uniform float alpha;" +
                    "varying vec4 vv_col;" +

                    "attribute vec2 a_TexCoordinate;" +
                    "varying vec2 v_TexCoordinate;" +



                    "void main() {"+
                    "vec3 CameraRight_worldspace = vec4(vMatrix[0][0], vMatrix[1][0], vMatrix[2][0]);"+
                    "vec3 CameraUp_worldspace = vec4(vMatrix[0][1], vMatrix[1][1], vMatrix[2][1]);"+

                    "  vv_col = vec4(vColor.x, vColor.y, vColor.z, alpha);" +

                    "  v_TexCoordinate = a_TexCoordinate;"+
                    " vec3 finalPos = vCentre + CameraRight_worldspace * vPosition.x * vSize "+
                    "+ CameraUp_worldspace * vPosition.y * vSize;"+
                    "  gl_Position = uMVPMatrix * vec4(finalPos.x, finalPos.y, finalPos.z, 1.0);"+
                    "}";

    /**
     * The shader the constructor compiles. The first three entries of columns 0 and 2 of the
     * model-view matrix are replaced by the unit x and z axes, while column 1 and the translation
     * column are kept, so each quad's x and z directions ignore the view rotation and the quad
     * faces the camera. The vertex colour's alpha is swapped for the alpha uniform.
     */
    String vertexShaderBillboard =
            "uniform mat4 uPMatrix;" +
                    "uniform mat4 mvMatrix;" +
                    "attribute vec4 vPosition;" +

                    "attribute vec4 vColor;" +
                    "uniform float alpha;" +
                    "varying vec4 vv_col;" +

                    "attribute vec2 a_TexCoordinate;" +
                    "varying vec2 v_TexCoordinate;" +

                    "void main() {" +

                    "mat4 modelView = mvMatrix;"+
                    "modelView[0][0] = 1.0;" +
                    "modelView[0][1] = 0.0;" +
                    "modelView[0][2] = 0.0;" +

                    "modelView[2][0] = 0.0;" +
                    "modelView[2][1] = 0.0;" +
                    "modelView[2][2] = 1.0;" +



                    "  vv_col = vec4(vColor.x, vColor.y, vColor.z, alpha);" +

                    "  v_TexCoordinate = a_TexCoordinate;" +
                    "vec4 P = modelView * vPosition;"+
                    "gl_Position =  uPMatrix * P;"+
                    "}";

    /**
     * Multiplies the interpolated colour, alpha included, by the texture sample.
     */
    String fragmentShaderCodeWithColours = "precision mediump float;" +
                    "varying vec4 vv_col;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +

                    "void main() {" +
                    "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +
                    "}";


    int program,vertexShader,fragmentShader;
    /**
     * Looked up once in the constructor; mVMatrixHandle holds the mvMatrix uniform, and
     * mTextureDataHandle is the texture name from TextureUtils.loadTexture, not a location.
     */
    private int mPositionHandle,mPMatrixHandle,mVMatrixHandle,mTextureUniformHandle,mColorHandle,
                mTextureCoordinateHandle,mTextureDataHandle,mAlphaHandle;
    private int _textureResource;

    /**
     * Must run where a GL context is current, since it compiles the program and uploads the
     * texture. It expects def.particles already sorted and each textureIndex in 0 to 3, so that
     * every particle adds exactly eight texture values and stays aligned with its four vertices.
     */
    public NebulaProcedural(NebulaProceduralDef def, int textureResource ,Context context, OptionsDef options){

        _textureResource = textureResource;

        //get verts and indices
        //get colours - as an array. each particle will have its own colour which will be used for all of its vertices.
        ArrayList<Float> a_vertices = new ArrayList<Float>();
        ArrayList<Short> a_indices = new ArrayList<Short>();
        ArrayList<Float> a_texture = new ArrayList<Float>();
        ArrayList<Float> a_colours = new ArrayList<Float>();

        //build verts etc. Note particles are already sorted into back to front order.
        for(int i = 0; i < def.particles.size(); i++){
            NebulaParticleDef particle = def.particles.get(i);
            // Corners go counter-clockwise from bottom-left: a particle at (2, -1, 0.3) with
            // radius 1.5 gives (0.5, -2.5), (3.5, -2.5), (3.5, 0.5), (0.5, 0.5), all at z 0.3.
            a_vertices.add(particle.x-particle.radius); a_vertices.add(particle.y-particle.radius); a_vertices.add(particle.z);
            a_vertices.add(particle.x+particle.radius); a_vertices.add(particle.y-particle.radius); a_vertices.add(particle.z);
            a_vertices.add(particle.x+particle.radius); a_vertices.add(particle.y+particle.radius); a_vertices.add(particle.z);
            a_vertices.add(particle.x-particle.radius); a_vertices.add(particle.y+particle.radius); a_vertices.add(particle.z);

            //each vertex has the same colour. So, given a particle, add its colour multiple times:
            for(int a = 0; a < 4; a++){
                a_colours.add(particle.r); a_colours.add(particle.g); a_colours.add(particle.b); a_colours.add(1F); // alpha
            }

            //inserted in the correct order (i.e. [vertexNo] * 2)
            switch(particle.textureIndex){
                // The texture is a 2x2 atlas: index 0 is u and v from 0 to 0.5, index 1 moves u to
                // 0.5 to 1, index 2 moves v to 0.5 to 1, and index 3 is the quadrant with both;
                // the coordinates follow the vertex corner order.
                case 0:
                    a_texture.add(0F); a_texture.add(0F);
                    a_texture.add(0.5F); a_texture.add(0F);
                    a_texture.add(0.5F); a_texture.add(0.5F);
                    a_texture.add(0F); a_texture.add(0.5F);
                    break;
                case 1:
                    a_texture.add(0.5F); a_texture.add(0F);
                    a_texture.add(1F); a_texture.add(0F);
                    a_texture.add(1F); a_texture.add(0.5F);
                    a_texture.add(0.5F); a_texture.add(0.5F);
                    break;
                case 2:
                    a_texture.add(0F); a_texture.add(0.5F);
                    a_texture.add(0.5F); a_texture.add(0.5F);
                    a_texture.add(0.5F); a_texture.add(1F);
                    a_texture.add(0F); a_texture.add(1F);
                    break;
                case 3:
                    a_texture.add(0.5F); a_texture.add(0.5F);
                    a_texture.add(1F); a_texture.add(0.5F);
                    a_texture.add(1F); a_texture.add(1F);
                    a_texture.add(0.5F); a_texture.add(1F);
                    break;
            }


            // Triangles (0,1,2) and (0,2,3) per quad, offset by four per particle: particle 2 uses
            // 8, 9, 10 and 8, 10, 11. Appending in list order keeps the z sort as the draw order.
            a_indices.add((short) (i*4 + 0)); a_indices.add((short) (i*4 + 1)); a_indices.add((short) (i*4 + 2));
            a_indices.add((short) (i*4 + 0)); a_indices.add((short) (i*4 + 2)); a_indices.add((short) (i*4 + 3));
        }


        // Unboxes the lists into primitive arrays so they can be copied into the buffers below.
        vertices = new float[a_vertices.size()];
        for(int i = 0; i < a_vertices.size(); i++){
            vertices[i] = a_vertices.get(i);
        }
        indices = new short[a_indices.size()];
        for(int i = 0; i < a_indices.size(); i++){
            indices[i] = a_indices.get(i);
        }
        texture = new float[a_texture.size()];
        for(int i = 0; i < a_texture.size(); i++){
            texture[i] = a_texture.get(i);
        }
        colours = new float[a_colours.size()];
        for(int i = 0; i < a_colours.size(); i++){
            colours[i] = a_colours.get(i);
        }


        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                vertices.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(vertices);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        // TextureUtils builds the texture coordinate buffer; draw reads it with a stride of two
        // floats.
        textureBuffer = TextureUtils.getTextureBuffer(texture);

        ByteBuffer bbc = ByteBuffer.allocateDirect(
                // (number of colour values * 4 bytes per float)
                colours.length * 4);
        // use the device hardware's native byte order
        bbc.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        colourBuffer = bbc.asFloatBuffer();
        // add the colours to the FloatBuffer
        colourBuffer.put(colours);
        // set the buffer to read the first colour
        colourBuffer.position(0);


        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of index values * 2 bytes per short)
                indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);


        //create programme and get texture etc
        program = UtilsGL.createProgram(vertexShaderBillboard, fragmentShaderCodeWithColours);

        // These names must match vertexShaderBillboard and fragmentShaderCodeWithColours; a name
        // the program lacks gives a location of -1.
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        UtilsGL.checkGlError("glGetAttribLocation");

        mColorHandle = GLES20.glGetAttribLocation(program, "vColor");

        // Loaded at the detail level from options; draw binds this texture to unit 0.
        mTextureDataHandle = TextureUtils.loadTexture(context,_textureResource,options.textureDetail);
        mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        mAlphaHandle = GLES20.glGetUniformLocation(program, "alpha");

        mPMatrixHandle = GLES20.glGetUniformLocation(program, "uPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");

        mVMatrixHandle = GLES20.glGetUniformLocation(program, "mvMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");

    }

    /**
     * Seeds are chosen first, then particles are scattered around each seed that found a place. A
     * seed with no clear spot in 150 tries is dropped, as is a particle still overlapping after 15
     * tries, so the result can hold fewer particles than drawn, or none. The list comes back
     * sorted by ascending z.
     */
    public static NebulaProceduralDef GenerateDef(float unused, Level level){
        NebulaProceduralDef def = new NebulaProceduralDef();

        //pick some seeds
        int numberOfSeeds = (int) (Math.random()*(MAX_SEEDS-MIN_SEEDS)) + MIN_SEEDS;

        ArrayList<PointF> seeds = new ArrayList<PointF>();

        // Clearance a seed point needs from every planet and ship, on top of their own radius.
        float maxRadius = 4.125F;
        for(int i = 0; i < numberOfSeeds; i++){
            PointF seed = PickSeed(level, maxRadius);
            if(seed != null) seeds.add(seed);
        }

        //we have our seeds. Now generate particles around each seed. Move from seed by up to the spread
        def.particles = new ArrayList<NebulaParticleDef>();
        for(PointF seed : seeds){
            int particleCount = (int) (Math.random()*(MAX_PARTICLES_PER_SEED-MIN_PARTICLES_PER_SEED) + MIN_PARTICLES_PER_SEED);
            for(int i = 0; i < particleCount; i++){
                NebulaParticleDef particle = new NebulaParticleDef();
                int attempts = 0;
                boolean overlaps;
                // The same particle object is reused across attempts; only x, y and radius are
                // redrawn each time.
                do{
                    attempts++;
                    particle.x = seed.x + (float)(((Math.random()-0.5)*2)*MAX_PARTICLE_SPREAD);
                    particle.y = seed.y + (float)(((Math.random()-0.5)*2)*MAX_PARTICLE_SPREAD);
                    particle.radius =  (float) (MIN_PARTICLE_RADIUS + Math.random()*(MAX_PARTICLE_RADIUS-MIN_PARTICLE_RADIUS));
                    overlaps = OverlapsPlanetOrShip(level, particle.radius, particle.x, particle.y);

                }while(overlaps && attempts < 15);

                // A particle that still overlaps after its 15th attempt is not added; only clear
                // particles get a z, colour and texture.
                if(!overlaps) {
                    particle.z = (float) ((Math.random() - 0.5) * 0.75 * MAX_PARTICLE_SPREAD);
                    particle.r = 1F;
                    particle.g = 1F;
                    particle.b = 1F;
                    // (int)(random*4) yields 0 to 3, one per atlas quadrant in the constructor.
                    particle.textureIndex = (int)(Math.random() * 4);
                        //random choice of texture
                    def.particles.add(particle);
                }
            }
        }

        //sort particles into z order.
        int size = def.particles.size();
        boolean performedMerge;
        // Sorts ascending by z, repeating passes until one makes no swap: in pass one, [0.5, -0.2,
        // 0.1] becomes [-0.2, 0.5, 0.1] and then [-0.2, 0.1, 0.5], and pass two makes no swap and
        // ends the loop. With zero or one particle the inner loop never runs.
        do{ //the bubble sort algorithm
            performedMerge = false;
            for(int i = 1; i <= size-1; i++){
                if(def.particles.get(i-1).z > def.particles.get(i).z){
                    Collections.swap(def.particles, i-1, i);
                    performedMerge = true;
                }
            }
        }while (performedMerge);

        return def;
    }

    /**
     * projMat goes to uPMatrix and viewMat to mvMatrix as 16-float column-major arrays, since
     * glUniformMatrix4fv reads them with transpose false. The program is made current first
     * because glUniform calls apply to the program in use.
     */
    public void draw(float[] projMat, float[] viewMat){
        GLES20.glUseProgram(program);

        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Binds the texture to unit 0, and the sampler uniform is then pointed at that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);

        GLES20.glUniform1i(mTextureUniformHandle, 0);
        UtilsGL.checkGlError("glUniform1i");

        GLES20.glUniform1f(mAlphaHandle, _alpha);
        UtilsGL.checkGlError("glUniform1f");


        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Strides are in bytes: 8 for two texture floats, 12 for three position floats, 16 for
        // four colour floats.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
                8, textureBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        //three floats per vertex
        int vertexStrideBytes = 3 * 4;
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
                vertexStrideBytes, vertexBuffer);


                    GLES20.glEnableVertexAttribArray(mColorHandle);
            UtilsGL.checkGlError("glEnableVertexAttribArray");
            int colourStrideBytes = 4 * 4;
            GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
                    colourStrideBytes, colourBuffer);
            UtilsGL.checkGlError("glVertexAttribPointer");

        GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, projMat, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");

        GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, viewMat, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");

        // One call draws every particle; with no particles the count is zero and nothing is drawn.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // The arrays are disabled again so later draws with other programs do not keep reading
        // these attributes.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);

    }

    /**
     * Tries up to 150 uniform points in [-maxX, maxX) by [-maxY, maxY) and returns the first that
     * keeps maxRadius clear of every planet and ship, or null if none does.
     */
    private static  PointF PickSeed(Level level, float maxRadius) {


        PointF point;
        int attempts = 0;
        do {
            attempts++;
            point = new PointF((float)((Math.random() * (level.maxX * 2)) - level.maxX),(float) ((Math.random() * (level.maxY * 2)) - level.maxY));
            if(!OverlapsPlanetOrShip(level,maxRadius,point.x,point.y)){
                return point;
            }
        }while(attempts<150);

        return null;
    }

    /**
     * Circle test: true as soon as the circle at (sX, sY) with radius sRadius is closer to a
     * planet or ship than the sum of their radii; a distance exactly equal to the sum counts as
     * clear.
     */
    private static boolean OverlapsPlanetOrShip(Level level, float sRadius,float sX, float sY){
        for(PlanetDef planet : level.planets){
            float distance = MathUtils.DistanceBetween(planet.getPosition().x,planet.getPosition().y,sX,sY);
            if(distance < planet.getRadius() + sRadius){
                return true;
            }
        }
        for (PlayerDef player : level.players){
            for(ShipDef ship : player.ships) {
                float distance = MathUtils.DistanceBetween(ship.position.x,ship.position.y,sX,sY);
                if(distance < ship.hitRadius + sRadius){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One particle: centre, quad half-size, rgb tint and which atlas quadrant from 0 to 3 it uses.
     */
    public static class NebulaParticleDef {
        public float x;
        public float y;
        public float radius;
        public float z;
        public float r, g, b;
        public int textureIndex;
    }

    /**
     * Particles in draw order; the constructor builds its buffers in exactly this order.
     */
    public static class NebulaProceduralDef {
        public ArrayList<NebulaParticleDef> particles;
    }

}
