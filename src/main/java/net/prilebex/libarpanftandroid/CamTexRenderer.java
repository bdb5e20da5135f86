/*
 * Renders frames for a GLSurfaceView by drawing tracked 3D objects through a native library and
 * then additively blending a full-screen bitmap quad on top. The constructor loads the named asset
 * textures and quad buffers and initializes the native side. onSurfaceCreated builds the bitmap
 * shader program, uploads the bitmap if one was set, and initializes native rendering. Callers
 * post per-object visibility and matrices through updateObjects, and onDrawFrame draws only when
 * such an update is pending; both methods are synchronized on the renderer. The public setters
 * forward per-object transforms, counts and pointers to the native library, and release frees the
 * textures, the bitmap and the native state.
 */
package net.prilebex.libarpanftandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CamTexRenderer implements GLSurfaceView.Renderer{

	/**
	 * Asset file names, one per texture slot, read once by initTextures.
	 */
	private Vector textureNames;
	/**
	 * Loaded Texture objects indexed like textureNames; a repeated name shares the earlier entry,
	 * and a failed load leaves null in its slot.
	 */
	private Vector textures;

	/**
	 * Holds one GL texture name for the bitmap and stays null until a surface is created after
	 * setBitmap.
	 */
	private int textureIds[];
	private boolean hasBitmap;
	private Bitmap bitmap;
	/**
	 * True while onDrawFrame is drawing; updateObjects spins on it before storing new arrays.
	 */
	private boolean rendering;
	/**
	 * Set by updateObjects and cleared when a frame is drawn, so a frame is drawn only after a new
	 * update.
	 */
	private boolean frameReady;
	
	private boolean hasObjects;
	
	/**
	 * Per-object flags indexed from 0 to objectCount-1 together with objectMatrices; only entries
	 * equal to 1 are drawn.
	 */
	private int[] objectVisibility;
	private float[][] objectMatrices;
	private float[] projectionMatrix;
    
	/**
	 * Number of objects onDrawFrame walks each frame; the posted arrays must hold at least this
	 * many entries.
	 */
	private int objectCount;
	private int frameCount=0;
	private long lastFrameTime=0;
	
	private int viewWidth=480;
	private int viewHeight=320;
	
	/**
	 * Direct native-order buffers for the full-screen quad, built in initTextures and read by
	 * glVertexAttribPointer on every frame.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	/**
	 * Program handle and its attribute and uniform locations, all set in onSurfaceCreated.
	 */
	private int program;
	private int positionAttrib;
	private int texCoordAttrib;
	private int textureUniform;
	
	private Context context;
	
	/**
	 * Creates and compiles a shader of the given type and returns its handle for attaching to a
	 * program.
	 */
	private static int compileShader(final int type, final String shaderCode) {
    
		final int shaderHandle = GLES20.glCreateShader(type);
        
		// Pass in the shader source.
		GLES20.glShaderSource(shaderHandle, shaderCode);
            
		// Compile the shader.
		GLES20.glCompileShader(shaderHandle);
        
		return shaderHandle;
	}
	
	/**
	 * Loads textures and buffers and initializes the native application immediately, so the
	 * Context must give access to the assets at construction; no bitmap is shown until setBitmap
	 * is called.
	 */
	public CamTexRenderer(Context context,Vector names){

		projectionMatrix=new float[16];
		this.context=context;
		textureNames=names;
		initTextures();
		rendering=false;
		frameReady=false;
		hasBitmap=false;
	}
	
	/** Native methods, implemented by the ObjectRenderer library. */
		private native void initApplicationNative();
		/**
		 * Implemented in the library loaded by the static block; the public wrappers below forward
		 * their arguments to these unchanged.
		 */
		private native void initRendering();
		private native void renderObject(int objectId, float[] modelViewMat);
		private native void deinitApplicationNative();
		private native void setSizeOfVertexDataTextured(int size);
		private native void setNumberOfObjects(int numberOfObjects);
		private native void setNumberOfVertices(int objectId, int numberOfVertices);
		private native void setVertexPointer(int objectId, long pointer);
		private native void setTexCoordPointer(int objectId, long pointer);
		private native void setProjectionMat(float[] pMat);
		private native void setRotationX(int objectId,float x);
		private native void setRotationY(int objectId,float y);
		private native void setRotationZ(int objectId,float z);
		private native void setScaleX(int objectId,float x);
		private native void setScaleY(int objectId,float y);
		private native void setScaleZ(int objectId,float z);
		private native void setTranslationX(int objectId,float x);
		private native void setTranslationY(int objectId,float y);
		private native void setTranslationZ(int objectId,float z);
	
	/**
	 * A Texture shared by duplicate names gets releaseData more than once, which only clears its
	 * pixel reference again.
	 */
	public final void release() 
	{
		// A texture that failed to load is null and has nothing to release.
		for (int i=0; i<textures.size(); i++)
			if (textures.get(i) != null)
				((Texture)textures.get(i)).releaseData();
		
		textures = null;
		// The bitmap is kept for a recreated surface's upload until the renderer is released.
		if(hasBitmap)
			bitmap.recycle();
		objectVisibility = null;
		vertexBuffer = null;
		texCoordBuffer = null;
		
		deinitApplicationNative();
	}
	
	public synchronized void onDrawFrame(GL10 gl){

		if(rendering!=true&&frameReady==true){
		
			// updateObjects takes the same lock, so the arrays cannot be swapped mid-draw.
			// Clearing frameReady means each posted update is drawn once.
			rendering=true;
			frameReady=false;
			
			//Clear screen
    		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    		    		
    		//draw the 3d objects
    		if(hasObjects){
    			// Object i is drawn with objectMatrices[i] only when objectVisibility[i] is 1; any
    			// other value, such as 0, skips it.
    			for(int i=0;i<objectCount;i++){
    				if(objectVisibility[i]==1){
    					//request render this object
     					renderObject(i, objectMatrices[i]);
    				}
    			}
    		}
    		
    		//draw the bitmap image
    		if(hasBitmap && textureIds != null){
    	    	// The bitmap quad is drawn after the objects so that it blends over them.
    	    	GLES20.glUseProgram(program);

    	        GLES20.glDisable(GLES20.GL_CULL_FACE);  
    	        GLES20.glEnable(GLES20.GL_BLEND);  
    	        // ONE, ONE adds the bitmap colour to what is already in the framebuffer, so black
    	        // texels leave the objects unchanged and brighter ones lighten them; for example
    	        // 0.2 over 0.5 gives 0.7, clamped at 1.
    	        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);  

    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);  
    	        // textureIds is allocated in onSurfaceCreated only when setBitmap was called
    	        // before that point; until then the bitmap is not drawn.
    	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);  
    	        GLES20.glUniform1i(textureUniform, 0);  

    	        ((Buffer) vertexBuffer).position(0);  
    	        // Three floats per vertex (x, y, z), tightly packed with stride 0; positions are
    	        // in clip space because the vertex shader applies no matrix.
    	        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);  
    	        GLES20.glEnableVertexAttribArray(positionAttrib);  

    	        ((Buffer) texCoordBuffer).position(0);  
    	        // Two floats per vertex (s, t) for the texture coordinates.
    	        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);  
    	        GLES20.glEnableVertexAttribArray(texCoordAttrib);  

    	        // Four vertices as a triangle strip form two triangles that cover the whole
    	        // viewport.
    	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);  
    	        GLES20.glDisable(GLES20.GL_BLEND);   
    		}
    		
    		//measure the FPS
    		if(frameCount++==30){
    			long ft=System.currentTimeMillis();
    			if(lastFrameTime==0)
       					lastFrameTime=ft;
    			else{
    				// Frames per second, computed as 30 frames over the elapsed milliseconds: 500
    				// ms gives 1000*30/500 = 60.
    				float l=(float)(1000)*(float)(30)/(float)(ft-lastFrameTime);
    				new StringBuilder("Mode - ").append(l);
    				new StringBuilder("Mode - v ").append(l);
    			}
    			lastFrameTime=ft;
     			frameCount=0;
    		}
    		
    		rendering=false;


		}
	}
	
	/**
	 * Reaches only the native library; setObjectCount sets the Java-side count that onDrawFrame
	 * uses, so both calls are needed.
	 */
	public final void setNativeObjectCount(int objectCount)
	{
		setNumberOfObjects(objectCount);
	}

	public final void translateX(int objectId, float x)
	{
		setTranslationX(objectId, x);
	}
	
	public final void setVertexCount(int objectId, int vertexCount)
	{
		setNumberOfVertices(objectId, vertexCount);
	}

	/**
	 * Passes the raw long value through unchanged as the vertex pointer for object objectId.
	 */
	public final void bindVertexPointer(int objectId, long pointer)
	{
		setVertexPointer(objectId, pointer);
	}
	
	/**
	 * Only records the bitmap; it is uploaded to GL in onSurfaceCreated, so it has to be set
	 * before the surface is created to appear.
	 */
	public final void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		hasBitmap = true;
	}
	
	/**
	 * When visible, the arrays are stored by reference, so later changes made by the caller show
	 * up in later draws. When not visible, the previous arrays are kept, but hasObjects is false
	 * and no objects are drawn. In both cases frameReady is set, so the next onDrawFrame clears
	 * the screen and draws.
	 */
	public final synchronized void updateObjects(boolean visible,float matrices[][], int[] visibility)
	{
		while (rendering);
		//update objects matrix from here
		if(visible){
			objectVisibility=visibility;
			objectMatrices=matrices;
		}
		hasObjects=visible;
		
		frameReady=true;
	}
	
	/**
	 * Keeps the caller's array by reference and hands the same array to the native renderer.
	 */
	public final void setProjectionMatrix(float[] projectionMatrix)
	{
		this.projectionMatrix = projectionMatrix;
		setProjectionMat(this.projectionMatrix);
	}
	
	public final void setTexturedVertexSize(int size)
	{
		setSizeOfVertexDataTextured(size);
	}
	
	public final void translateY(int objectId, float y)
	{
		setTranslationY(objectId, y);
	}
	
	/**
	 * Only stores the size; the GL viewport comes from onSurfaceChanged.
	 */
	public final void setViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}
	
	public final void bindTexCoordPointer(int objectId, long pointer)
	{
		setTexCoordPointer(objectId, pointer);
	}
	
	public final void setObjectCount(int objectCount)
	{
		this.objectCount=objectCount;
	}
	
	public final void translateZ(int objectId, float z)
	{
		setTranslationZ(objectId, z);
	}
	
	public final void rotateX(int objectId, float x)
	{
		setRotationX(objectId,x);
	}				

	public final void rotateY(int objectId, float y)
	{
		setRotationY(objectId,y);
	}		

	public final void rotateZ(int objectId, float z)
	{
		setRotationZ(objectId,z);
	}
	
	public final void scaleX(int objectId, float x)
	{
		setScaleX(objectId,x);
	}				

	public final void scaleY(int objectId, float y)
	{
		setScaleY(objectId,y);
	}		

	public final void scaleZ(int objectId, float z)
	{
		setScaleZ(objectId,z);
	}

	/**
	 * Builds the quad buffers, loads each distinct named texture once, and then starts the native
	 * application.
	 */
	private void initTextures() 
	{
		// Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
		// spanning clip space from -1 to 1.
		float[] vertices = new float[]
		{
			-1.0f,-1.0f, 0.0f,
			1.0f,-1.0f, 0.0f,
			-1.0f,1.0f,0.0f,
			1.0f,1.0f,0.0f
		};
		
		// t is 1 at the bottom and 0 at the top, which flips the image vertically, because bitmap
		// rows start at the top while clip-space y grows upwards.
		float[] txtrCoords = new float[]{
				
				0, 1,  
				1, 1, 
				0, 0,  
				1, 0,  
		};  
		
        // glVertexAttribPointer reads client-side arrays from direct buffers in native byte order;
        // at 4 bytes per float, the 12 vertex floats take 48 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
		
        ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(txtrCoords.length * 4); 
        byteBuffer2.order(ByteOrder.nativeOrder());  
        texCoordBuffer = byteBuffer2.asFloatBuffer();  
        texCoordBuffer.put(txtrCoords);  
        ((Buffer) texCoordBuffer).position(0);
		
        
		textures = new Vector();
		// Scans earlier names for an equal one: for names a, b, a the third slot reuses the
		// Texture from slot 0 instead of loading it again, which keeps textures the same length as
		// textureNames.
		for (int i=0; i<textureNames.size(); i++) {
			boolean exist = false;
			int foundInd = 0;
			for (int j=0; j<i && !exist; j++) {
				//may be the texture has been already loaded
				if (textureNames.get(i).equals(textureNames.get(j))) 
				{
					foundInd = j;
					exist = true;
				}
			}
			if (!exist) 
			{
				// Texture.load returns null when the asset cannot be opened; that null is stored
				// and is also reused by any later duplicate of the name.
				Texture texture = Texture.load((String)textureNames.get(i),context.getAssets());
				textures.add(texture);
			} 
			else 
			{
				textures.add(textures.get(foundInd));
			}
		}
		
		initApplicationNative();
	}
	
	/**
	 * Returns the Texture in that slot, which may be null; an index outside the vector throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Texture getTexture(int num) 
	{
		return (Texture)textures.elementAt(num);
	}
	
	public int getTextureCount() 
	{
		return textures.size();
	}

	
	/**
	 * Runs on the GL thread each time a surface is created. hasObjects is reset so that no objects
	 * are drawn until the next updateObjects.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		hasObjects=false;
		
		// The vertex shader passes positions through unchanged and forwards the xy of the second
		// attribute as the texture coordinate.
		String vs="attribute vec4 a_Position; \n" +  
                "attribute vec4 a_textureVertices; \n" +  
                "varying vec2 v_textureCoordinate; \n" + 
                "void main(){ \n" +  
                "   gl_Position = a_Position; \n" +  
                "\t  v_textureCoordinate = a_textureVertices.xy; \n" + 
                "} \n";  
		
		// The precision is written on the varying because GLSL ES fragment shaders have no default
		// float precision.
		String fs="varying highp vec2 v_textureCoordinate; \n" +  
                   "uniform sampler2D u_texture;\t\n" + 
                    "void main() \n" +  
                    "{ \n" +  
                    "   gl_FragColor = texture2D(u_texture, v_textureCoordinate); \n" +  
                    "} \n"; 
		
		
        final int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vs);
        final int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);

        
		final String[] shaderAttributes =   {"a_Position","a_textureVertices"};
   
		int programHandle = GLES20.glCreateProgram();

        // A zero handle means program creation failed; nothing is then attached or linked, and
        // program is stored as 0.
        if (programHandle != 0) 
        {
            // Bind the vertex shader to the program.
            GLES20.glAttachShader(programHandle, vertexShaderHandle);			

            // Bind the fragment shader to the program.
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);

            // Bind attributes
            if (shaderAttributes != null)
            {
                final int size = shaderAttributes.length;
                for (int i = 0; i < size; i++)
                {
                    // Binds a_Position to location 0 and a_textureVertices to location 1; this
                    // takes effect only because it comes before glLinkProgram.
                    GLES20.glBindAttribLocation(programHandle, i, shaderAttributes[i]);
                }                                               
            }
            
            // Link the two shaders together into a program.
            GLES20.glLinkProgram(programHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
		}
        
        program=programHandle;
        
        //set vertex data attribution
		positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");  
		// Queried back after linking; with the bindings above these give 0 and 1.
		texCoordAttrib = GLES20.glGetAttribLocation(program, "a_textureVertices");
		textureUniform = GLES20.glGetUniformLocation(program, "u_texture");

		// Uploads the bitmap only if setBitmap was called first; textureIds is created here, and
		// onDrawFrame checks it before drawing the quad.
		if(hasBitmap==true){
			textureIds = new int[1];
			
			 GLES20.glGenTextures(1, textureIds, 0);
		     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		        
		     GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


		     // In GLES 2.0, non-power-of-two textures are complete only with non-mipmap filtering
		     // and clamp-to-edge wrapping, which is what these four settings give.
		     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);//? Essential for non power of 2 texture
		     // Set magnification operation
		     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);//? Essential for non power of 2 texture
		     // Set wrap around s coordinate
		     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);//? Essential for non power of 2 texture
		     // Set wrap around t coordinate
		     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);//? Essential for non power of 2 texture
		         
		     // Load the bitmap into the bound texture.
		     GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		
		//initiate openGL setting in native interface
		initRendering();
		
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		// The viewport follows the surface size so that the quad fills the whole surface.
		GLES20.glViewport(0, 0, width, height);
	
    }
	
    /**
     * Loads the native library when the class is initialized; an UnsatisfiedLinkError is caught,
     * so class initialization still completes.
     */
    static 
    {
		try 
		{
			// Load the native renderer library
			System.loadLibrary("ObjectRenderer");
		} 
		catch (UnsatisfiedLinkError e) 
		{
		} 
	
   }
    
}
