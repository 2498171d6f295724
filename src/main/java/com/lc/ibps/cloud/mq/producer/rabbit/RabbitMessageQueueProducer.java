/*
 * Sends point-to-point messages to RabbitMQ through the injected RabbitTemplate. It uses the
 * direct message exchange and key by default, and a non-blank exchange or routing value carried on
 * the message replaces the matching default. A direct exchange delivers only to queues bound with
 * exactly that routing key.
 */
package com.lc.ibps.cloud.mq.producer.rabbit;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.cloud.mq.core.model.Message;
import com.lc.ibps.cloud.mq.producer.api.IMessageQueueProducer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

public class RabbitMessageQueueProducer<T extends Message<?>> implements IMessageQueueProducer<T> {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    
	@Autowired
	private RabbitTemplate rabbitTemplate;

	@Override
	public void push(T message) {
		String exchange = "ibps.exchange.message";
        String routing = "ibps.routing.key.message";
        
        // A null or whitespace-only value counts as blank and keeps the default.
        if(StrUtil.isNotBlank(message.getExchange())) {
        	exchange = message.getExchange();
        } 
        
        if(StrUtil.isNotBlank(message.getRouting())) {
        	routing = message.getRouting();
        }
        
        logger.debug("send to exchange {}, routing {} of message {}.", exchange, routing, message);
        rabbitTemplate.convertAndSend(exchange, routing, message);
	}
}
