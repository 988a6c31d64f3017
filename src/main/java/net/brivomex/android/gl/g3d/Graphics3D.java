/*
 * Uploads each frame's vertex and index data into GL buffer objects and draws them with an OpenGL
 * ES 2.0 program, using a depth pre-pass for buffer sets that contain translucent triangles.
 * endFrame must run before renderToScreen, because it records each buffer set's index count in
 * nVertex, which renderToScreen reads by set number. Vertices are interleaved 32-byte records, and
 * indices are unsigned shorts.
 */
package net.brivomex.android.gl.g3d;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class Graphics3D extends net.brivomex.mobile.gl.g3d.impl.gl.Graphics3D<Integer, Integer> {

	/**
	 * Index count per buffer set from the last endFrame, used as that set's draw count.
	 */
	private ArrayList<Integer> nVertex = new ArrayList<>();

	@Override
	public ByteBuffer allocByteBuffer(int length) {
		// A direct buffer in native byte order lets GL read the floats and shorts exactly as they
		// were written.
		return ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
	}

	@Override
	public void endFrame() {
		final int nBuffers = bufferSet.getBufferSetCount();
		nVertex.clear();
		for (int i = 0; i < nBuffers; i++) {

			final ByteBuffer vBuffer = bufferSet.getVertexBuffer(i);
			final ShortBuffer iBuffer = bufferSet.getIndexBuffer(i);

			// The write positions show how much data was filled this frame: bytes for the vertex
			// buffer and shorts for the index buffer, which is why the index count is doubled to
			// get bytes.
			final int numBytesV = vBuffer.position();
			final int numElementsI = iBuffer.position();
			nVertex.add(numElementsI);
			final int numBytesI = nVertex.get(i) * 2;

			final int vbo = bufferSet.getVertexVBO(i);
			final int vio = bufferSet.getVertexIndexVBO(i);

			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vio);

			// Each buffer is rewound to 0 so the upload starts at its first element, and the
			// unbind afterwards leaves no buffer bound for other code.
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numBytesV, vBuffer.position(0), GLES20.GL_STATIC_DRAW);
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, numBytesI, iBuffer.position(0), GLES20.GL_STATIC_DRAW);

			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	@Override
	public void renderToScreen(Integer program) {

		final int positionLocation = GLES20.glGetAttribLocation(program, "position");
		GLES20.glEnableVertexAttribArray(positionLocation);
		final int normalLocation = GLES20.glGetAttribLocation(program, "normal");
		GLES20.glEnableVertexAttribArray(normalLocation);
		final int colorLocation = GLES20.glGetAttribLocation(program, "color");
		GLES20.glEnableVertexAttribArray(colorLocation);
		final int reflectivityLocation = GLES20.glGetAttribLocation(program, "reflectivity");
		GLES20.glEnableVertexAttribArray(reflectivityLocation);

		final int nBuffers = bufferSet.getBufferSetCount();
		int tTriangles = firstTranslucentTriangleIndex;

		for (int i = 0; i < nBuffers; i++) {
			final int vbo = bufferSet.getVertexVBO(i);
			final int vio = bufferSet.getVertexIndexVBO(i);

			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vio);

			/* interleaved vertex layout: 32-byte stride, normal at 12, color at 24, reflectivity at 28 */
			GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 32, 0);
			GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 32, 12);
			GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_UNSIGNED_BYTE, true, 32, 24);
			GLES20.glVertexAttribPointer(reflectivityLocation, 1, GLES20.GL_FLOAT, false, 32, 28);

			// Sets before firstTranslucentBufferSet are drawn whole with colour writes on.
			if (i < firstTranslucentBufferSet) {
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, nVertex.get(i), GLES20.GL_UNSIGNED_SHORT, 0);
			} else if (i >= firstTranslucentBufferSet) {
				// In the first translucent set, the opaque indices before firstTranslucentTriangleIndex are
				// drawn normally. The rest are drawn with colour writes off, so they only lay down
				// depth.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, tTriangles, GLES20.GL_UNSIGNED_SHORT, 0);
				GLES20.glColorMask(false, false, false, false);
				// Counts are in indices and the offset is in bytes, two per short; with 900
				// indices and firstTranslucentTriangleIndex 300, the depth-only draw covers 600
				// indices starting at byte 600.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, nVertex.get(i) - tTriangles, GLES20.GL_UNSIGNED_SHORT, 2 * tTriangles);
				GLES20.glColorMask(true, true, true, true);
				// Only the first translucent set has an opaque prefix; later sets draw zero
				// coloured indices and write their whole index range into depth only.
				tTriangles = 0;
			}
		}

		tTriangles = firstTranslucentTriangleIndex;
		for (int i = firstTranslucentBufferSet; i < nBuffers; i++) {
			final int vbo = bufferSet.getVertexVBO(i);
			final int vio = bufferSet.getVertexIndexVBO(i);

			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vio);

			GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 32, 0);
			GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 32, 12);
			GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_UNSIGNED_BYTE, true, 32, 24);
			GLES20.glVertexAttribPointer(reflectivityLocation, 1, GLES20.GL_FLOAT, false, 32, 28);

			// In the second pass the depth test is EQUAL, so only translucent fragments that
			// matched the depth laid down in the pre-pass receive colour; LESS is restored
			// afterwards for later drawing.
			GLES20.glDepthFunc(GLES20.GL_EQUAL);
			GLES20.glColorMask(true, true, true, true);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, nVertex.get(i) - tTriangles, GLES20.GL_UNSIGNED_SHORT, 2 * tTriangles);
			GLES20.glDepthFunc(GLES20.GL_LESS);

			tTriangles = 0;

		}

		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(normalLocation);
		GLES20.glDisableVertexAttribArray(colorLocation);
		GLES20.glDisableVertexAttribArray(reflectivityLocation);

	}

	@Override
	public Integer glGenBuffers() {
		final int[] temp = new int[1];
		// GL returns the new buffer name through a one-element array.
		GLES20.glGenBuffers(1, temp, 0);
		return temp[0];
	}

}
