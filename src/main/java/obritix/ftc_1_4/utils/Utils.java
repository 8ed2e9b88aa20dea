package obritix.ftc_1_4.utils;

/**
 * Class to provide utility constants.
 * 
 */
public final class Utils {

	/**
	 * Charset used in encoding/decoding the strings.
	 */
	public static final String CHARSET_ENCODING = "UTF8";
}
