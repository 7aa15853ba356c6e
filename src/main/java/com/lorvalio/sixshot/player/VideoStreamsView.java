/*
 * Renders I420 frames with OpenGL ES 2 on a GLSurfaceView that is its own renderer. Any thread
 * hands the newest frame to queueFrame. That frame waits in a field guarded by the view's monitor
 * until onDrawFrame, on the GL thread, takes it and uploads its planes into three textures.
 * onSurfaceCreated must run first: it builds the program, ties samplers to texture units and
 * creates the textures. The view's measured size comes from a stored screen size, not from the
 * layout's specs.
 */
package com.lorvalio.sixshot.player;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest I420 frame with OpenGL ES 2: the Y, U and V planes go up as three luminance
 * textures and a fragment shader turns them into RGB on a quad that fills the view.
 */
public class VideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Endpoint is accepted by setSize and queueFrame but never read there.
	 */
	public enum Endpoint { REMOTE }

	private static final String VERTEX_SHADER =
			"attribute vec2 in_pos;\n" +
			"attribute vec2 in_tc;\n" +
			"varying vec2 interp_tc;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(in_pos, 0.0, 1.0);\n" +
			"  interp_tc = in_tc;\n" +
			"}\n";
	// BT.601, video range.
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 interp_tc;\n" +
			"uniform sampler2D y_tex;\n" +
			"uniform sampler2D u_tex;\n" +
			"uniform sampler2D v_tex;\n" +
			"void main() {\n" +
			"  float y = 1.164 * (texture2D(y_tex, interp_tc).r - 0.0625);\n" +
			"  float u = texture2D(u_tex, interp_tc).r - 0.5;\n" +
			"  float v = texture2D(v_tex, interp_tc).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
			"}\n";
	// Triangle strip over the whole view: x, y, then texture s, t with row 0 of the frame on top.
	private static final float[] QUAD = {
			-1, 1, 0, 0,
			-1, -1, 0, 1,
			1, 1, 1, 0,
			1, -1, 1, 1 };

	// GL reads the vertices from here at each draw, so the view keeps it.
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(QUAD);
	/**
	 * The only size onMeasure reports; setScreenSize replaces it.
	 */
	private Point screenSize;
	private final int[] yuvTextures = new int[3];
	/**
	 * Newest frame not yet drawn, guarded by this; a newer queueFrame overwrites it, so frames the
	 * GL thread never reached are dropped.
	 */
	private VideoRenderer.I420Frame pendingFrame = null;
	/**
	 * Set once the first frame is uploaded; later renders without a new frame redraw the last
	 * textures instead of leaving the view cleared.
	 */
	private boolean frameShown = false;

	public VideoStreamsView(Context context, Point screenSize) {
		super(context);
		this.screenSize = screenSize;
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Draws only on requestRender, so a render happens only when queueFrame asks for one or
		// the surface needs redrawing.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setScreenSize(int width, int height) {
		screenSize = new Point(width, height);
		// Triggers a new measure pass so onMeasure reports the new size.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both specs, so the parent's constraints never change the size.
		setMeasuredDimension(screenSize.x, screenSize.y);
	}

	/**
	 * Runs on the GL thread: sizes the three plane textures for frames of width by height.
	 */
	public void setSize(Endpoint endpoint, int width, int height) {
		// Plane 0 keeps full size and planes 1 and 2 are halved by the shift. For 320x240 that
		// gives 320x240, 160x120 and 160x120, allocated without contents.
		for (int i = 0; i < 3; i++) {
			int shift = (i == 0) ? 0 : 1;
			uploadPlane(i, width >> shift, height >> shift, null);
		}
	}

	/**
	 * Called from any thread: keeps the newest frame and asks for a render.
	 */
	public void queueFrame(Endpoint endpoint, VideoRenderer.I420Frame frame) {
		// The lock pairs with the one in onDrawFrame, so a frame is either taken by the pending
		// render or kept for the next one.
		synchronized (this) {
			pendingFrame = frame;
		}
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);

		String[] attributes = { "in_pos", "in_tc" };
		for (int i = 0; i < 2; i++) {
			int location = GLES20.glGetAttribLocation(program, attributes[i]);
			quad.position(i * 2);
			// The stride is 16 bytes, four floats per vertex. GL starts reading at the buffer's
			// current position, so position 0 feeds in_pos from x and y and position 2 feeds in_tc
			// from s and t.
			GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad);
			GLES20.glEnableVertexAttribArray(location);
		}

		GLES20.glGenTextures(3, yuvTextures, 0);
		String[] samplers = { "y_tex", "u_tex", "v_tex" };
		for (int i = 0; i < 3; i++) {
			// Sampler i reads texture unit i, and uploadPlane activates unit plane before binding,
			// so plane i always ends up in the matching sampler.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
			// Filtering and wrap belong to the texture, so they are set once, not at each upload.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows are packed tightly; with the default 4-byte alignment a chroma row of, say, 81
		// bytes would be read as if padded to 84.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Taking and clearing under the lock means each queued frame is uploaded at most once, and
		// a frame queued during the upload stays pending.
		VideoRenderer.I420Frame frame;
		synchronized (this) {
			frame = pendingFrame;
			pendingFrame = null;
		}
		if (frame != null) {
			for (int i = 0; i < 3; i++) {
				// Chroma planes have half the rows: 240 luma rows give 120.
				int rows = (i == 0) ? frame.height : frame.height / 2;
				// The texture width is the plane's stride, not the picture width, so the stride's
				// rows are read back to back from the buffer.
				uploadPlane(i, frame.yuvStrides[i], rows, frame.yuvPlanes[i]);
			}
			frameShown = true;
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Before any frame has arrived, the view shows only the black clear color.
		if (frameShown) {
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	/**
	 * Passing null data allocates the texture without contents, which is how setSize pre-sizes the
	 * planes.
	 */
	private void uploadPlane(int plane, int width, int height, ByteBuffer data) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[plane]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
	}

	/**
	 * Returns the shader handle for onSurfaceCreated to attach; compile status is not queried
	 * here.
	 */
	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
