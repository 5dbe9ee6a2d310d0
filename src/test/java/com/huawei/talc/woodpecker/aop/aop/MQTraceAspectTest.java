/*
 * The test prepares talc settings with mq_enable=1, puts trace id 31, span id 32 and sampling 1
 * into Context, and begins a sub-thread span. A Spring context with @EnableAspectJAutoProxy then
 * wraps the Producer and Consumer beans with the two aspects, so their calls go through the
 * aspects. The producer's result shows the ids it was handed. The consumer's ids must be recorded
 * as a RefTraceId in Context.
 */
package com.huawei.talc.woodpecker.aop.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.talc.TalcTestSettings;
import com.huawei.talc.woodpecker.aop.annot.MQTraceConsumer;
import com.huawei.talc.woodpecker.aop.annot.MQTraceProducer;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.RefTraceId;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * The MQ aspects, registered as Spring AOP beans, fill the producer's and read the consumer's trace ids.
 */
class MQTraceAspectTest {
    @Test
    void producerGetsTheSpanIdsAndConsumerRecordsThem() throws Exception {
        TalcTestSettings.prepare("test-talc-mq", "mq_enable=1", true);
        Context.addTraceID("31");
        Context.addSpanID("32");
        Context.addSampling("1");
        WoodpeckerTrackerFactory.subThreadBegin("rest", "GET", "/rest/demo/v1/orders");
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(AopConfig.class)) {
            // send is called with null ids and only joins its arguments, so 31/32 can come only
            // from the producer aspect passing in Context's trace and span ids.
            assertEquals("31/32", spring.getBean(Producer.class).send(null, null));
            spring.getBean(Consumer.class).receive("41", "42");
        }
        // The reference is read after the Spring context is closed, and the consumer's 41 and 42
        // are expected as its trace and span id.
        RefTraceId ref = Context.getRefTraceId().get(0);
        assertEquals("41", ref.getTraceId());
        assertEquals("42", ref.getSpanId());
    }

    @Configuration
    @EnableAspectJAutoProxy
    static class AopConfig {
        @Bean
        MQTraceProducerAspect producerAspect() {
            return new MQTraceProducerAspect();
        }

        @Bean
        MQTraceConsumerAspect consumerAspect() {
            return new MQTraceConsumerAspect();
        }

        @Bean
        Producer producer() {
            return new Producer();
        }

        @Bean
        Consumer consumer() {
            return new Consumer();
        }
    }

    @MQTraceProducer
    static class Producer {
        @MQTraceProducer
        public String send(String traceId, String spanId) {
            return traceId + "/" + spanId;
        }
    }

    @MQTraceConsumer
    static class Consumer {
        @MQTraceConsumer
        public void receive(String traceId, String spanId) {
        }
    }
}
