/*
 * Declares static native entry points whose bodies live in native code, so calling them requires
 * the native library to be loaded.
 */
package sdk.bridge;

/**
 * Native methods.
 */
public class NativeBridge
{
	public native static void bk (String eventName, String jsonData);
	public native static void bk (String orderId, String productId, int quantity,
	    String priceString, String currency, String platform, String deviceIdHash, double price);
	public native static void bl ();
	public native static void bk (String message);
	public native static void bl (String message);
}
