/*
 * Runnable that opens the file at filePath and passes that stream, together with name, to
 * access$4300 on the activity. A null path does nothing, and a missing file is only logged. This
 * runnable does not close the stream.
 */
package cn.velnonia.videolive;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class VideoLiveActivity$9 implements Runnable 
{
	final String filePath;
	final String name;
	final VideoLiveActivity activity;

	VideoLiveActivity$9(VideoLiveActivity liveActivity, String path, String fileName)
	{
		activity = liveActivity;
		filePath = path;
		name = fileName;
	}

	@Override
	public final void run()
	{
		try
		{
			if (filePath != null)
			{
				VideoLiveActivity.access$4300(activity, name, new FileInputStream(filePath));
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
