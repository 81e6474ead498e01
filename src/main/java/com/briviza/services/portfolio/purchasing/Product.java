package com.briviza.services.portfolio.purchasing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * Class representing an in-app product.
 */
public class Product {
	/**
	 * Enumeration of product types.
	 */
	public enum Type {
		SINGLE("inapp"), SUBSCRIPTION("subs");

		private String _type;

		Type(final String type) {
			_type = type;
		}

		public String toString() {
			return _type;
		}

		/**
		 * Convert from a string to a product type enum.
		 * 
		 * @param type
		 *            The string to convert.
		 * @return The enum.
		 */
		public static Type fromString(final CharSequence type) {
			if (type != null) {
				for (Type b : Type.values()) {
					if (b.toString().contentEquals(type)) {
						return b;
					}
				}
			}
			throw new IllegalArgumentException("Unknown product type");
		}
	}

	/**
	 * The product id.
	 */
	public final String id;

	/**
	 * The type of product.
	 */
	public final Type type;

	/**
	 * The price of the product with currency code (e.g. $1.23).
	 */
	public final String price;

	/**
	 * The price amount micros, e.g. 990000 for .99.
	 */
	public final String priceAmountMicros;

	/**
	 * The 3 letter currency code, e.g. USD.
	 */
	public final String priceCurrencyCode;

	/**
	 * The product title.
	 */
	public final String title;

	/**
	 * The product description.
	 */
	public final String description;

	private String _json;

	/**
	 * Constructor. Instantiates a Product object from a JSON string.
	 * 
	 * @param jsonSkuDetails
	 *            The SKU details JSON string.
	 * @throws java.io.IOException
	 *             Thrown if there is an error parsing the JSON string.
	 */
	public Product(final String jsonSkuDetails) throws IOException {
		_json = jsonSkuDetails;

		// Parse the json using Jackson
		final JsonNode node = new ObjectMapper().readTree(_json);

		// Get the product id
		id = node.path("productId").textValue();

		// Get and validate the type
		type = Type.fromString(node.path("type").textValue());

		// Get the other properties
		price = node.path("price").textValue();
		priceAmountMicros = node.path("price_amount_micros").textValue();
		priceCurrencyCode = node.path("price_currency_code").textValue();
		title = node.path("title").textValue();
		description = node.path("description").textValue();
	}

	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", id)
				.add("type", type).add("price", price).add("title", title)
				.add("description", description)
				.add("priceAmountMicros", priceAmountMicros)
				.add("priceCurrencyCode", priceCurrencyCode).toString();
	}
}
