/*
 * Holds a payload fixed at construction, plus an exchange and routing key that stay null until
 * their setters are called. The producers read all three through the Message interface.
 */
package com.lc.ibps.cloud.mq.core.model;

/**
 * 默认消息
 */
public class DefaultMessage<T> implements Message<T> {
	/**
	 * The tests turn the body back into this class with Java deserialization, so this value must
	 * match on both sides.
	 */
	private static final long serialVersionUID = 1L;

	private T payload;
	private String exchange;
	private String routing;

	public DefaultMessage(T payload) {
		this.payload = payload;
	}

	@Override
	public T getPayload() {
		return payload;
	}

	@Override
	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	@Override
	public String getRouting() {
		return routing;
	}

	public void setRouting(String routing) {
		this.routing = routing;
	}
}
