package com.briviza.services.portfolio.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

/**
 * Class representing a product receipt.
 */
public class Receipt {

	/**
	 * Enumeration of purchase states.
	 */
	public enum State {
		PURCHASED(0), CANCELLED(1), REFUNDED(2);

		private final int _state;

		State(final int state) {
			_state = state;
		}

		public int toInt() {
			return _state;
		}

		public static State fromInt(final int state) {
			for (State b : State.values()) {
				if (b.toInt() == state) {
					return b;
				}
			}
			throw new IllegalArgumentException("Unknown purchase state");
		}
	}

	/**
	 * The receipt JSON.
	 */
	public final String originalJson;

	/**
	 * The receipt's signature.
	 */
	public final String signature;

	/**
	 * The receipt's token.
	 */
	public final String purchaseToken;

	/**
	 * Purchased product id.
	 */
	public final String productId;

	/**
	 * The type of purchase.
	 */
	public final Product.Type type;

	/**
	 * The order ID associated with the transaction.
	 */
	public final String orderId;

	/**
	 * The package name of app where the purchase was made.
	 */
	public final String packageName;

	/**
	 * The time the product was purchases.
	 */
	public final Date purchaseTime;

	/**
	 * The purchase state. 0 is purchased, 1 is cancelled, and 2 is refunded.
	 */
	public final State purchaseState;

	/**
	 * The developer payload.
	 */
	public final String payload;

	/**
	 * Constructor. Instantiates a Receipt object from a JSON string.
	 * 
	 * @param jsonPurchaseData
	 *            The purchase data JSON string.
	 * @param signature
	 *            The purchase data signature.
	 * @throws java.io.IOException
	 *             Thrown if there is an error parsing the JSON string.
	 */
	public Receipt(final String jsonPurchaseData, final String signature)
			throws IOException {
		originalJson = jsonPurchaseData;
		this.signature = signature;

		// Parse the json using Jackson
		final JsonNode node = new ObjectMapper().readTree(originalJson);

		productId = node.path("productId").textValue();
		purchaseToken = node.path("purchaseToken").textValue();
		orderId = node.path("orderId").textValue();
		packageName = node.path("packageName").textValue();
		purchaseTime = new Date(node.path("purchaseTime").longValue());
		purchaseState = State.fromInt(node.path("purchaseState").intValue());
		payload = node.path("developerPayload").textValue();

		type = Product.Type.SINGLE;
	}

	/**
	 * Gives a string with the following format:
	 * 
	 * <pre>
	 * {
	 *     "signedData":"The originalJson string",
	 *     "signature":"The signature string"
	 * }
	 * </pre>
	 */
	public String toString() {
		final ObjectNode root = new ObjectMapper().createObjectNode();
		root.put("signedData", originalJson);
		root.put("signature", signature);

		return root.toString();
	}
}
