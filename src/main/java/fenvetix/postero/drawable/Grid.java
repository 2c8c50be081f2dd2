/*
 * Builds a wireframe grid over the level whose depth and tint follow a per-point sum of getMG
 * divided by the cube of the distance to each planet, and draws it as one GL line strip. The
 * constructor compiles the shaders, looks up attribute and uniform handles, samples the grid in
 * two passes (columns, then rows), and packs xyz positions and RGBA colours into direct float
 * buffers. draw binds those buffers and applies the alpha set through setAlpha. Both call GLES20,
 * so they need a current GL context.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.UtilsGL;

/**
 * Grid - zafalowanie planszy w zaleznosci od masy planet na niej
 */
public class Grid {
	
	int program;
	
	/**
	 * Per-vertex alpha is multiplied by the uniform alpha, so the whole grid can fade through
	 * setAlpha without rebuilding the buffers.
	 */
	String vertexShaderCode =
		    "uniform mat4 uMVPMatrix;" +
		    "uniform float alpha;" +
		    "attribute vec4 vPosition;" +
		    "attribute vec4 av_col;" +
		    "varying vec4 vv_col;" +
		    "void main() {" +
		    "  vv_col = vec4(av_col.x, av_col.y, av_col.z, av_col.w * alpha);" +
		    "  gl_Position = uMVPMatrix * vPosition;" +
		    "}";

	String fragmentShaderCode =
		    "precision mediump float;" +
		    "varying vec4 vv_col;" +
		    "void main() {" +
		    "  gl_FragColor = vv_col;" +
		    "}";
	
	int vertexShader;
	int fragmentShader;
	private int mPositionHandle;
	private int mColorHandle;
	private int mAlphaHandle;
	private int mMVPMatrixHandle;
	
	private float[] vertices;
	private float[] colors;
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	
	private float _alpha;
	private final float _maxAlpha = 0.5f;
	
