/*
 * A serializable cart line pairing a SKU with a quantity and its creation time; add shifts the
 * quantity by a signed delta, and update replaces it.
 */
package com.prinenex.store;

import java.io.Serializable;
import java.util.Date;

public class ShoppingCartItem implements Serializable {
	public Date Timestamp = new Date();
	public int SKU;
	public int Quantity;

	public ShoppingCartItem(int SKU, int Quantity) {
		this.SKU = SKU;
		this.Quantity = Quantity;
	}

	public void add(int deltaQuantity) {
		this.Quantity += deltaQuantity;
	}

	public void update(int newQuantity) {
		this.Quantity = newQuantity;
	}
}
