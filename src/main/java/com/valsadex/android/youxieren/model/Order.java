/*
 * Plain holder for one order's fields, all kept as strings. The getters and setters keep the
 * snake_case field names, and status, amount and order time are stored exactly as given, with no
 * parsing or validation.
 */
package com.valsadex.android.youxieren.model;

/**
 * 订单
 */
public class Order {
	private String status;
	private String order_sn;
	private String address;
	private String amount;
	private String order_time;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}
}
