/*
 * Draws an external OES texture with a GL program. The constructor calls the overridable
 * createProgram and initLocations, so subclasses such as BeautyFilter can swap the fragment shader
 * and add uniforms. draw binds the texture, calls the overridable setAttributes hook, clears the
 * screen and issues the draw. release deletes the program and marks it -1.
 */
package cn.velnonia.videolive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;

import cn.velnonia.workgroup.R;

import java.nio.FloatBuffer;

public class TextureFilter extends BaseFilter
  implements Filter
{
  protected int height;
  private int mvpLocation;
  private int positionLocation;
  protected int program;
  private int texCoordLocation;
  private int textureLocation;
  protected int width;

  /**
   * Throws when createProgram returns 0, the failure value of ShaderUtils.loadProgram. Subclass
   * fields are not yet initialized while these overridable calls run.
   */
  public TextureFilter(Context paramContext)
  {
    this.program = createProgram(paramContext);
    if (this.program == 0)
      throw new RuntimeException("Unable to create program");
    initLocations();
  }

  @Override
  protected int createProgram(Context paramContext)
  {
	  return ShaderUtils.loadProgram(paramContext, R.raw.gp_fragment_shader_no_filter);
  }

  @Override
  @SuppressLint({"NewApi"})
  protected void initLocations()
  {
    this.textureLocation = GLES20.glGetUniformLocation(this.program, "uTexture");
    this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
    this.mvpLocation = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
    this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
  }

  @Override
  public final void setSize(int paramInt1, int paramInt2)
  {
    // Stores the size only when both values are nonzero and differ from the current size; for
    // example, setSize(0, 720) leaves width and height unchanged.
    if ((paramInt1 != 0) && (paramInt2 != 0) && ((paramInt1 != this.width) || (paramInt2 != this.height)))
    {
      this.width = paramInt1;
      this.height = paramInt2;
    }
  }

  @Override
  public final void draw(float[] paramArrayOfFloat, FloatBuffer paramFloatBuffer1, int paramInt1, int paramInt2, int paramInt3, FloatBuffer paramFloatBuffer2, int paramInt4, int paramInt5)
  {
	  ShaderUtils.checkGlError("draw start");
      GLES20.glUseProgram(this.program);
      // 33984 = GL_TEXTURE0, 36197 = GL_TEXTURE_EXTERNAL_OES
      GLES20.glActiveTexture(33984);
      GLES20.glBindTexture(36197, paramInt4);
      // The sampler reads texture unit 0, which the texture was just bound to.
      GLES20.glUniform1i(this.textureLocation, 0);
      setAttributes(paramArrayOfFloat, paramFloatBuffer1, paramInt2, paramInt3, paramFloatBuffer2, paramInt5);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      // 16384 is GL_COLOR_BUFFER_BIT and mode 5 is GL_TRIANGLE_STRIP, drawing paramInt1 vertices
      // from index 0.
      GLES20.glClear(16384);
      GLES20.glDrawArrays(5, 0, paramInt1);
      // The attribute arrays, texture binding and program are released so that later GL users do
      // not inherit them.
      GLES20.glDisableVertexAttribArray(this.positionLocation);
      GLES20.glDisableVertexAttribArray(this.texCoordLocation);
      GLES20.glBindTexture(36197, 0);
      GLES20.glUseProgram(0);
  }

  @Override
  @SuppressLint({"NewApi"})
  protected void setAttributes(float[] mvp_matrix, FloatBuffer vBuffer, int coords_per_vertex, int vertexStride, FloatBuffer texBuffer, int texStride)
  {
    GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, mvp_matrix, 0);
    GLES20.glEnableVertexAttribArray(this.positionLocation);
    // 5126 is GL_FLOAT; texture coordinates are always two floats per vertex.
    GLES20.glVertexAttribPointer(this.positionLocation, coords_per_vertex, 5126, false, vertexStride, vBuffer);
    GLES20.glEnableVertexAttribArray(this.texCoordLocation);
    GLES20.glVertexAttribPointer(this.texCoordLocation, 2, 5126, false, texStride, texBuffer);
  }

  @Override
  @SuppressLint({"NewApi"})
  public final void release()
  {
    GLES20.glDeleteProgram(this.program);
    this.program = -1;
  }
}
