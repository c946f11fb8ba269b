package cn.velnonia.videolive;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * A filter built on one GL program: subclasses link the program, look up its locations and set its
 * attributes and uniforms before each draw.
 */
public abstract class BaseFilter
	implements Filter
{
	/** Returns the linked program, or 0 when compiling or linking failed. */
	protected abstract int createProgram(Context context);

	protected abstract void initLocations();

	protected abstract void setAttributes(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int texStride);
}
