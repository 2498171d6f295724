/*
 * Starts a Spring Boot app that scans the mq packages and binds a temporary queue to each of the
 * two exchanges. It then pushes every non-option argument through the unicast producer and, when
 * that bean exists, through the broadcast producer. Finally it drains both queues and prints what
 * each received. The queues are bound before any push, because the broker drops a message that
 * reaches an exchange with no matching binding. Closing the context at the end of the try block
 * ends the connection the queues belong to.
 */
package com.lc.ibps.cloud.mq.example;

import com.lc.ibps.cloud.mq.core.model.DefaultMessage;
import com.lc.ibps.cloud.mq.producer.api.ICommandQueueProducer;
import com.lc.ibps.cloud.mq.producer.api.IMessageQueueProducer;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Binding.DestinationType;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.utils.SerializationUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example host application: pushes each text through both producers, prints what each queue got.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps.cloud.mq")
public class ProducerExampleApplication {

	public static void main(String[] args) {
		try (ConfigurableApplicationContext context = SpringApplication.run(ProducerExampleApplication.class, args)) {
			RabbitAdmin admin = context.getBean(RabbitAdmin.class);
			String messageQueue = bind(admin, "ibps.exchange.message", "ibps.routing.key.message");
			// The routing key is empty because a fanout exchange ignores it.
			String commandQueue = bind(admin, "ibps.exchange.command.fanout", "");
			for (String text : args) {
				// Skips Spring Boot options such as --com.lc.mq.enabled=false.
				// SpringApplication.run has already applied those as properties.
				if (!text.startsWith("--")) {
					context.getBean("messageQueueProducer", IMessageQueueProducer.class).push(new DefaultMessage<>(text));
					// The command producer can be switched off by property, so its bean is
					// optional. The message producer, by contrast, is fetched unconditionally.
					if (context.containsBean("commandQueueProducer")) {
						context.getBean("commandQueueProducer", ICommandQueueProducer.class).push(new DefaultMessage<>(text));
					}
				}
			}
			RabbitTemplate rabbitTemplate = context.getBean(RabbitTemplate.class);
			print(rabbitTemplate, "message", messageQueue);
			print(rabbitTemplate, "command", commandQueue);
		}
	}

	private static String bind(RabbitAdmin admin, String exchange, String routing) {
		// exclusive, deleted when the program's connection closes
		String queue = admin.declareQueue(new Queue("", false, true, false));
		admin.declareBinding(new Binding(queue, DestinationType.QUEUE, exchange, routing, null));
		return queue;
	}

	private static void print(RabbitTemplate rabbitTemplate, String name, String queue) {
		Message received;
		// Each receive waits up to 1000 ms and the loop stops at the first null. It therefore
		// drains the queue until one second passes with nothing new.
		while ((received = rabbitTemplate.receive(queue, 1000)) != null) {
			// Expects each body to be a Java-serialized DefaultMessage. Any other deserialized
			// object fails the cast.
			System.out.println(name + " queue: " + ((DefaultMessage<?>) SerializationUtils.deserialize(received.getBody())).getPayload());
		}
	}
}
