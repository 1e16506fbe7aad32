// Billing stand-in: one purchase of a SKU.
package ru.dalnoto.razvivashka.util;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final int purchaseState;

	/**
	 * Takes its fields directly, where the library's Purchase parses them from the store's JSON.
	 */
	public Purchase(String sku, String developerPayload, int purchaseState) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	@Override
	public String toString() {
		return "Purchase(sku:" + sku + ", payload:" + developerPayload + ", state:"
				+ purchaseState + ")";
	}
}
