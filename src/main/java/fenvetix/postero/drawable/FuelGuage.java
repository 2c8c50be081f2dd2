/*
 * Draws a blue bar, alpha 0.6, just above a point, with its length set by a fill fraction, and can
 * be hidden. The constructor compiles a flat-colour shader and caches its locations. Update
 * rewrites the corners in a fixed 12-float array and uploads them to a fresh direct buffer, but
 * only when the point or the fraction has changed. draw renders them as a triangle fan while
 * shown, and it uses vertexBuffer, which only Update assigns, so Update must run first.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

/**
 * A fuel guage to display the player's remaining fuel.
 *
 */
public class FuelGuage {
	
	FloatBuffer vertexBuffer;
	
	private final float thickness = 0.04f;
	private final float length = 0.4f;
	private final float diffY = 0.25f;
	
	/**
	 * Reused across updates: 4 vertices of x, y and z, so the draw count lineCoords.length / 3 is
	 * always 4.
	 */
	float lineCoords[] = new float[12];
	
    /*** vertex shader ***/
	private int mPositionHandle;
	private int mColorHandle;
	private int mMVPMatrixHandle;
	
    String vertexShaderCode = 
    		"uniform mat4 uMVPMatrix;" +
    		"attribute vec4 vPosition;" +
        "void main() {" +
        "  gl_Position = uMVPMatrix * vPosition;" +
        "}";
    
    int vertexShader;
    
    /*** fragment shader ***/
    String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec4 vColor;" +
        "void main() {" +
        "  gl_FragColor = vColor;" +
        "}";
    
    int fragmentShader;
    
    private boolean blnShow = true;
    
    float color[] = { 0.2f, 0.2f, 1.0f, 0.6f };
    
    int program;
	
	// position
	float prevPosX;
	float prevPosY;
	
	// fuel
	float prevFuel;
    
    /** Constructor */
    public FuelGuage() {
    	
        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mColorHandle = GLES20.glGetUniformLocation(program, "vColor");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
    }
    
    /**
     * Hiding only skips draw; Update still tracks the position and the fraction, so the bar is
     * current when it is shown again.
     */
    public void setShow(boolean blnShow) {
    	this.blnShow = blnShow;
    }
    
    public void Update(Vector3D pos, float fuelPercent) {
    	    	
	    // Skips the rewrite and buffer allocation when the fraction and the point's x and y are
	    // unchanged; z is not compared.
	    if (prevFuel != fuelPercent || pos.x != prevPosX || pos.y != prevPosY) {
	    			    	
	    	// Corners go bottom-left, bottom-right, top-right, top-left. The bar spans 0.25 to
	    	// 0.29 above the point and runs from 0.2 left of it for fuelPercent * 0.4, so a full
	    	// 1.0 ends 0.2 right of pos.x and 0 collapses it to a line.
	    	lineCoords[0] = pos.x - 0.2f;
	    	lineCoords[1] = pos.y + diffY;
	    	lineCoords[2] = 0.0f;
	    	lineCoords[3] = pos.x  - 0.2f + fuelPercent * length;
	    	lineCoords[4] = pos.y + diffY;
	    	lineCoords[5] = 0.0f;
	    	lineCoords[6] = pos.x  - 0.2f + fuelPercent * length;
	    	lineCoords[7] = pos.y + diffY + thickness;
	    	lineCoords[8] = 0.0f;
	    	lineCoords[9] = pos.x - 0.2f;
	    	lineCoords[10] = pos.y + diffY + thickness;
	    	lineCoords[11] = 0.0f;
	    		    	
		    // GL reads the vertex data from native-order direct memory; 4 is the byte size of one
		    // float.
		    ByteBuffer vbb = ByteBuffer.allocateDirect(lineCoords.length * 4);
		    vbb.order(ByteOrder.nativeOrder());
		    
		    vertexBuffer = vbb.asFloatBuffer(); 
		    vertexBuffer.put(lineCoords);  
		    vertexBuffer.position(0);
	    }
	    
	    prevPosX = pos.x;
	    prevPosY = pos.y;
	    prevFuel = fuelPercent;
    }
    
    public void draw(float[] mvpMatrix) {
    	
    	if (blnShow) {
	        GLES20.glUseProgram(program);
	        GLES20.glEnableVertexAttribArray(mPositionHandle);
	        UtilsGL.checkGlError("glEnableVertexAttribArray");
	
	        GLES20.glVertexAttribPointer(
	        		mPositionHandle, 3, 
					GLES20.GL_FLOAT, false,
					(3) * 4, vertexBuffer);
	        UtilsGL.checkGlError("glVertexAttribPointer");
	
	        // Set the color for drawing the bar
	        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
	        UtilsGL.checkGlError("glUniform4fv");
	        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
	        UtilsGL.checkGlError("glUniformMatrix4fv");
	
	        // Draw the bar
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, lineCoords.length / 3);
	        
	        GLES20.glDisableVertexAttribArray(mPositionHandle);
    	}
    }
}
