/*
 * Stand-in for the billing helper's Purchase (see IabHelper). The stand-in store never makes
 * one; the type is here for the app's listeners.
 */
package util;

public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;

    Purchase(String sku, long purchaseTime, String developerPayload) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
