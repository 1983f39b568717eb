package valvadex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.r2dbc.R2dbcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import io.netty.handler.codec.http.HttpHeaders;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.resources.LoopResources;

import valvadex.agent.trace.TraceContextManager;

/** Calls out through Spring Cloud Gateway and RestTemplate, @Async and Mono.block(). */
class CallTest {
    /**
     * Every test uses this one backend; its port goes into the gateway route and into the URLs the
     * tests call.
     */
    static DisposableServer backend;
    /**
     * Written on the backend's event loop and read on the test thread, hence volatile; it holds
     * only the latest request, so a test reads it right after its own call.
     */
    static volatile HttpHeaders received;
    static ConfigurableApplicationContext gateway;
    /**
     * Filled from local.server.port, because the gateway starts with server.port=0.
     */
    static int port;

    /**
     * A gateway application with a route /gw/** to the backend; /call?url=&var= calling RestTemplate, /async
     * calling it from an @Async method, and /block?mono=just|error answering what Mono.block() gives.
     */
    @Configuration
    @EnableAutoConfiguration(exclude = R2dbcAutoConfiguration.class)
    @EnableAsync
    static class Gateway {
        /**
         * With this factory, Boot serves the gateway on Reactor Netty.
         */
        @Bean
        NettyReactiveWebServerFactory server() {
            return new NettyReactiveWebServerFactory();
        }

        @Bean
        RouterFunction<ServerResponse> call() {
            return RouterFunctions.route(path("/call"), req -> {
                RestTemplate rest = new RestTemplate();
                // Because hasError is always false, 404 and 500 answers reach the extractor as
                // "status 404" and the like, so only connection failures land in the catch.
                rest.setErrorHandler(new DefaultResponseErrorHandler() {
                    public boolean hasError(ClientHttpResponse response) {
                        return false;
                    }
                });
                // When var is given it fills the template's one variable: a url of /ok/{id} with
                // var=7 calls /ok/7. Without var the array is empty.
                Object[] vars = req.queryParam("var").map(v -> new Object[] {v}).orElse(new Object[0]);
                String answer;
                try {
                    answer = rest.execute(req.queryParam("url").get(), HttpMethod.GET, null,
                            response -> "status " + response.getRawStatusCode(), vars);
                } catch (RestClientException e) {
                    // The exception's text becomes the body, so the /call request still answers
                    // 200 while the agent records the error on the step.
                    answer = e.toString();
                }
                return ServerResponse.ok().bodyValue(answer);
            }).andRoute(path("/async"), req -> ServerResponse.ok()
                    .body(Mono.fromFuture(worker().call("http://127.0.0.1:" + backend.port() + "/ok/async")), String.class)
            ).andRoute(path("/block"), req -> {
                String answer;
                try {
                    // For mono=just this blocks on Mono.just("v"). For any other value, the map
                    // throws on the value, so block() throws that IllegalArgumentException.
                    answer = (req.queryParam("mono").get().equals("just") ? Mono.just("v")
                            : Mono.just("v").<String>map(v -> {
                                throw new IllegalArgumentException("boom");
                            })).block();
                } catch (RuntimeException e) {
                    // Any RuntimeException from block() is sent back as its text, so callers see
                    // the exception's class and message in the body.
                    answer = e.toString();
                }
                return ServerResponse.ok().bodyValue(answer);
            });
        }

        @Bean
        Worker worker() {
            return new Worker();
        }

        @Bean
        ExecutorService taskExecutor() {
            return Executors.newSingleThreadExecutor();
        }
    }

    static class Worker {
        @Async
        public CompletableFuture<String> call(String url) {
            // The blocking HTTP call runs on the executor thread; its result is wrapped in an
            // already completed future.
            return CompletableFuture.completedFuture(new RestTemplate().getForObject(url, String.class));
        }

        @Async
        public CompletableFuture<Boolean> holdsNoContext() {
            // Gives true when the executor thread has no local trace context. The test calls it
            // after a traced /async request to check that the thread was left without one.
            return CompletableFuture.completedFuture(TraceContextManager.getLocalContext() == null);
        }
    }

    @BeforeAll
    static void start() {
        StandinAgent.install();
        // Its own event loop: the RestTemplate calls block one of the gateway's.
        backend = HttpServer.create().tcpConfiguration(tcp -> tcp.runOn(LoopResources.create("backend")))
                .host("127.0.0.1").port(0).handle((req, res) -> {
            // A copy is taken so the test reads a snapshot that does not depend on the request
            // object after the exchange ends.
            received = req.requestHeaders().copy();
            // A URI containing 404 gets 404 and one containing 500 gets 500; any other URI gets
            // 200. So /gw/404 and /gw/500 make the backend fail on purpose.
            int status = req.uri().contains("404") ? 404 : req.uri().contains("500") ? 500 : 200;
            return res.status(status).sendString(Mono.just("backend"));
        }).bindNow();
        gateway = new SpringApplicationBuilder(Gateway.class).run("--server.address=127.0.0.1", "--server.port=0",
                "--spring.cloud.gateway.routes[0].id=backend",
                "--spring.cloud.gateway.routes[0].uri=http://127.0.0.1:" + backend.port(),
                "--spring.cloud.gateway.routes[0].predicates[0]=Path=/gw/**");
        // Boot publishes the port it actually bound as local.server.port once the server is up.
        port = Integer.parseInt(gateway.getEnvironment().getProperty("local.server.port"));
    }

