/*
 * Wires the RabbitMQ producer side when com.lc.mq.enabled is true or absent. It builds one
 * connection factory from RabbitConfigure, which is shared by the admin, the template and the two
 * channel beans. The channel beans declare the direct message exchange and the fanout command
 * exchange at startup, which are the default targets of the two producer beans. The command
 * channel and command producer are also switched off when com.lc.mq.command.producer.enabled is
 * set to anything but true.
 */
package com.lc.ibps.cloud.mq.producer.rabbit.config;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.mq.core.model.DefaultMessage;
import com.lc.ibps.cloud.mq.core.properties.RabbitConfigure;
import com.lc.ibps.cloud.mq.producer.api.ICommandQueueProducer;
import com.lc.ibps.cloud.mq.producer.api.IMessageQueueProducer;
import com.lc.ibps.cloud.mq.producer.rabbit.RabbitCommandQueueProducer;
import com.lc.ibps.cloud.mq.producer.rabbit.RabbitMessageQueueProducer;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@EnableRabbit
@Configuration
@ConditionalOnProperty(prefix="com.lc.mq", name="enabled", havingValue="true", matchIfMissing=true)
public class RabbitProducerConfig {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
	private RabbitConfigure rabbitConfigure;
    
    /** 
     * 创建RabbitMQ连接工厂
     */
    @Bean
    @ConditionalOnMissingBean(name="connectionFactory")
    public ConnectionFactory connectionFactory() {
    	// 创建连接工厂
    	CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        
        // 连接工厂参数
        if(StringUtil.isNotBlank(rabbitConfigure.getAddresses())) {
        	// A non-blank address list wins, and host and port are then ignored.
        	connectionFactory.setAddresses(rabbitConfigure.getAddresses());
        } else {
        	// Host and port are used only when no address list is configured.
        	connectionFactory.setHost(rabbitConfigure.getHost());
            connectionFactory.setPort(rabbitConfigure.getPort());
        }
        connectionFactory.setUsername(rabbitConfigure.getUsername());
        connectionFactory.setPassword(rabbitConfigure.getPassword());
        connectionFactory.setVirtualHost(rabbitConfigure.getVirtualHost());
        // With publisher confirms on, the broker acknowledges each published message back on the
        // channel.
        connectionFactory.setPublisherConfirms(rabbitConfigure.isPublisherConfirms());
        connectionFactory.setConnectionTimeout(rabbitConfigure.getConnectionTimeout());
        return connectionFactory;
    }

    /**
     * 创建RabbitAdmin用于构建单播/广播队列实例
     */
    @Bean
    public RabbitAdmin rabbitAdmin(@Qualifier("connectionFactory") ConnectionFactory connectionFactory){
        // Takes the bean named connectionFactory, which is either this class's factory or one
        // defined elsewhere under that name.
        return new RabbitAdmin(connectionFactory);
    }

    /**
     * 创建消息发送的模版对象
     */
    @Bean
    @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    @ConditionalOnMissingBean(name="rabbitTemplate")
    public RabbitTemplate rabbitTemplate() {
    	// Prototype scope gives each injection point its own template, so every producer holds a
    	// separate instance. Calling connectionFactory() inside a @Configuration class returns the
    	// container's singleton rather than a new factory.
    	RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory());
    	// SimpleMessageConverter writes String and byte[] bodies as they are and Java-serializes
    	// Serializable objects, so the message types must be one of these.
    	rabbitTemplate.setMessageConverter(new SimpleMessageConverter());
        return rabbitTemplate;
    }

    /**
     * 创建单播队列的消息通道
     */
	@Bean(name="messageChannel")
	public Channel messageChannel() {
		Channel channel = null;
        try {
        	logger.debug("Message channel initial.");
			// The false argument opens a non-transactional channel on a connection from the shared
			// caching factory.
			channel = connectionFactory().createConnection().createChannel(false);
			// The durable and autoDelete flags come from configuration. Redeclaring an existing
			// exchange with different flags makes the broker refuse it, which lands in the catch
			// below.
			channel.exchangeDeclare(
					"ibps.exchange.message", 
					BuiltinExchangeType.DIRECT, 
					rabbitConfigure.isDurable(), 
					rabbitConfigure.isAutoDelete(), 
					null);
		} catch (Exception e) {
			// The exception is logged but not rethrown, so startup goes on.
			logger.error("RabbitMQ initial failed:", e);
		}
        // If connecting or declaring failed, this bean is null.
        return channel;
	}
	
    /**
     * 创建广播队列的消息通道
     */
	@Bean(name="commandChannel")
	@ConditionalOnProperty(prefix="com.lc.mq.command.producer", name="enabled", havingValue="true", matchIfMissing=true)
	public Channel commandChannel() {
		Channel channel = null;
        try {
        	logger.debug("Command channel initial.");
			// This opens a second channel from the same shared factory, separate from the message
			// channel.
			channel = connectionFactory().createConnection().createChannel(false);
			channel.exchangeDeclare(
					"ibps.exchange.command.fanout", 
					BuiltinExchangeType.FANOUT, 
					rabbitConfigure.isDurable(), 
					rabbitConfigure.isAutoDelete(), 
					null);
		} catch (Exception e) {
			// As with the message channel, failure is only logged, and the bean becomes null.
			logger.error("RabbitMQ initial failed:", e);
		}
        return channel;
	}

    /**
     * 创建RabbitMQ的单播消息生产者
     * @return IMessageQueueProducer
     */
	@Bean("messageQueueProducer")
	public IMessageQueueProducer<DefaultMessage<?>> rabbitMessageQueueProducer() {
		// The producer's RabbitTemplate field is filled by @Autowired after construction, so it
		// must be created as a bean like this and not with new elsewhere.
		return new RabbitMessageQueueProducer<>();
	}

    /**
     * 创建RabbitMQ的广播消息生产者
     * @return ICommandQueueProducer
     */
	@Bean("commandQueueProducer")
	@ConditionalOnProperty(prefix="com.lc.mq.command.producer", name="enabled", havingValue="true", matchIfMissing=true)
	public ICommandQueueProducer<DefaultMessage<?>> rabbitCommandQueueProducer() {
		// This shares the property condition of commandChannel, so the fanout producer exists only
		// when its exchange declaration is also enabled.
		return new RabbitCommandQueueProducer<>();
	}

}
