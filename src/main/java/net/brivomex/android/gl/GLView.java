package net.brivomex.android.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.brivomex.android.util.AndroidUtil;

public abstract class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {

	protected int mProgram;

	protected final float[] mMVPMatrix = new float[16];
	protected final float[] mModelViewMatrix = new float[16];

	/**
	 * With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only after requestRender or a surface change,
	 * not continuously.
	 */
	public GLView(Context context) {
		super(context);

		/* Request an OpenGL ES 2.0 context and render only on demand. */
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * This runs again whenever the GL context is recreated, and old shader and program handles are
	 * invalid after that. The program therefore has to be rebuilt here rather than in the
	 * constructor.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		/* Set the background frame color */
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// Both shader sources are read from the app's assets on every surface creation.
		int mVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, AndroidUtil.getAssetContents(getContext(), "shader.vert"));
		int mFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, AndroidUtil.getAssetContents(getContext(), "shader.frag"));

		/* create empty OpenGL ES Program */
		mProgram = GLES20.glCreateProgram();
		/* add the vertex shader to program */
		GLES20.glAttachShader(mProgram, mVertexShader);
		/* add the fragment shader to program */
		GLES20.glAttachShader(mProgram, mFragmentShader);
		/* creates OpenGL ES program executables */
		GLES20.glLinkProgram(mProgram);
	}

	private int loadShader(int type, String shaderCode) {
		/* create a vertex shader type (GLES20.GL_VERTEX_SHADER) or a fragment shader type (GLES20.GL_FRAGMENT_SHADER) */
		int shader = GLES20.glCreateShader(type);
		/* add the source code to the shader and compile it */
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		/* return the shader */
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The viewport must follow the surface size, or a resized or rotated surface draws into
		// the old area.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public abstract void onDrawFrame(GL10 gl);

}
