/*
 * Renders a Model with OpenGL ES 2.0 through a Graphics3D buffer and a GLPerspective, and can
 * capture the rendered frame as a Bitmap. Outside requests (rebuild, reset, screenshot) only set
 * flags. onDrawFrame consumes them in a fixed order: upload the matrices, apply a pending reset,
 * repaint the model into g3d when a rebuild is flagged, draw g3d, then read pixels for a pending
 * screenshot. onSurfaceCreated creates the g3d that every frame uses. onSurfaceChanged sets the
 * viewport, projection, blending, depth test, clear color and lighting uniforms.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.brivomex.android.gl.GLView;
import net.brivomex.android.gl.g3d.Graphics3D;
import net.brivomex.applet.model.Model;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.preferences.Preferences;

/**
 * Extends {@link GLView} and provides functionality for dealing with a {@link Model}.
 **/
public class MolViewGL extends GLView {
    /**
     * Set by requestScreenshot and called once, on the next frame that finds takeScreenshot
     * raised.
     */
    BitmapProcessor callback;
    private Graphics3D g3d;
    private Model model;
    private GLPerspective perspective = new GLPerspective();
    /**
     * Starts true so the first frame paints the model into g3d. Later frames reuse g3d's contents
     * until the flag is raised again.
     */
    private boolean rebuildModelNeeded = true;
    private boolean resetNeeded = false;
    boolean takeScreenshot = false;

    public MolViewGL(Context context) {
        super(context);
        model = new Model();
    }

    /**
     * @return the internal Model
     */
    public Model getModel() {

        return model;
    }

    /**
     * Set the internal Model.
     */
    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * Set the view perspective.
     */
    public void setPerspective(GLPerspective perspective) {
        this.perspective = perspective;
    }

    /**
     * @return The current view perspective
     */
    public GLPerspective getPerspective() {
        return this.perspective;
    }

    public void setRebuildModelNeeded(boolean rebuildModelNeeded) {
        this.rebuildModelNeeded = rebuildModelNeeded;
    }

    /**
     * Dispatches parameters to the Model to transform it into the new coordinates.
     */
    public void transform() {
        // The perspective is null only after setPerspective(null); in that case the model keeps
        // its previous coordinates.
        if (perspective != null) {
            model.transform(perspective);
        }
    }

    /**
     * Initializes the viewport and sets up the perspective matrix.
     */
    private void initProjectionGL(int width, int height) {
        // Example: 1080x1920 gives ratio 0.5625. With fovy = π/8, tan is about 0.4142, so right ≈
        // 0.0414 at near 0.1 (a 45° horizontal view), and top ≈ 0.0414 / 0.5625 ≈ 0.0736. The
        // horizontal angle stays fixed and the vertical extent follows the aspect ratio. A height
        // of 0 makes ratio infinite.
        float ratio = (float) width / height;
        GLES20.glViewport(0, 0, width, height);

        //This projection matrix is applied to object coordinates
        //in the onDrawFrame() method
        float near = 0.1f;
        float far = 1000.0f;
        float fovy = (float) (Math.PI / 8);
        float right = (float) Math.tan(fovy) * near;
        float left = -right;
        float top = right / ratio;
        float bottom = left / ratio;
        perspective.frustumProjection(left, right, bottom, top, near, far);
        perspective.setViewportDim(width, height);
        perspective.setViewportDepth(near, far);
    }

    /**
     * Sets up the OpenGL background based on the Preferences class background color.
     */
    public void initBackgroundGL() {
        Preferences prefs = Preferences.getInstance();
        // Scales the preference's 0–255 channels to GL's 0–1 range, with the background always
        // opaque.
        GLES20.glClearColor(
                prefs.backgroundColor.getRed() / 255.0f,
                prefs.backgroundColor.getGreen() / 255.0f,
                prefs.backgroundColor.getBlue() / 255.0f, 1.0f);
    }

