/*
 * Gson model for a product with product_id, name and amount; GalnovioEvents.userBuyEvent sends the
 * id and the amount.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 商品
 */
public class CommonResponseDataProduct {
    @Expose
    @SerializedName("product_id")
    private int productId;  // 商品 ID

    @Expose
    @SerializedName("name")
    private String name;    // 商品名称

    /**
     * An amount of 600 means 6.00 in whole currency units.
     */
    @Expose
    @SerializedName("amount")
    private int amount;     // 价格（分）

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }
}
