/*
 * Builds GL programs from raw resources. loadProgram reads the shared vertex shader and a chosen
 * fragment shader, compiles each, links them and returns the program id, or 0 when a compile or
 * link fails. createFloatBuffer prepares vertex data for glVertexAttribPointer, and checkGlError
 * turns a pending GL error into an exception.
 */
package cn.velnonia.videolive;

import android.content.Context;
import android.opengl.GLES20;

import cn.velnonia.workgroup.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class ShaderUtils
{
  /**
   * Returns the new shader id, or 0 after deleting the shader when the compile status (35713,
   * GL_COMPILE_STATUS) is false.
   */
  private static int compileShader(int paramInt, String paramString)
  {
    int i = GLES20.glCreateShader(paramInt);
    checkGlError("glCreateShader type=" + paramInt);
    GLES20.glShaderSource(i, paramString);
    GLES20.glCompileShader(i);
    int[] arrayOfInt = new int[1];
    GLES20.glGetShaderiv(i, 35713, arrayOfInt, 0);
    if (arrayOfInt[0] == 0)
    { 
      StringBuilder localStringBuilder = new StringBuilder("Could not compile shader ").append(paramInt).append(":");
      new StringBuilder(" ").append(GLES20.glGetShaderInfoLog(i));
      GLES20.glDeleteShader(i);
      i = 0;
    }
    return i;
  }

  public static int loadProgram(Context paramContext, int paramInt)
  {
    String str1 = readRawResource(paramContext, R.raw.gp_vertex_shader);
    String str2 = readRawResource(paramContext, paramInt);
    // 35633 is GL_VERTEX_SHADER and 35632 is GL_FRAGMENT_SHADER. The fragment shader is compiled
    // only once the vertex shader has succeeded.
    int i = compileShader(35633, str1);
    int j = 0;
    if (i != 0)
    {
      int k = compileShader(35632, str2);
      j = 0;
      if (k != 0)
      {
        j = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        GLES20.glAttachShader(j, i);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(j, k);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(j);
        int[] arrayOfInt = new int[1];
        GLES20.glGetProgramiv(j, 35714, arrayOfInt, 0);
        // A link status of 1 is GL_TRUE; anything else deletes the program so that 0 is returned.
        if (arrayOfInt[0] != 1)
        {
          GLES20.glGetProgramInfoLog(j);
          GLES20.glDeleteProgram(j);
          j = 0;
        }
        new StringBuilder("linkStatus:").append(arrayOfInt[0]).toString();
        // Both shaders are deleted once linking is done, whether it succeeded or not; shaders
        // still attached stay alive with the program.
        GLES20.glDeleteShader(k);
      }
      GLES20.glDeleteShader(i);
    }
    return j;
  }
  
  public static FloatBuffer createFloatBuffer(float[] paramArrayOfFloat)
  {
    // Uses four bytes per float in native order. The position is reset to 0 so GL reads from the
    // first value.
    ByteBuffer bb = ByteBuffer.allocateDirect(4 * paramArrayOfFloat.length);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    fb.put(paramArrayOfFloat);
    fb.position(0);
    return fb;
  }

  public static void checkGlError(String paramString)
  {
    int i = GLES20.glGetError();
    if (i != 0)
      throw new RuntimeException(paramString + ": glError 0x" + Integer.toHexString(i));
  }

  private static String readRawResource(Context paramContext, int paramInt)
  {
    InputStream localInputStream = paramContext.getResources().openRawResource(paramInt);
    InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream);
    BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader);
    StringBuilder localStringBuilder = new StringBuilder();
    try
    {
      while (true)
      {
        String str = localBufferedReader.readLine();
        if (str == null)
          break;
        localStringBuilder.append(str);
        // Line breaks are put back because readLine strips them; this keeps GLSL lines and
        // directives apart.
        localStringBuilder.append('\n');
      }
    }
    catch (IOException localIOException)
    {
      // A read error returns null instead of text; the finally block still closes the reader.
      return null;
    }
    finally
    {
      try
      {
        localBufferedReader.close();
      }
      catch (IOException localIOException)
      {
      }
    }
    return localStringBuilder.toString();
  }
}
