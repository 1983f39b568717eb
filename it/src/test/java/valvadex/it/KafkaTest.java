/*
 * Integration tests for Kafka: an embedded single-node broker runs on a free loopback port, and a
 * non-web Spring Boot app listens on its topics. The app's listeners forward "in" to "out",
 * consume "out" and "headers", and throw on "fail". Each test sends through the shared
 * KafkaTemplate, then finds the listener transaction StandinAgent recorded by its service name
 * "[kafka] topic" and checks its fields. start waits until every listener has its partitions
 * before any test sends, and the settings a test changes are cleared after it.
 */
package valvadex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.r2dbc.R2dbcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.listener.SeekToCurrentErrorHandler;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.util.backoff.FixedBackOff;

import valvadex.util.HashUtil;

/** Kafka producer calls and listener transactions, on an embedded broker on loopback. */
class KafkaTest {
    static EmbeddedKafkaBroker broker;
    static ConfigurableApplicationContext app;
    static KafkaTemplate<String, String> template;
    /**
     * Holds the exception handed to the error handler's recoverer. It is written on a listener
     * thread and read by the test, hence volatile.
     */
    static volatile Exception reached;

    /** Listeners: "in" sends its record on to "out"; "fail" throws. */
    @Configuration
    @EnableAutoConfiguration(exclude = R2dbcAutoConfiguration.class)
    static class App {
        @Autowired
        KafkaTemplate<String, String> template;

        @KafkaListener(topics = "in", groupId = "it")
        void in(String value) {
            // Sending from inside the listener makes the producer call a step of the "in"
            // transaction, and that step carries the trace on to "out".
            template.send("out", value);
        }

        /**
         * The empty body is enough, because consuming a record is what makes a transaction.
         */
        @KafkaListener(topics = {"out", "headers"}, groupId = "it")
        void out(String value) {
        }

        @KafkaListener(topics = "fail", groupId = "it")
        void fail(String value) {
            throw new IllegalStateException("failed " + value);
        }

        @Bean
        SeekToCurrentErrorHandler errorHandler() {
            // FixedBackOff(0, 0) allows no retries, so a failing record goes straight to the
            // recoverer, which keeps its exception.
            return new SeekToCurrentErrorHandler((record, e) -> reached = e, new FixedBackOff(0, 0));
        }
    }

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        StandinAgent.install();
        // One broker, controlled shutdown off, one partition per topic for the four topics;
        // kafkaPorts(0) takes a free port.
        broker = new EmbeddedKafkaBroker(1, false, 1, "in", "out", "headers", "fail").kafkaPorts(0);
        // Starts the broker; it must run before getBrokersAsString can give the bootstrap address.
        broker.afterPropertiesSet();
        app = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(
                "--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
                "--spring.kafka.consumer.auto-offset-reset=earliest", "--spring.cloud.gateway.enabled=false");
        template = app.getBean(KafkaTemplate.class);
        for (MessageListenerContainer container : app.getBean(KafkaListenerEndpointRegistry.class).getListenerContainers()) {
            // Each container waits for one partition per topic it listens on. The out listener
            // covers out and headers, so it waits for 2 partitions.
            ContainerTestUtils.waitForAssignment(container, container.getContainerProperties().getTopics().length);
        }
    }

    @AfterAll
    static void stop() {
        app.close();
        broker.destroy();
    }

    @AfterEach
    void defaults() {
        StandinAgent.clear("trace_kafka_header_enabled", "trace_http_header_ignore_keys", "mtrace_enabled",
                "mtrace_alltx_enabled", "stat_mtrace_enabled");
    }

    @Test
    void listenerShowsTheRecordsHeaders() throws Exception {
        StandinAgent.set("trace_kafka_header_enabled", "true");
        StandinAgent.set("trace_http_header_ignore_keys", "secret");
        char[] big = new char[2000];
        Arrays.fill(big, 'x');
        // A record on "headers" with four headers: a plain one, one whose key is ignored by the
        // setting, one with a null value and one of 2000 bytes.
        template.send(new ProducerRecord<String, String>("headers", null, null, "h", Arrays.<Header>asList(
                new RecordHeader("a", "1".getBytes()), new RecordHeader("secret", "s".getBytes()),
                new RecordHeader("none", (byte[]) null), new RecordHeader("big", new String(big).getBytes()))));
        String tx = StandinAgent.transaction(s -> s.contains("\tservice=[kafka] headers\t"));
        String headers = StandinAgent.field(tx.split("\n")[1], "desc");
        String cut = new String(big, 0, 1024);
        // Values of ignored keys show as #, a null value shows as null, and long values are cut to
        // 1024 characters. Each header is followed by a literal backslash-n in desc.
        for (String header : Arrays.asList("a=1", "secret=#", "none=null", "big=" + cut)) {
            assertTrue(headers.contains(header + "\\n"), headers);
        }
        assertTrue(tx.split("\n")[1].contains("type=message\thash=" + HashUtil.hash("KAFKA-HEADERS")), tx);
    }

    @Test
    void producerCallCarriesTheMultiTraceToTheListener() throws Exception {
        StandinAgent.set("mtrace_enabled", "true");
        StandinAgent.set("mtrace_alltx_enabled", "true");
        StandinAgent.set("stat_mtrace_enabled", "true");
        template.send("in", "m");
        String in = StandinAgent.transaction(s -> s.contains("\tservice=[kafka] in\t"));
        String out = StandinAgent.transaction(s -> s.contains("\tservice=[kafka] out\t"));
        String call = in.split("\n")[1];
        // The producer call is recorded with an empty host, port 0 and the topic out as its url.
        assertTrue(call.contains("\tdriver=Kafka\thost=\tport=0\turl=out\t"), in);
        assertNotEquals("0", StandinAgent.field(in, "mtid"));
        assertEquals(StandinAgent.field(in, "mtid"), StandinAgent.field(out, "mtid"));
        // The "out" transaction names the "in" transaction's txid, the producer step's id, its
        // service and the poid as its caller.
        assertEquals(StandinAgent.field(in, "txid"), StandinAgent.field(out, "caller_txid"));
        assertEquals(StandinAgent.field(call, "stepId"), StandinAgent.field(out, "caller_step"));
        assertEquals("[kafka] in", StandinAgent.field(out, "caller_spec"));
        assertEquals("standin-agent", StandinAgent.field(out, "caller_poid"));
    }

    @Test
    void listenerErrorEndsTheTransactionAndReachesSpringKafka() throws Exception {
        template.send("fail", "f");
        String tx = StandinAgent.transaction(s -> s.contains("\tservice=[kafka] fail\t"));
        assertTrue(StandinAgent.field(tx, "error").contains("failed f"), tx);
        // The recorder receives the listener's exception wrapped, and its cause carries the
        // message, so the exception still reaches Spring Kafka after the agent records it.
        assertTrue(reached.getCause().getMessage().contains("failed f"), String.valueOf(reached));
    }
}
