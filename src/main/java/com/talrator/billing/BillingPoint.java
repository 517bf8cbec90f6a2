package com.talrator.billing;

/**
 * A product as the billing file assets/billing_points.json defines it.
 */
public class BillingPoint {
    private String billing_index;
    private String name;
    private String price;
    private String xiaomi_billing_id;
    private String billing;

    public String getBillingIndex() {
        return billing_index;
    }

    public String getName() {
        return name;
    }

    /**
     * The price in yuan, as text, e.g. "6.00".
     */
    public String getPrice() {
        return price;
    }

    public String getXiaomiBillingId() {
        return xiaomi_billing_id;
    }

    /**
     * The biller this point is sold through; null when none was set up.
     */
    public String getBilling() {
        return billing;
    }

    @Override
    public String toString() {
        return "BillingPoint{" + billing_index + ", " + name + ", " + price + ", " + xiaomi_billing_id + ", " + billing + "}";
    }
}
