/*
 * An immutable value for one payment method, plus static lookups over a list of them by pay plugin
 * string such as METHOD_CREDIT_CARD.
 */
package org.fendarel.satellite.bean;

import java.util.List;

/**
 * A payment method offered by the server, with its amount limits and currency.
 */
public class PaymentMethod {

	public static final String METHOD_CREDIT_CARD = "card";
	public static final String METHOD_QIWI_WALLET = "qiwi";

	private String payPlugin;
	private double minAmount;
	private double maxAmount;
	private String currency;

	public PaymentMethod(String payPlugin, double minAmount, double maxAmount, String currency) {
		this.payPlugin = payPlugin;
		this.minAmount = minAmount;
		this.maxAmount = maxAmount;
		this.currency = currency;
	}

	/**
	 * The first method with the given pay plugin, or null when there is none.
	 */
	public static PaymentMethod getPaymentMethod(List<PaymentMethod> methods, String payPlugin) {
		// This is a linear scan in list order, so with duplicates the earlier entry wins and an
		// empty list gives null at once.
		for (PaymentMethod method : methods) {
			if (method.getPayPlugin().equals(payPlugin)) {
				return method;
			}
		}
		return null;
	}

	public static boolean containsMethod(List<PaymentMethod> methods, String payPlugin) {
		// Runs the same scan as getPaymentMethod and keeps only whether a match was found.
		return getPaymentMethod(methods, payPlugin) != null;
	}

	public String getPayPlugin() {
		return payPlugin;
	}

	public double getMinAmount() {
		return minAmount;
	}

	public double getMaxAmount() {
		return maxAmount;
	}

	public String getCurrency() {
		return currency;
	}
}
