/*
 * Maps each purchasable item to the fixed product identifier string that getValue returns.
 */
package com.soldaria.yogacom.pro.billing;

public enum Products {

	ONE_MONTH_PURCHASE("soldaria.yoga.com.pro.subscription.one.month"),
	TWELVE_MONTHS_PURCHASE("soldaria.yoga.com.pro.subscription.twelve.months"),
	INDIVIDUAL_PROGRAM("soldaria.yoga.com.pro.individual_program");
	
	String productId;
	
	private Products(String productId) {
		this.productId = productId;
	}
	
	public String getValue() {
		return productId;
	}
};
