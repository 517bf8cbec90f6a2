/*
 * Abstract base for store-specific billing backends. It holds a product map keyed by id, the
 * activity and the GL view. Subclasses supply purchase, product requests, restore and the
 * availability checks. Results go back to native code through static NativeBridge calls, and the
 * queue* helpers post those calls onto the GL view's render thread. ProductItem and ProductDetails
 * carry the catalogue data, and purchaseProduct registers a product's details before it starts the
 * purchase.
 */
package com.zf.billing;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import sdk.bridge.NativeBridge;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Contains base methods that should be implemented in billing class.
 */
public abstract class BaseBilling {

    /**
     * Keyed by product id; adding the same id again replaces the earlier entry.
     */
    protected HashMap<String, ProductItem> products;
    protected Activity activity;
    protected GLSurfaceView glView;
    /**
     * Starts false and is changed only by subclasses; isBillingReady just reports it.
     */
    protected boolean billingReady = false;

    public BaseBilling(Activity activity, GLSurfaceView glView) {
        this.activity = activity;
        this.glView = glView;
        products = new HashMap<>();
    }

    /**
     * Uses the default locale's currency layout with the given currency swapped in, so ("EUR",
     * 1.5) in a US locale gives "€1.50". An unknown currency code makes Currency.getInstance throw
     * IllegalArgumentException, and a null code throws NullPointerException.
     */
    public static String formatPrice(String currencyCode, double p) {
        NumberFormat localFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = Currency.getInstance(currencyCode);
        localFormat.setCurrency(currency);
        return localFormat.format(p);
    }

    /**
     * These static report methods call NativeBridge directly on whichever thread calls them; the
     * queue* methods below run them on the GL thread.
     */
    protected static void reportPurchase(final String productId, final String productName, final int productType,
            final String currencyCode, final String priceString, final String productDescription,
            final String productIconUrl, final double productPrice) {
        NativeBridge.bk(productId, productName, productType, currencyCode,
                priceString, productDescription, productIconUrl, productPrice);

    }

    protected static void reportEvent(final String productId, final String arg2) {
        NativeBridge.bk(productId, arg2);
    }

    protected static void reportMessage(final String msgId) {
        NativeBridge.bk(msgId);
    }

    protected static void reportWarning(final String msgId) {
        NativeBridge.bl(msgId);
    }

    protected static void reportComplete() {
        NativeBridge.bl();
    }

    public void addProduct(String productId, ProductItem productItem) {
        products.put(productId, productItem);
    }

    /**
     * The details are stored before purchase runs, so the subclass can already look the product up
     * by its id.
     */
    public void purchaseProduct(String productId, ProductDetails details) {
        addProduct(productId, details);
        purchase(productId);
    }

    public void purchaseWithData(String productId, String dataBase64) {
        purchase(productId);
    }

    public abstract void purchase(String productId);

    public abstract void requestProducts(String[] productIds);

    public boolean isBillingReady() {
        return billingReady;
    }

    public abstract boolean isPurchaseSupported();

    public abstract boolean isBillingAvailable();

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void onConsume(String purchaseItem) {
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isRestoreSupported() {
        return false;
    }

    public abstract void restorePurchases();

    /**
     * queueEvent runs the runnable on the GLSurfaceView render thread, so reports reach native
     * code there in the order they were queued. The parameters are final so that the anonymous
     * class can capture them.
     */
    protected void queueReportEvent(final String productId, final String arg2) {
        glView.queueEvent(new Runnable() {
            public void run() {
                BaseBilling.reportEvent(productId, arg2);
            }
        });
    }

    protected void queueReportMessage(final String msgId) {
        glView.queueEvent(new Runnable() {
            public void run() {
                BaseBilling.reportMessage(msgId);
            }
        });
    }

    protected void queueReportFailure(final String msgId) {
        glView.queueEvent(new Runnable() {
            public void run() {
                BaseBilling.reportWarning(msgId);
            }
        });
    }

    /**
     * The one-argument constructor sets the store type string to "inapp".
     */
    public static class ProductItem {

        public String productId;
        public String productType;

        public ProductItem(String prodId) {
            this.productId = prodId;
            this.productType = "inapp";
        }

        public ProductItem(String prodId, String prodType) {
            this.productId = prodId;
            this.productType = prodType;
        }
    }

    /**
     * Holds two type fields: the int type reported to native code, and the inherited string
     * productType. The shorter constructors leave price at 0, and the six-argument path also sets
     * description and iconUrl to empty and productType to "inapp".
     */
    public static class ProductDetails extends ProductItem {

        public String name;
        public String description;
        public String iconUrl;
        public String priceText;
        public String currencyCode;
        public int type;
        public double price;

        public ProductDetails(String prodId, String prodName, int prodType,
                String prodCurrencyCode, String price) {
            this(prodId, prodName, prodType, prodCurrencyCode, price, 0);
        }

        public ProductDetails(String prodId, String prodName, int prodType,
                String prodCurrencyCode, String price, double realPrice) {
            super(prodId);
            this.name = prodName;
            this.type = prodType;
            this.currencyCode = prodCurrencyCode;
            this.priceText = price;
            this.description = "";
            this.iconUrl = "";
            this.price = realPrice;
        }

        /**
         * prodType2 becomes the inherited string productType, while prodType stays the int type.
         */
        public ProductDetails(String prodId, String prodName, int prodType,
                String prodCurrencyCode, String price,
                String prodDesc, String prodIconUrl, String prodType2) {
            this(prodId, prodName, prodType, prodCurrencyCode, price, prodDesc, prodIconUrl, prodType2, 0);
        }

        public ProductDetails(String prodId, String prodName, int prodType,
                String prodCurrencyCode, String price,
                String prodDesc, String prodIconUrl,
                String prodType2, double realPrice) {
            super(prodId, prodType2);
            this.name = prodName;
            this.type = prodType;
            this.currencyCode = prodCurrencyCode;
            this.priceText = price;
            this.description = prodDesc;
            this.iconUrl = prodIconUrl;
            this.price = realPrice;
        }

    }
}
