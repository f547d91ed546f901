/*
 * Holds a value split across several static string fields and joins them into one string once,
 * when the class is first initialized.
 */
package de.zennedex.screenittrial.inappconstants;

public class Constants {
	// Base64-encoded public key, stored in parts and joined in screenit
	public static String b = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmzr4jrsGhPwtysn5H1HEDgYgpIxQ7WbgDSgARE76LZSv8Ptk7q/";
	public static String a = "D8eK2Tvkka7ueTasOsGSKOkdgIEfG/PWHdt1numFmKRLE25UG6IWc7lDexBOzsYGuIBdFX3eYuQN5E8CcCMZC3A6ZsSzohs4dJZOHu2vikJIOT4eV51KtkNaDhF4jEdVGDdcrp";
	public static String s = "1Nv7RQkZ4cDT6TkMLey8ITdnTskFoxO5oHbW/qhP4QeaqywGEJX/2h";
	public static String e = "lXeeEwgYAhyxH0C";
	public static String screen = "KMji73OMDh4WXoZjMvwbs9qyRGy1OvQjhfKc";
	public static String it = "R29uWdu9rlDeqSnqWOWCCVBBx16dCWB/9ejgguAdKU30t078JIrwIDAQAB";

	/**
	 * Static fields initialize in textual order, so every part is set before this join runs; later
	 * changes to a part do not alter this string.
	 */
	public static String screenit = b + a + s + e + screen + it;

}
