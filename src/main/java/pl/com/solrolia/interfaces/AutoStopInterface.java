package pl.com.solrolia.interfaces;

/**
 * Called by StopRecordingReceiver when recording is to stop or start, or its status is asked for.
 */
public interface AutoStopInterface {

	void autoStopRecording();

	void autoStartRecording();

	void sendRecordingStatus();
}
