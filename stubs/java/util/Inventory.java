/*
 * Stand-in for the billing helper's Inventory (see IabHelper): the user's purchases, which on
 * this host are none.
 */
package util;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
