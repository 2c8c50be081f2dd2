package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import fenvetix.postero.provider.StarFieldDef;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

/**
 * Draws a fixed number of tiny flat white squares at random inside the star-field bounds, all in
 * one indexed draw call.
 */
public class StarField {

	private FloatBuffer vertexBuffer;
	
	
	FloatBuffer colorBuffer;
	float[] vertices;
	float[] colours;
	float[] color;
	
	
	float[] myTest;
	private FloatBuffer myAttribBuffer;
	
	short[] indices;
	private ShortBuffer indexBuffer;
	private ArrayList<Sprite> stars;
	
	
	int program;
    
	
    String vertexShaderCode = 
    		"uniform mat4 uMVPMatrix;" +  
    		"attribute vec4 vPosition;" +  
    		
            "void main() {" +  
            
            "  gl_Position = uMVPMatrix * vPosition;" +  
            "}";  
  
    String fragmentShaderCode =
    		    "precision mediump float;" +
    		    "uniform vec4 vColor;" +
    		    "void main() {" +  
    		    "  gl_FragColor = vColor;" +  
    		    "}";  
  

    int vertexShader;  
    int fragmentShader;  
  
    private int mPositionHandle;  
    private int mColorHandle;
    private int mMVPMatrixHandle;  

    
    float _alpha;
    
	public StarField(StarFieldDef starInfo, Context context, float density) {			
		// Truncated to int, so a small density can give zero stars and empty buffers.
		int numStars = (int) (starInfo.numStars * density);
		
		_alpha = 1.0f;
		color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		
		
		ArrayList<Float> _vertices = new ArrayList<Float>();
    	ArrayList<Short> _indices = new ArrayList<Short>();
    	
		myTest = new float[numStars];
		
		
		for (int i = 0; i < numStars; i++) {
			// Every star has the same side of 0.05, so each corner sits 0.025 from the centre in x
			// and y.
			float size = 0.05f;
			Vector3D starPos = new Vector3D((float) Math.random() * (starInfo.boundMaxX - starInfo.boundMinX) + starInfo.boundMinX,
					(float) Math.random() * (starInfo.boundMaxY - starInfo.boundMinY) + starInfo.boundMinY,
					(float) Math.random() * (starInfo.boundMaxZ - starInfo.boundMinZ) + starInfo.boundMinZ);
			
			
	        float x = starPos.x;
	        float y = starPos.y;
	        
	        float z = starPos.z;
	        
	        
	        float sizePerc = size / 2;

	        
	        _vertices.add(x - sizePerc);  
	        _vertices.add(y - sizePerc);
	        _vertices.add(z);  
	        _vertices.add(x + sizePerc);   
	        _vertices.add(y - sizePerc);
	        _vertices.add(z);  
	        _vertices.add(x + sizePerc); 
	        _vertices.add(y + sizePerc);
	        _vertices.add(z);  
	        _vertices.add(x - sizePerc);  
	        _vertices.add(y + sizePerc);
	        _vertices.add(z);  
	        
	        // two triangles per star, four vertices each
	        int indexRef = ((i * 4));
	        
	        // Two triangles, 0-1-2 and 0-2-3, cover the quad; indexRef is the first of its four
	        // vertices.
	        _indices.add((short) (indexRef + 0));
	        _indices.add((short) (indexRef + 1));
	        _indices.add((short) (indexRef + 2)); 
	        
	        _indices.add((short) (indexRef + 0));
	        _indices.add((short) (indexRef + 2)); 
	        _indices.add((short) (indexRef + 3));  
			
	        myTest[i] = (float) Math.random();
		}
		
    	vertices = new float[_vertices.size()];
    	for (int i = 0; i < _vertices.size(); i++) {
    		vertices[i] = _vertices.get(i);
    	}
    	
    	indices = new short[_indices.size()];
    	for (int i = 0; i < _indices.size(); i++) {
    		indices[i] = _indices.get(i);
    	}
    	
    	// initialize vertex byte buffer for shape coordinates  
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
		
	 	ByteBuffer bbMyAttrib = ByteBuffer.allocateDirect(  
  				// (number of values * 4 bytes per float)  
  				myTest.length * 4);  
  		// use the device hardware's native byte order  
  		bbMyAttrib.order(ByteOrder.nativeOrder());  
  	
  		// create a floating point buffer from the ByteBuffer  
  		myAttribBuffer = bbMyAttrib.asFloatBuffer();  
  		// add the values to the FloatBuffer  
  		myAttribBuffer.put(myTest);  
  		// set the buffer to read the first value  
  		myAttribBuffer.position(0); 
  		
  		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);  
		dlb.order(ByteOrder.nativeOrder());  
		indexBuffer = dlb.asShortBuffer();  
		indexBuffer.put(indices);  
		indexBuffer.position(0); 	
  		
  		 
	      // prepare shaders and OpenGL program  
        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
  		 
         // get handle to the vertex shader's vPosition member  
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");  
            
        UtilsGL.checkGlError("glGetAttribLocation");
        
        // get handle to the fragment shader's vColor member  
        mColorHandle = GLES20.glGetUniformLocation(program, "vColor");
         
        // get handle to shape's transformation matrix  
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
           
        UtilsGL.checkGlError("glGetUniformLocation");
	}
	
	
	 public void draw(float[] mvpMatrix) {  
		 
         // Add program to OpenGL environment  
         GLES20.glUseProgram(program);  	
		
         // Enable a handle to the star vertices  
         GLES20.glEnableVertexAttribArray(mPositionHandle);  
         
         // Prepare the triangle coordinate data  
         GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,  
                         12, vertexBuffer);  
         
         // The colour is a single uniform, so all stars share it.
         GLES20.glUniform4fv(mColorHandle, 1, color, 0);  
         
         // Apply a ModelView Projection transformation
         GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);  
         


         UtilsGL.checkGlError("glUniformMatrix4fv");
		  
  	      GLES20.glDrawElements(
		  		GLES20.GL_TRIANGLES, indices.length,
		  		GLES20.GL_UNSIGNED_SHORT, indexBuffer);   
         

        
         // Disable vertex array  
         GLES20.glDisableVertexAttribArray(mPositionHandle);  
     }
}
