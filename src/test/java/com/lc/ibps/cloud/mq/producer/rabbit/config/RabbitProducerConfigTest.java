/*
 * Integration tests that start auto-configured Spring AMQP with RabbitConfigure and
 * RabbitProducerConfig against a live broker. Each test binds throwaway exclusive queues, pushes
 * DefaultMessage objects through the producer beans and reads them back by Java deserialization.
 * Together they check unicast delivery, fanout to every bound queue, and the precedence of
 * addresses over host and port. They also check exchange declaration and type, per-message
 * exchange and routing overrides with a blank fallback, property switches that drop producer
 * beans, and startup that survives an unreachable broker. Queues are bound before every push,
 * since a queue only receives messages routed after its binding exists.
 */
package com.lc.ibps.cloud.mq.producer.rabbit.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.mq.core.model.DefaultMessage;
import com.lc.ibps.cloud.mq.core.properties.RabbitConfigure;
import com.lc.ibps.cloud.mq.producer.api.ICommandQueueProducer;
import com.lc.ibps.cloud.mq.producer.api.IMessageQueueProducer;
import com.rabbitmq.client.Channel;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Binding.DestinationType;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.utils.SerializationUtils;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

/**
 * Runs against the RabbitMQ broker on localhost:5672 (guest) that .ci/run starts.
 */
class RabbitProducerConfigTest {
	private static final String MESSAGE = "ibps.exchange.message";
	private static final String COMMAND = "ibps.exchange.command.fanout";
	private static final String ROUTING = "ibps.routing.key.message";

	/**
	 * Each run builds a fresh context. withPropertyValues returns a new runner, so property
	 * changes stay local to one test.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, RabbitAutoConfiguration.class))
			.withUserConfiguration(RabbitConfigure.class, RabbitProducerConfig.class);

	@Test
	void unicastArrives() {
		runner.run(RabbitProducerConfigTest::unicastArrives);
	}

	@Test
	void broadcastArrivesOnEveryQueue() {
		runner.run(context -> {
			// Two queues on the fanout exchange, both with empty keys. Each must get its own copy
			// of a single push.
			String first = bind(context, COMMAND, "");
			String second = bind(context, COMMAND, "");
			context.getBean("commandQueueProducer", ICommandQueueProducer.class).push(new DefaultMessage<>("refresh"));
			assertThat(receive(context, first)).isEqualTo("refresh");
			assertThat(receive(context, second)).isEqualTo("refresh");
		});
	}

	@Test
	void addressesComeBeforeHostAndPort() {
		// Port 1 would fail to connect. Delivery therefore proves the connection used the
		// addresses list instead.
		runner.withPropertyValues("com.lc.mq.rabbit.addresses=localhost:5672", "com.lc.mq.rabbit.port=1")
				.run(RabbitProducerConfigTest::unicastArrives);
	}

	@Test
	void startDeclaresBothExchanges() {
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory("localhost");
		RabbitAdmin admin = new RabbitAdmin(connectionFactory);
		// Deleting both exchanges first means the passive declares below succeed only if starting
		// the context declared them again.
		admin.deleteExchange(MESSAGE);
		admin.deleteExchange(COMMAND);
		runner.run(context -> admin.getRabbitTemplate().execute(channel -> {
			channel.exchangeDeclarePassive(MESSAGE);
			channel.exchangeDeclarePassive(COMMAND);
			// the broker refuses a redeclaration of another type
			channel.exchangeDeclare(MESSAGE, "direct", true);
			return channel.exchangeDeclare(COMMAND, "fanout", true);
		}));
		// Closes this test's own connection, which the context does not manage.
		connectionFactory.destroy();
	}

	@Test
	void ownExchangeAndRoutingWinAndBlankFallsBack() {
		runner.run(context -> {
			// A non-durable, auto-deleting direct exchange created only for this test.
			context.getBean(RabbitAdmin.class).declareExchange(new DirectExchange("ibps.test", false, true));
			String own = bind(context, "ibps.test", "test");
			String fallback = bind(context, MESSAGE, ROUTING);
			DefaultMessage<String> message = new DefaultMessage<>("own");
			message.setExchange("ibps.test");
			message.setRouting("test");
			// Both producers honour the message's own exchange and key. The queue therefore
			// receives two copies, which the next two receives read in turn.
			context.getBean("messageQueueProducer", IMessageQueueProducer.class).push(message);
			context.getBean("commandQueueProducer", ICommandQueueProducer.class).push(message);
			assertThat(receive(context, own)).isEqualTo("own");
			assertThat(receive(context, own)).isEqualTo("own");
			// A whitespace-only exchange and an empty routing key count as blank. The unicast
			// producer then falls back to the default exchange and routing key, so the message
			// arrives on the fallback queue.
			message.setExchange(" ");
			message.setRouting("");
			context.getBean("messageQueueProducer", IMessageQueueProducer.class).push(message);
			assertThat(receive(context, fallback)).isEqualTo("own");
		});
	}

	@Test
	void switchesTurnProducersOff() {
		// Turning off only the command producer keeps the message producer but removes both
		// command beans.
		runner.withPropertyValues("com.lc.mq.command.producer.enabled=false").run(context -> assertThat(context)
				.hasBean("messageQueueProducer").doesNotHaveBean("commandQueueProducer").doesNotHaveBean("commandChannel"));
		// The global switch removes both producer types, and the context still starts.
		runner.withPropertyValues("com.lc.mq.enabled=false").run(context -> assertThat(context).hasNotFailed()
				.doesNotHaveBean(IMessageQueueProducer.class).doesNotHaveBean(ICommandQueueProducer.class));
	}

	@Test
	void unreachableBrokerIsLoggedNotThrown() {
		// With no broker reachable on port 1, the context must still start and register no Channel
		// bean.
		runner.withPropertyValues("com.lc.mq.rabbit.port=1").run(context -> {
			assertThat(context).hasNotFailed();
			assertThat(context.getBeansOfType(Channel.class)).isEmpty();
		});
	}

	/**
	 * Shared by two tests. It binds the default message exchange with the default key, pushes
	 * "hello", and expects the same payload back.
	 */
	private static void unicastArrives(ApplicationContext context) {
		String queue = bind(context, MESSAGE, ROUTING);
		context.getBean("messageQueueProducer", IMessageQueueProducer.class).push(new DefaultMessage<>("hello"));
		assertThat(receive(context, queue)).isEqualTo("hello");
	}

	private static String bind(ApplicationContext context, String exchange, String routing) {
		RabbitAdmin admin = context.getBean(RabbitAdmin.class);
		// exclusive, but not deleted when receive's consumer leaves
		String queue = admin.declareQueue(new Queue("", false, true, false));
		admin.declareBinding(new Binding(queue, DestinationType.QUEUE, exchange, routing, null));
		return queue;
	}

	private static Object receive(ApplicationContext context, String queue) {
		// Waits up to 5000 ms. If no message arrives, receive returns null and getBody throws,
		// which fails the test.
		byte[] body = context.getBean(RabbitTemplate.class).receive(queue, 5000).getBody();
		return ((DefaultMessage<?>) SerializationUtils.deserialize(body)).getPayload();
	}
}
