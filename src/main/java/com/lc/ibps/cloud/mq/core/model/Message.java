/*
 * Read-only, serializable view of a message's payload, exchange and routing key.
 */
package com.lc.ibps.cloud.mq.core.model;

import java.io.Serializable;

/**
 * 消息，携带类型为T的内容；交换机和路由为空时使用生产者的默认值
 */
public interface Message<T> extends Serializable {

	T getPayload();

	String getExchange();

	String getRouting();
}
