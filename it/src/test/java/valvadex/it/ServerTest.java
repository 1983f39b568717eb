/*
 * Tests WebFlux tracing on two servers that both serve ExampleApp's /hello route. One is Reactor
 * Netty, started through ExampleApp.start; the other is Undertow, which runs the route through
 * UndertowHttpHandlerAdapter without an application context. Both listen on free loopback ports.
 * Requests go through StandinAgent.http and are matched to transactions by their name parameter,
 * and the settings a test switches are cleared after it. The last tests check RequestReact's query
 * parsing and WebServerUtil.getTxid directly.
 */
package valvadex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.server.reactive.UndertowHttpHandlerAdapter;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.web.reactive.function.server.RouterFunctions;

import io.undertow.Undertow;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServerRequest;

import valvadex.example.ExampleApp;
import valvadex.http.reactor.RequestReact;
import valvadex.spring2_1.WeaveConf;
import valvadex.spring2_1.WebServerUtil;

/** WebFlux transactions on Reactor Netty and Undertow, and the settings that switch them. */
class ServerTest {
    static DisposableServer reactor;
    static Undertow undertow;
    static int undertowPort;

    @BeforeAll
    static void start() {
        StandinAgent.install();
        // Port 0 takes a free port, which the tests read back with reactor.port().
        reactor = ExampleApp.start(0, ExampleApp.class);
        undertow = Undertow.builder().addHttpListener(0, "127.0.0.1")
                .setHandler(new UndertowHttpHandlerAdapter(RouterFunctions.toHttpHandler(new ExampleApp().routes())))
                .build();
        undertow.start();
        // The port actually bound, taken from the first listener's address.
        undertowPort = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterAll
    static void stop() {
        reactor.disposeNow();
        undertow.stop();
    }

    @AfterEach
    void defaults() {
        StandinAgent.clear("springboot_reactor_handler_enabled", "springboot_undertow_enabled");
    }

    @Test
    void reactorRequestIsOneTransaction() throws Exception {
        assertEquals(200, StandinAgent.http(reactor.port(), "GET /hello?name=r1&b=2"));
        String tx = StandinAgent.transaction(s -> s.contains("name=r1"));
        // The request sent name before b, yet the recorded params read {b=2, name=r1}.
        assertTrue(tx.contains("\tservice=/hello\tmethod=GET\tparams={b=2, name=r1}\tstatus=200\t"), tx);
    }

    @Test
    void dispatcherStartsTheTransactionWhenTheAdapterIsOff() throws Exception {
        StandinAgent.set("springboot_reactor_handler_enabled", "false");
        // /nowhere has no route and answers 404, yet a transaction is still recorded with that
        // status.
        assertEquals(404, StandinAgent.http(reactor.port(), "GET /nowhere?name=r2"));
        String tx = StandinAgent.transaction(s -> s.contains("name=r2"));
        assertTrue(tx.contains("\tservice=/nowhere\tmethod=GET\tparams={name=r2}\tstatus=404\t"), tx);
    }

    @Test
    void settingsFollowTheAgentsReload() {
        assertTrue(WeaveConf.springboot_undertow_enabled);
        StandinAgent.set("springboot_undertow_enabled", "false");
        // The static field follows the setting as soon as StandinAgent.set returns.
        assertFalse(WeaveConf.springboot_undertow_enabled);
    }

    @Test
    void undertowTracesGetAndHead() throws Exception {
        assertEquals(200, StandinAgent.http(undertowPort, "GET /hello?name=u1"));
        assertEquals(200, StandinAgent.http(undertowPort, "HEAD /hello?name=u2"));
        assertTrue(StandinAgent.transaction(s -> s.contains("name=u1")).contains("\tmethod=GET\tparams={name=u1}\tstatus=200"));
        assertTrue(StandinAgent.transaction(s -> s.contains("name=u2")).contains("\tmethod=HEAD\tparams={name=u2}\tstatus=200"));
    }

    @Test
    void undertowAnswersAnUnparsableUriWith400AndNoTransaction() throws Exception {
        // The request carries a^b, a URI Undertow cannot parse, and is answered with 400.
        assertEquals(400, StandinAgent.http(undertowPort, "GET /hello?name=u3", "a^b"));
        // The wait gives any transaction time to be printed, so the empty check that follows means
        // something.
        Thread.sleep(500);
        assertTrue(StandinAgent.transactions(s -> s.contains("u3")).isEmpty());
    }

    @Test
    void undertowServesUntracedWhenOff() throws Exception {
        StandinAgent.set("springboot_undertow_enabled", "false");
        assertEquals(200, StandinAgent.http(undertowPort, "GET /hello?name=u4"));
        Thread.sleep(500);
        assertTrue(StandinAgent.transactions(s -> s.contains("u4")).isEmpty());
    }

    static RequestReact requestReact(String uri) {
        // The proxy returns uri from every method, so whichever accessor RequestReact uses sees
        // it.
        return new RequestReact((HttpServerRequest) Proxy.newProxyInstance(ServerTest.class.getClassLoader(),
                new Class<?>[] {HttpServerRequest.class}, (proxy, method, args) -> uri));
    }

    @Test
    void requestReactParsesTheQuery() {
        RequestReact pairs = requestReact("/p?a=1&b=2");
        assertEquals("a=1&b=2", pairs.getQueryString());
        assertEquals("1", pairs.getParameter("a"));
        assertEquals("2", pairs.getParameter("b"));
        // A key with no = yields no parameter names.
        assertFalse(requestReact("/p?a").getParameterNames().hasMoreElements());
        RequestReact leading = requestReact("?a=1");
        // A URI that starts with ? has no query string and no parameters.
        assertNull(leading.getQueryString());
        assertFalse(leading.getParameterNames().hasMoreElements());
    }

    @Test
    void txidComesFromTheExchangeHeader() {
        assertEquals(42L, WebServerUtil.getTxid(MockServerHttpRequest.get("/").header("wtp-tx-exchange", "42").build()));
        // A non-numeric header value gives 0, as does a missing header.
        assertEquals(0L, WebServerUtil.getTxid(MockServerHttpRequest.get("/").header("wtp-tx-exchange", "x").build()));
        assertEquals(0L, WebServerUtil.getTxid(MockServerHttpRequest.get("/").build()));
        StandinAgent.set("springboot_reactor_handler_enabled", "false");
        StandinAgent.set("springboot_undertow_enabled", "false");
        // With both server settings off, the header is ignored and the txid is 0.
        assertEquals(0L, WebServerUtil.getTxid(MockServerHttpRequest.get("/").header("wtp-tx-exchange", "42").build()));
    }
}