    @AfterAll
    static void stop() {
        gateway.close();
        backend.disposeNow();
    }

    @AfterEach
    void defaults() {
        // Clears every setting that a test in this class changes, so each test starts from the
        // agent's defaults.
        StandinAgent.clear("mtrace_enabled", "stat_mtrace_enabled", "mtrace_rate", "springboot_async_annotation_enabled",
                "trace_mono_just_block_enabled");
    }

    /** Calls url through RestTemplate inside a traced request marked n, and gives that transaction. */
    static String call(String n, String url, String var) throws Exception {
        // The url is encoded because it carries characters such as {, } and :. For example,
        // call("r1", ".../ok/{id}", "7") sends GET /call?n=r1&url=...&var=7 and expects 200.
        assertEquals(200, StandinAgent.http(port, "GET /call?n=" + n + "&url=" + URLEncoder.encode(url, "UTF-8")
                + (var == null ? "" : "&var=" + var)));
        // The trailing comma marks the end of the n value in the recorded params, so n=r1 does not
        // also match n=r10.
        return StandinAgent.transaction(s -> s.contains("n=" + n + ","));
    }

    /** The value of key in the transaction's one step of type httpc. */
    static String step(String tx, String key) {
        String[] lines = tx.split("\n");
        // A transaction made of a header line and exactly one step line; anything else fails the
        // test and prints the whole text.
        assertEquals(2, lines.length, tx);
        assertTrue(lines[1].contains("type=httpc"), tx);
        return StandinAgent.field(lines[1], key);
    }

    @Test
    void restTemplateCallIsRecorded() throws Exception {
        // The step records the template /ok/{id} as the url and 7 as the parameter, not the
        // expanded /ok/7.
        String tx = call("r1", "http://127.0.0.1:" + backend.port() + "/ok/{id}", "7");
        assertTrue(tx.contains("\tservice=/call\t"), tx);
        assertTrue(tx.contains("\tdriver=RestTemplate\thost=127.0.0.1\tport=" + backend.port()
                + "\turl=/ok/{id}\tparameter=7\tstatus=200\treason=null\terror=null\t"), tx);
        // Multi-trace is off by default, so no poid header reaches the backend.
        assertNull(received.get("x-vx-poid"));
    }

    @Test
    void restTemplateRecordsReasonErrorsAndDefaults() throws Exception {
        String notFound = call("r2", "http://127.0.0.1:" + backend.port() + "/404", null);
        assertEquals("404", step(notFound, "status"));
        assertEquals("Not Found", step(notFound, "reason"));
        // With no port given, the recorded port defaults to 80 and the url to /. The call gets no
        // answer there, so the error is a ResourceAccessException.
        String refused = call("r3", "http://127.0.0.1", null);
        assertEquals("80", step(refused, "port"));
        assertEquals("/", step(refused, "url"));
        assertTrue(step(refused, "error").startsWith("org.springframework.web.client.ResourceAccessException"));
        // An https URL with no port is recorded with port 443.
        assertEquals("443", step(call("r4", "https://127.0.0.1/x", null), "port"));
        // When the port comes from a template variable, the recorded host and url stay empty, yet
        // the call to the backend still succeeds with 200.
        String template = call("r5", "http://127.0.0.1:{port}/ok", "" + backend.port());
        assertEquals("", step(template, "host"));
        assertEquals("", step(template, "url"));
        assertEquals("200", step(template, "status"));
    }

    @Test
    void restTemplateOutsideATransactionRecordsNothing() {
        assertEquals("done", new RestTemplate().execute("http://127.0.0.1:" + backend.port() + "/ok/r6", HttpMethod.GET,
                null, response -> "done"));
        // A call made on the test thread, outside any transaction, leaves no transaction
        // mentioning its path.
        assertTrue(StandinAgent.transactions(s -> s.contains("/ok/r6")).isEmpty());
    }

