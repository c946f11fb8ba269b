package cn.velnonia.videolive;

import java.nio.FloatBuffer;

/**
 * A GL filter as its users see it: sized to the surface, drawn once a frame, released with the
 * surface.
 */
public interface Filter
{
	void setSize(int width, int height);

	/**
	 * Draws vertexCount vertices of vertexBuffer with texture textureId, mapped by texBuffer, through
	 * the matrix mvpMatrix.
	 */
	void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int textureId, int texStride);

	void release();
}
