/*
 * Mutable holder for a stream's name, play and publish URLs, and type.
 */
package cn.velnonia.videolive;

public final class StreamConfig
{

  public String name;
  public String playUrl;
  public String publishUrl;
  public StreamType type;

  public enum StreamType
  {

	  WEBRTC, VIDEOLIVE
  }

}
