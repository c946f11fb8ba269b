/*
 * Draws the camera texture through the beauty fragment shader. TextureFilter compiles the program
 * and looks up the common locations; this class adds the singleStepOffset uniform and uploads it
 * on every draw, after the base attributes are set.
 */
package cn.velnonia.videolive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;

import cn.velnonia.workgroup.R;

import java.nio.FloatBuffer;

public final class BeautyFilter extends TextureFilter
{
	/**
	 * Shared by every instance. The constructor overwrites both entries with 2/90 and 2/160, about
	 * 0.0222 and 0.0125.
	 */
	private static final float[] offsetScale = {2.0f, 2.0f};
	private int singleStepOffsetLocation;

  public BeautyFilter(Context paramContext)
  {
    super(paramContext);
    offsetScale[0] = 2.0f / 90.0f;
    offsetScale[1] = 2.0f / 160.0f;
  }

  @Override
  protected final int createProgram(Context paramContext)
  {
    return ShaderUtils.loadProgram(paramContext, R.raw.gp_fragment_shader_beauty);
  }

  @Override
  @SuppressLint({"NewApi"})
  protected final void initLocations()
  {
    super.initLocations();
    // This runs from the TextureFilter constructor, before this class's field initializers, so
    // giving singleStepOffsetLocation an initializer would reset the location found here.
    this.singleStepOffsetLocation = GLES20.glGetUniformLocation(this.program, "singleStepOffset");
  }

  @Override
  @SuppressLint({"NewApi"})
  protected final void setAttributes(float[] paramArrayOfFloat, FloatBuffer paramFloatBuffer1, int paramInt1, int paramInt2, FloatBuffer paramFloatBuffer2, int paramInt3)
  {
    super.setAttributes(paramArrayOfFloat, paramFloatBuffer1, paramInt1, paramInt2, paramFloatBuffer2, paramInt3);
    GLES20.glUniform2fv(this.singleStepOffsetLocation, 1, offsetScale, 0);
  }
}
