/*
 * Holds one purchase record read from a JSON object. All fields are kept as strings except the
 * timestamp, which is a long. Instances are built only through initWith and are read through
 * getters.
 */
package com.soldaria.yogacom.pro.purchase;

import org.json.JSONObject;

public class Purchase {

    private static final String PRODUCT_ID = "product_id";
    private static final String PRODUCT_LENGTH = "product_length";
    private static final String PURCHASE_DATE = "purchase_date";
    private static final String MODIFICATION_DATE = "modification_date";
    private static final String INFO = "info";
    private static final String TIMESTAMP = "timestamp";

    private String productId;
    private String productLength;
    private String purchaseDate;
    private String modificationDate;
    private String info;
    /**
     * Seconds: the code that reads it multiplies it by 1000 before using it as milliseconds.
     */
    private long timestamp;

    /**
     * Returns null for a null object. Otherwise optString gives an empty string and optLong gives
     * 0 for absent keys, so the getters never return null and callers can call equals on the
     * product id directly.
     */
    public static Purchase initWith(JSONObject object) {
        Purchase purchase = null;
        if(object == null) {
           return purchase;
        }
        purchase = new Purchase();
        purchase.productId = object.optString(PRODUCT_ID);
        purchase.productLength = object.optString(PRODUCT_LENGTH);
        purchase.purchaseDate = object.optString(PURCHASE_DATE);
        purchase.modificationDate = object.optString(MODIFICATION_DATE);
        purchase.info = object.optString(INFO);
        purchase.timestamp = object.optLong(TIMESTAMP);

        return purchase;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductLength() {
        return productLength;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public String getInfo() {
        return info;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
