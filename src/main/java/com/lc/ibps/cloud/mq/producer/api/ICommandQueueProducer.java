package com.lc.ibps.cloud.mq.producer.api;

import com.lc.ibps.cloud.mq.core.model.Message;

/**
 * 广播消息生产者
 */
public interface ICommandQueueProducer<T extends Message<?>> {

	/**
	 * 发送消息
	 */
	void push(T message);
}
