/*
 * Records microphone audio as AMR narrow-band to a file in a voice directory on external storage.
 * Callers set the file name first, which fixes filePath, then start and stop capture with
 * setRecording, while getAmplitude reports a small level during recording. The recording flag is
 * static, so all instances share it.
 */
package bank.voice;

import android.media.MediaRecorder;

import bank.tools.FileUtils;

import java.io.File;
import java.io.IOException;

public final class VoiceRecorder {

	private static boolean recording = false;
	public static String directory = "workgroup" + File.separator + "voice";
	
	private MediaRecorder recorder = null;
	
	public String filePath = null;
	private String fileName = null;
	
	public VoiceRecorder(){
		if(!FileUtils.externalDirExists(directory)){
			FileUtils.createExternalDirs(directory);
		}
	}
	
	public final int getAmplitude () {
		int amplitude = 0;
		if (recorder != null && recording) {
			amplitude = recorder.getMaxAmplitude();
			if(amplitude != 0){
				// Takes about ten times the base-10 log of the peak, then divides by 7: a peak of
				// 32767 gives 45 and then 6, and a peak of 1 gives 0.
				amplitude = (int) (Math.log(amplitude) * 10 / Math.log(10)) / 7;
			}
		}
		return amplitude;
	}
	
	public final void setFileName(String fileName) {
		this.fileName = fileName;
		// This must be called before setRecording(true), because the recorder writes to filePath.
		filePath = FileUtils.externalRoot + directory + File.separator + fileName;
	}
	
	public final void setRecording(boolean recording) {
		if (recording) {
			try {
				//开始录音
				release();
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(filePath);
				recorder.prepare();
				recorder.start();
				// The flag is set only after start succeeds; on IOException it keeps its previous
				// value.
				VoiceRecorder.recording = true;
			} catch(IOException e) {
				e.printStackTrace();
				release();
			}
		} else {
			//停止录音
			try {
				if (recorder != null) {
					// stop() throws a RuntimeException when nothing was captured. The broad catch
					// covers that case and releases the recorder.
					recorder.stop();
					recorder.reset();
					recorder.release();
					recorder = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
				release();
			}
			// The flag is cleared even when stopping failed or there was no recorder.
			VoiceRecorder.recording = false; 
		}
	}
	
	/**
	 * Frees the recorder without stopping it and without changing the recording flag.
	 */
	public final void release() {
		if(recorder != null){
			recorder.release();
			recorder = null;
		}
	}
}