	/**
	 * Konstruktor: na podstawie danych - granic planszy i masy planet, 
	 * buduje tablice wierzcholkow i kolorow siatki
	 * @param level - granice planszy Level.maxX - Level.maxY
	 * @param planets - lista planet
	 * @param granularity - gestosc siatki - mniej masywna - mniej wielokatow
	 */
	public Grid(Level level, ArrayList<PlanetDef> planets, float granularity, float initialAlpha) {
		
		// Stored as given, without the 0..1 clamp that setAlpha applies.
		_alpha = initialAlpha;
		
		program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
		
	    mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
	    mColorHandle = GLES20.glGetAttribLocation(program, "av_col");
	    
	    mAlphaHandle = GLES20.glGetUniformLocation(program, "alpha");
	    mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

		UtilsGL.checkGlError("glGetUniformLocation");
		
		float sum = 0;
		float mg = 0;
		float dx = 0;
		float dy = 0;
	    // Starts one step outside the level because each loop adds granularity before sampling;
	    // with maxX 10 and granularity 1, columns run from -10 to 10.
	    float left = - level.maxX - granularity;
	    float bottom = - level.maxY - granularity;	    
		ArrayList<Float> vertArray = new ArrayList<Float>();
		ArrayList<Float> colArray = new ArrayList<Float>();
		/**
		 * lewy rog siatki; rusza sie najpierw w gore, a potem w prawo
		 */
	    do {
	    	
	    	bottom = - level.maxY - granularity;
	    	left += granularity;
	    	// The first point of every line is emitted twice, once with colour alpha 0, so the
	    	// strip segment joining the previous line's end to this start is transparent.
	    	boolean startOfLine = true;
	    	
	    	do {
	    		
	    		bottom += granularity;
	    		
				sum = 0;
				
				for (PlanetDef pd : planets) {
					
					dx = pd.getPosition().x - left;
					dy = pd.getPosition().y - bottom;
					float distance = (float) Math.sqrt((dx*dx + dy*dy));
					// Inverse-cube falloff: getMG 2 at distance 2 gives 2/4/2 = 0.25. A sample
					// exactly on a planet divides by zero and yields an infinite sum.
					mg = pd.getMG() / (distance * distance) / distance;
					sum += mg;

				}
				
				/**
				 * Vertex Buffer
				 */
				if (startOfLine) {
					vertArray.add(left);
					vertArray.add(bottom);
					// Depth is -4 times the sum, floored at -6: a sum of 0.25 gives -1, and a sum
					// of 2 gives -8, which is clamped to -6.
					float sigma = -sum * 4f;
					if (sigma < -6f) {
						sigma = -6f;
					}
					vertArray.add(sigma);
					colArray.add(0.0f);
					colArray.add(0.0f);
					colArray.add(1.0f);
					colArray.add(0.0f);
					startOfLine = false;
				}
				
				vertArray.add(left);
				vertArray.add(bottom);
				float sigma = -sum * 4f;
				if (sigma < -6f) {
					sigma = -6f;
				}
				vertArray.add(sigma);
				
				float sumA = sum * 4.0f;
				
				// Visible lines use alpha 0.5. It drops to 0 where the scaled sum exceeds 4 (sum
				// above 1), hiding the well centre.
				float alpha = 0.5f;
				
				if (sumA > 4.0f) {
					alpha = 0.0f;
				}
				
				// Points within one granularity of any border are hidden: with maxX 10 and
				// granularity 1, left 10 is hidden (10 > 9) while left 9 stays visible.
				if (left > level.maxX - granularity) {
					alpha = 0.0f;
				}
				if (left < -level.maxX + granularity) {
					alpha = 0.0f;
				}
				if (bottom > level.maxY - granularity) {
					alpha = 0.0f;
				}
				if (bottom < -level.maxY + granularity) {
					alpha = 0.0f;
				}
				
				/**
				 * Color Buffer
				 */
				sum = sum * 3.0f > 1.0f ? 0.333333333f : sum;
				// The sum is capped at 1/3 before tripling, so red and green stay at most about 1:
				// a sum of 0.1 gives 0.3, and anything above 1/3 gives near-white.
				sum = sum * 3.0f;

				colArray.add(sum);
				colArray.add(sum);
				colArray.add(1.0f);
				colArray.add(alpha);
	    	} while (bottom < level.maxY);
	    	
	    } while (left < level.maxX);

	    left = level.maxX;
	    bottom = - level.maxY - granularity;
	    /**
		 * lewy rog siatki; rusza sie najpierw w prawo, a potem w gore
		 */
	    do {
	    	
	    	// The row pass resets left for each row, so the assignment just before this loop has
	    	// no effect on sampling.
	    	left = - level.maxX - granularity;
	    	bottom += granularity;
	    	boolean startOfLine = true;
	    	
	    	do {
	    		
	    		left += granularity;
	    		
				sum = 0;
				
				for (PlanetDef pd : planets) {
					
					dx = pd.getPosition().x - left;
					dy = pd.getPosition().y - bottom;
					float distance = (float) Math.sqrt((dx*dx + dy*dy));
					mg = pd.getMG() / (distance * distance) / distance;
					sum += mg;

				}
				
				/**
				 * Vertex Buffer
				 */
				if (startOfLine) {
					vertArray.add(left);
					vertArray.add(bottom);
					float sigma = -sum * 4f;
					if (sigma < -6f) {
						sigma = -6f;
					}
					vertArray.add(sigma);
					colArray.add(0.0f);
					colArray.add(0.0f);
					colArray.add(1.0f);
					colArray.add(0.0f);
					startOfLine = false;
				}
				
				vertArray.add(left);
				vertArray.add(bottom);
				float sigma = -sum * 4f;
				if (sigma < -6f) {
					sigma = -6f;
				}
				vertArray.add(sigma);
				
				float sumA = sum * 4.0f;
				
				float alpha = 0.5f;
				
				// The row pass hides well centres only above 5, not 4 as in the column pass, so
				// the two passes differ slightly near heavy planets.
				if (sumA > 5.0f) {
					alpha = 0.0f;
				}
				
				if (left > level.maxX - granularity) {
					alpha = 0.0f;
				}
				if (left < -level.maxX + granularity) {
					alpha = 0.0f;
				}
				if (bottom > level.maxY - granularity) {
					alpha = 0.0f;
				}
				if (bottom < -level.maxY + granularity) {
					alpha = 0.0f;
				}
				
				/**
				 * Color Buffer
				 */
				sum = sum * 3.0f > 1.0f ? 0.333333333f : sum;
				sum = sum * 3.0f;

				colArray.add(sum);
				colArray.add(sum);
				colArray.add(1.0f);
				colArray.add(alpha);
	    	} while (left < level.maxX);
	    	
	    } while (bottom < level.maxY);
	    
	    // Each vertex adds three floats here and four to colArray, so both arrays describe the
	    // same number of vertices.
	    vertices = new float[vertArray.size()];
	    for (int i = 0; i < vertArray.size(); i++) {
	    	vertices[i] = vertArray.get(i);
	    }
	    
	    colors = new float[colArray.size()];
	    for (int i = 0; i < colArray.size(); i++) {
	    	colors[i] = colArray.get(i);
	    }
		
	    /**
		 * BUFOR KOLORU
		 */
		ByteBuffer bb = ByteBuffer.allocateDirect(
	            // (# of coordinate values * 4 bytes per float)
		            colors.length * 4);
		// Direct buffers in native byte order are what glVertexAttribPointer reads from client
		// memory.
		bb.order(ByteOrder.nativeOrder());
	
		colorBuffer = bb.asFloatBuffer();
		colorBuffer.put(colors);
		// put advanced the position, so rewind it; otherwise GL would start reading past the data.
		colorBuffer.position(0);
		
		/**
		 * BUFOR WIERZCHOLKOW
		 */
	    ByteBuffer bb2 = ByteBuffer.allocateDirect(
	            // (number of coordinate values * 4 bytes per float)
	            vertices.length * 4);
	    // use the device hardware's native byte order
	    bb2.order(ByteOrder.nativeOrder());
	    
	    vertexBuffer = bb2.asFloatBuffer();
	    vertexBuffer.put(vertices);
	    vertexBuffer.position(0);
		
	}
	