    /**
     * glUniform writes to the program currently in use, so initViewGL calls glUseProgram before
     * this method.
     */
    private void initLightingGL() {
        int mLightPositionHandle = GLES20.glGetUniformLocation(mProgram, "uLightPosition");
        GLES20.glUniform3f(mLightPositionHandle,  15.0f, 15.0f, 15.0f);

        int mSPHandle = GLES20.glGetUniformLocation(mProgram, "uSpecularStrength");
        GLES20.glUniform1f(mSPHandle, 0.5f);

        int mSHHandle = GLES20.glGetUniformLocation(mProgram, "uShininess");
        GLES20.glUniform1f(mSHHandle, 8.0f);
    }

    private void initViewGL(int width, int height) {
        // Handle blending
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        // Enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Set the program
        GLES20.glUseProgram(mProgram);

        //Default projection
        initProjectionGL(width, height);

        //Default background
        initBackgroundGL();

        //Default lighting
        initLightingGL();
    }

    /**
     * Creates the 3d graphics context and resets the model and perspective if either is missing.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // A new Graphics3D is made for each new surface, and onDrawFrame uses it unconditionally.
        g3d = new Graphics3D();

        // The constructor and field initializer set both fields, so this runs only after
        // setModel(null) or setPerspective(null).
        if (model == null || perspective == null) {
            reset();
        }
    }

    /**
     * Initializes the opengl viewport and projection matrix.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        initViewGL(width, height);
    }

    /**
     * This method is called every frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Clear buffers
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Program setup
        GLES20.glUseProgram(mProgram);

        int uModelViewMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uModelViewMatrix");
        int uMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // The perspective fills the matrix arrays inherited from GLView, and the uniforms below
        // upload them.
        perspective.getModelViewMatrix(mModelViewMatrix);
        perspective.getModelViewProjectionMatrix(mMVPMatrix);

        GLES20.glUniformMatrix4fv(uModelViewMatrixHandle, 1, false, mModelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, mMVPMatrix, 0);


        // The reset runs here so its GL calls execute while the render context is current. It also
        // runs before the rebuild check, so a rebuild flagged together with it paints the new
        // model.
        if (resetNeeded) {
            reset();
            resetNeeded = false;
        }

        // Check for force update.
        if (rebuildModelNeeded) {
            // The flag is cleared before painting, so a rebuild requested while this frame is
            // painting is kept for the next frame.
            rebuildModelNeeded = false;
            g3d.beginFrame();
            model.paint(g3d);
            g3d.endFrame();
        }

        // g3d is drawn every frame even without a rebuild, so a perspective change needs only the
        // new matrices.
        g3d.renderToScreen(mProgram);

        // Pixels are read after rendering, so the capture shows this frame. If glReadPixels threw,
        // the callback receives null.
        if (takeScreenshot) {
            Bitmap bitmap = saveBitmap();
            callback.processBitmap(bitmap);
            takeScreenshot = false;
        }

        // Unset the program
        GLES20.glUseProgram(0);
    }


    private Bitmap saveBitmap() throws java.lang.OutOfMemoryError {
        int width = getWidth();
        int height = getHeight();
        // Four bytes per RGBA pixel; for example, 1080x1920 needs 8,294,400 bytes.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        try{
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        }catch (GLException io){
            io.printStackTrace();
            return null;
        }

        // An ARGB_8888 bitmap stores four bytes per pixel, which matches the size of the RGBA
        // buffer.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);

        Matrix matrix = new Matrix();
        // GL rows start at the bottom-left and Bitmap rows at the top-left, so the image is
        // flipped vertically.
        matrix.preScale(1.0f, -1.0f);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        return bitmap;
    }

    public void requestScreenshot(BitmapProcessor callback) {
        // The callback is stored before the flag is raised, so the frame that sees the flag has a
        // callback to call.
        this.callback = callback;
        takeScreenshot = true;
        requestRender();
    }

    public void requestReset() {
        // The reset is deferred to the next onDrawFrame; it does nothing until a render is
        // requested.
        resetNeeded = true;
    }

    /**
     * Creates a new model and perspective and repeats the full view setup at the view's current
     * size.
     */
    private void reset() {
        model = new Model();
        perspective = new GLPerspective();
        initViewGL(getWidth(), getHeight());
    }


    public interface BitmapProcessor {
        void processBitmap(Bitmap bitmap);
    }
}