    @Test
    void restTemplateSendsTheMultiTraceHeaders() throws Exception {
        StandinAgent.set("mtrace_enabled", "true");
        String tx = call("r7", "http://127.0.0.1:" + backend.port() + "/ok", null);
        assertEquals("standin-agent", received.get("x-vx-poid"));
        assertNull(received.get("x-vx-spec1"));
        // The caller header holds mtid, txid and stepId, separated by commas; each part must match
        // the gateway-side transaction and its step.
        String[] caller = received.get("x-vx-caller").split(",");
        assertTrue(tx.contains("\tmtid=" + caller[0] + "\t") && tx.startsWith("TX\ttxid=" + caller[1] + "\t"), tx);
        assertEquals(caller[2], step(tx, "stepId"));

        // With stat_mtrace_enabled on and mtrace_rate 0, the backend gets the service name /call
        // in x-vx-spec1 and no caller header, and the step id stays 0.
        StandinAgent.set("stat_mtrace_enabled", "true");
        StandinAgent.set("mtrace_rate", "0");
        tx = call("r8", "http://127.0.0.1:" + backend.port() + "/ok", null);
        assertEquals("/call", received.get("x-vx-spec1"));
        assertNull(received.get("x-vx-caller"));
        assertEquals("0", step(tx, "stepId"));
    }

    @Test
    void gatewayRouteIsOneCall() throws Exception {
        assertEquals(200, StandinAgent.http(port, "GET /gw/ok?n=g1"));
        // Here n is the only parameter, so its value ends with the closing brace.
        String tx = StandinAgent.transaction(s -> s.contains("n=g1}"));
        assertTrue(tx.contains("\tservice=/gw/ok\t"), tx);
        assertTrue(tx.contains("\tdriver=SpringGateway\thost=127.0.0.1\tport=" + backend.port()
                + "\turl=/gw/ok\tparameter=null\tstatus=200\treason=null\terror=null\t"), tx);
        assertNull(received.get("x-vx-poid"));
    }

    @Test
    void gatewayRecordsTheBackendsFailures() throws Exception {
        assertEquals(404, StandinAgent.http(port, "GET /gw/404?n=g2"));
        assertEquals(500, StandinAgent.http(port, "GET /gw/500?n=g3"));
        String notFound = StandinAgent.transaction(s -> s.contains("n=g2}"));
        assertEquals("Not Found", step(notFound, "reason"));
        String failed = StandinAgent.transaction(s -> s.contains("n=g3}"));
        assertEquals("500", step(failed, "status"));
        assertEquals("Internal Server Error", step(failed, "reason"));
    }

    @Test
    void gatewaySendsTheMultiTraceHeaders() throws Exception {
        StandinAgent.set("mtrace_enabled", "true");
        assertEquals(200, StandinAgent.http(port, "GET /gw/ok?n=g4"));
        String tx = StandinAgent.transaction(s -> s.contains("n=g4}"));
        assertEquals("standin-agent", received.get("x-vx-poid"));
        String[] caller = received.get("x-vx-caller").split(",");
        assertTrue(tx.startsWith("TX\ttxid=" + caller[1] + "\t"), tx);
        assertEquals(caller[2], step(tx, "stepId"));
        // The caller header must reach the backend exactly once along the gateway path.
        assertEquals(1, received.getAll("x-vx-caller").size(), received.toString());
    }

    @Test
    void asyncMethodRunsInTheCallersTransaction() throws Exception {
        assertEquals(200, StandinAgent.http(port, "GET /async?n=a1"));
        String tx = StandinAgent.transaction(s -> s.contains("n=a1}"));
        String[] lines = tx.split("\n");
        assertEquals(3, lines.length, tx);
        assertTrue(lines[1].contains("type=method\tname=Async@Worker.call"), tx);
        assertTrue(lines[2].contains("\tdriver=RestTemplate\thost=127.0.0.1\tport=" + backend.port() + "\turl=/ok/async\t"), tx);
        assertTrue(gateway.getBean(Worker.class).holdsNoContext().get());

        StandinAgent.set("springboot_async_annotation_enabled", "false");
        assertEquals(200, StandinAgent.http(port, "GET /async?n=a2"));
        // With @Async tracing off, the transaction has only its header line.
        assertEquals(1, StandinAgent.transaction(s -> s.contains("n=a2}")).split("\n").length);
    }

    static String block(String mono) {
        // The call is made with a plain RestTemplate from the test thread, so only the gateway
        // side is traced.
        return new RestTemplate().getForObject("http://127.0.0.1:" + port + "/block?mono=" + mono, String.class);
    }

    @Test
    void monoJustBlocksOnANonBlockingThread() {
        assertEquals("v", block("just"));
        StandinAgent.set("trace_mono_just_block_enabled", "false");
        // With the setting off, block() on the server thread throws Reactor's
        // IllegalStateException, which the route returns as text.
        assertTrue(block("just").startsWith("java.lang.IllegalStateException: block()/blockFirst()/blockLast() are blocking"));
    }

    @Test
    void monoBlockThrowsTheError() {
        assertEquals("java.lang.IllegalArgumentException: boom", block("error"));
    }
}