	/**
	 * Clamped to 0..1, so the final fragment alpha is the per-vertex 0 or 0.5 times this value.
	 */
	public void setAlpha(float a) {
		
		if (a < 0.0f) {
			
			a = 0.0f;
		}
		
		_alpha = a > 1.0f ? 1.0f : a;
	}
	
	public float getAlpha() {
		return _alpha;
	}
	
	public void draw(float[] mvpMatrix) {
		
		GLES20.glUseProgram(program);
		
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mColorHandle);
		
		UtilsGL.checkGlError("glEnableVertexAttribArray");
		
		// Uniforms apply to the program in use, which is why glUseProgram comes first.
		GLES20.glUniform1f(mAlphaHandle, _alpha);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		
		UtilsGL.checkGlError("glUniformMatrix4fv");
		
		/**
		 * Przygotuj obszar rysowania
		 */
		int vertexStride = 12; // 3 wspolrzedne * 4 bajty na float
		// A stride of 12 matches the tightly packed x, y, z triples built in the constructor.
		GLES20.glVertexAttribPointer(mPositionHandle, 3,
		                             GLES20.GL_FLOAT, false,
		                             vertexStride, vertexBuffer);
		
		UtilsGL.checkGlError("glVertexAttribPointer");
		
		/**
		 * Przygotowanie koloru
		 */
		
		int colorStride = 16; // 4 wspolrzedne RGBa * 4 bajty na float
		GLES20.glVertexAttribPointer(mColorHandle, 4,
		                             GLES20.GL_FLOAT, false,
		                             colorStride, colorBuffer);
		
		UtilsGL.checkGlError("glVertexAttribPointer");
		
		/**
		 * Draw lines
		 */
		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertices.length / 3);
		
		/** 
		 * Zresetuj
		 */
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		// Disabling both arrays keeps these pointers from staying active for later draws with
		// other programs.
		GLES20.glDisableVertexAttribArray(mColorHandle);
		
	}
	
}
