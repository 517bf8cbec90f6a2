/*
 * Forwards calls to a BaseBilling object, building a ProductDetails for priced purchases and
 * subscriptions.
 */
package sdk.bridge;

import com.zf.billing.BaseBilling;

/**
 * Wrapper around the billing implementation.
 */
public class BillingWrapper
{
	final BaseBilling billing;

	public BillingWrapper (BaseBilling billing) { this.billing = billing; }

	public boolean isReady () { return billing.isBillingReady(); }
	/**
	 * Each query returns the BaseBilling check it calls, not the one its name suggests:
	 * isSupported returns restore support, isPurchasing purchase support and isRestoring billing
	 * availability.
	 */
	public boolean isSupported () { return billing.isRestoreSupported(); }
	public boolean isPurchasing () { return billing.isPurchaseSupported(); }
	public boolean isRestoring () { return billing.isBillingAvailable(); }

	/**
	 * connect runs a purchase restore on the billing object.
	 */
	public void connect () { billing.restorePurchases(); }
	public void purchase (String productId) { billing.purchase(productId); }
	/**
	 * The price text is "$ " plus the float, so 0.99f gives "$ 0.99" and "0.99", and the currency
	 * text is always "USD" whatever currency holds.
	 */
	public void purchase (String productId, float price, int currency)
	{
		billing.purchaseProduct(productId,
		    new BaseBilling.ProductDetails(productId, "$ " + price, currency, price+"", "USD"));
	}
	public void purchaseWithDetails (String productId, float price, int currency,
	    String title, String description)
	{
		billing.purchaseProduct(productId,
		    new BaseBilling.ProductDetails(productId, "$ " + price, currency, price+"", "USD",
		        title, description, "inapp"));
	}
	public void purchaseWithPayload (String productId, String json) { billing.purchaseWithData(productId, json); }
	public void subscribe (String productId, float price, int currency, String subType, String title)
	{
		// Whole prices drop the fraction in the label: price 5.0 with title "Pro" gives "Pro 5",
		// while 4.99 gives "Pro 4.99". subType takes the slot where purchase passes "USD".
		billing.purchaseProduct(productId,
		    new BaseBilling.ProductDetails(productId, title + (price == (long)price ? " " + (long)price : " "
		        + price), currency, price+"", subType));
	}
	public void queryProducts (String[] ids) { billing.requestProducts(ids); }
	public void consume (String productId) { billing.onConsume(productId); }

	static public String formatPrice (String price, double value) { return BaseBilling.formatPrice(price, value); }
}
