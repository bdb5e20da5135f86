/*
 * Picks an EGL config for the GL view: it asks for 565 color, a 16-bit depth buffer and 2x
 * multisampling, and retries with NV coverage sampling if nothing matches. Among the returned
 * configs it prefers one with exactly 8-bit red, green, blue and alpha, else the first. The
 * constructor stores none of its arguments, so the field defaults decide the choice.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Choose a configuration that matches the desired rendering mode
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser 
{
	/**
	 * Reused by every attribute query; only index 0 is read.
	 */
	private int[] valueBuffer = new int[1]; // must contain exactly one element

	/**
	 * The EGL renderable-type bit for OpenGL ES 2.0.
	 */
	private static int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Attributes of the NV coverage-sample extension, used only by rgb565CoverageConfig.
	 */
	private static int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

	/**
	 * Attribute lists are key/value pairs ended by EGL_NONE; the sizes are minimums.
	 */
	private static int[] defaultConfig =
	    {
	        EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,
	        EGL10.EGL_RENDERABLE_TYPE,
	        EGL_OPENGL_ES2_BIT,
	        EGL10.EGL_NONE
	    };

	private static int[] rgb565Config =
	    {
	        EGL10.EGL_RED_SIZE, 5,
	        EGL10.EGL_GREEN_SIZE, 6,
	        EGL10.EGL_BLUE_SIZE, 5,
	        EGL10.EGL_DEPTH_SIZE, 16,
	        EGL10.EGL_RENDERABLE_TYPE,
	        EGL_OPENGL_ES2_BIT,
	        EGL10.EGL_SAMPLE_BUFFERS, 1,
	        EGL10.EGL_SAMPLES, 2,
	        EGL10.EGL_NONE
	    };

	/**
	 * Tried when rgb565Config matches nothing.
	 */
	private static int[] rgb565CoverageConfig =
	    {
	        EGL10.EGL_RED_SIZE, 5,
	        EGL10.EGL_GREEN_SIZE, 6,
	        EGL10.EGL_BLUE_SIZE, 5,
	        EGL10.EGL_DEPTH_SIZE, 16,
	        EGL10.EGL_RENDERABLE_TYPE,
	        EGL_OPENGL_ES2_BIT,
	        EGL_COVERAGE_BUFFERS_NV, 1,
	        EGL_COVERAGE_SAMPLES_NV, 2,
	        EGL10.EGL_NONE
	    };

	

	/**
	 * Targets for findMatchingConfig: depth and stencil are minimums, and the four color sizes
	 * must match exactly.
	 */
	private int redSize = 8;
	private int greenSize = 8;
	private int blueSize = 8;
	private int alphaSize = 8;
	private int depthSize = 16;
	private int stencilSize = 0;
	private boolean useEs2 = true;

	/**
	 * The requested sizes are ignored; the default values above are used.
	 */
	public EglConfigChooser(int redSize, int greenSize, int blueSize,
	        int alphaSize, int depthSize, int stencilSize, boolean useEs2) 
	{
	}

	/**
	 * A failed query returns 0, not defaultValue.
	 */
	private int getConfigAttrib(EGL10 egl, EGLDisplay display,
	        EGLConfig config, int attribute, int defaultValue) 
	{

		if (egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)) 
			return valueBuffer[0];
		return 0;
	}

	/**
	 * Scans in EGL's order. Example: a 5/6/5/0 config with depth 16 passes the depth test but
	 * fails the color test, so the loop moves on.
	 */
	private EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
			EGLConfig[] configs) {
		for (EGLConfig config : configs) {
			int d = getConfigAttrib(egl, display, config,
					EGL10.EGL_DEPTH_SIZE, 0);
			int s = getConfigAttrib(egl, display, config,
					EGL10.EGL_STENCIL_SIZE, 0);
			if ((d >= depthSize) && (s >= stencilSize)) {
				int r = getConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g = getConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b = getConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a = getConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				if ((r == redSize) && (g == greenSize) && (b == blueSize)
						&& (a == alphaSize)) {
					return config;
				}
			}
		}
		// When none has these exact sizes (a device with only 565 configs), the first config that
		// meets the spec is used.
		return configs[0];
	}

	/**
	 * @param egl The interface that manages the display.
	 * @param display The user's view of the graphic display.
	 * @return The config.
	 */
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
	{
		int[] num_config = new int[1];
		int[] configSpec = useEs2 ? rgb565Config
		        : defaultConfig;
		// A null array here only fetches the count of matching configs.
		egl.eglChooseConfig(display, configSpec, null, 0,
		        num_config);

		int numConfigs = num_config[0];

		if (numConfigs <= 0) 
		{
			// Fall back to coverage multisampling
			if (useEs2)
			{
				configSpec = rgb565CoverageConfig;
				egl.eglChooseConfig(display, configSpec, null, 0, num_config);
				numConfigs = num_config[0];
				if (numConfigs <= 0) 
					throw new IllegalArgumentException("No configs match configSpec");
			} 
			else 
				throw new IllegalArgumentException("No configs match configSpec");
		}

		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, configSpec, configs, numConfigs,
		        num_config);

		EGLConfig config = findMatchingConfig(egl, display, configs);
		return config;
	}
}
