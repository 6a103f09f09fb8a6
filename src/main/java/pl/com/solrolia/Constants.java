package pl.com.solrolia;

/**
 * Values shared by the activities, services, receivers and the widget.
 */
public class Constants {

	/**
	 * Salt of the obfuscator that protects the cached licence answer
	 */
	public static final byte[] SALT = new byte[] {
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};

	/**
	 * Action that makes WidgetProvider show the current state of background recording
	 */
	public static final String UPDATE_WIDGET = "eu.solrolia.pro.WIDGET_UPDATE";

	/**
	 * Action that makes WidgetProvider start or stop background recording
	 */
	public static final String CLICK_WIDGET = "eu.solrolia.pro.WIDGET_CLICK";

	/**
	 * Action that makes the running recorder take a photo
	 */
	public static final String TAKE_PICTURE = "eu.solrolia.pro.TAKE_PICTURE";
}
