package pl.com.solrolia.interfaces;

/**
 * Called by RoadTimer every second and when a recording file is full.
 */
public interface TimerInterface {

	/**
	 * @param seconds - seconds of the current minute of recording
	 * @param stopBecauseOfNoSpaceOnDisk - the card is full
	 * @param signalCurrentStatus - 0 no change, 1 GPS signal lost, 2 GPS signal found again
	 */
	void runEverySecond(int seconds, boolean stopBecauseOfNoSpaceOnDisk, int signalCurrentStatus);

	/**
	 * @return false when recording could not start
	 */
	boolean startRecording();

	void stopRecording();

	void restartRecording();
}
