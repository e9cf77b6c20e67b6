package ru.pelraro.stub.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app-store billing service (subscription products and the user's purchases).
 * There is no store here: it offers no product and reports no purchase, that is "not purchased".
 * Only a test's own call to {@link #setForTest} changes what it reports.
 */
public final class BillingStore {

    private static List<Product> products = Collections.emptyList();
    private static List<Purchase> purchases = Collections.emptyList();

    private BillingStore() {
    }

    /**
     * The store's details of the given subscription products that it sells.
     */
    public static synchronized List<Product> queryProducts(List<String> skus) {
        List<Product> result = new ArrayList<>();
        for (Product product : products) {
            if (skus.contains(product.getSku())) {
                result.add(product);
            }
        }
        return result;
    }

    /**
     * The user's active subscription purchases.
     */
    public static synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(purchases);
    }

    /**
     * Test hook: what the store sells and what the user bought, until the next call.
     */
    public static synchronized void setForTest(List<Product> products, List<Purchase> purchases) {
        BillingStore.products = new ArrayList<>(products);
        BillingStore.purchases = new ArrayList<>(purchases);
    }

    public static final class Product {
        private final String sku;
        private final String title;
        private final String price;
        private final String period;

        /**
         * @param period the billing period in ISO 8601, "P1M" or "P1Y"
         */
        public Product(String sku, String title, String price, String period) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.period = period;
        }

        public String getSku() {
            return sku;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getPeriod() {
            return period;
        }
    }

    public static final class Purchase {
        private final String sku;
        private final long expirationTime;

        public Purchase(String sku, long expirationTime) {
            this.sku = sku;
            this.expirationTime = expirationTime;
        }

        public String getSku() {
            return sku;
        }

        public long getExpirationTime() {
            return expirationTime;
        }
    }
}
