/*
 * Builds a Spring WebFlux application from annotated configuration classes and serves it with
 * reactor-netty on 127.0.0.1. handler turns an AnnotationConfigApplicationContext over the given
 * classes into an HttpHandler. start wraps that HttpHandler in a ReactorHttpHandlerAdapter and
 * binds a server on the given port. main starts it with this class's own beans and waits until the
 * server is disposed. The single route answers /hello with a greeting built from the name query
 * parameter.
 */
package valvadex.example;

import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * A WebFlux application served by reactor-netty through Spring's ReactorHttpHandlerAdapter, on the port of
 * the setting example.port (8080), answering /hello?name=...
 */
@Configuration
@EnableWebFlux
public class ExampleApp {

    /**
     * WebHttpHandlerBuilder.applicationContext looks up the bean named webHandler, and the
     * DispatcherHandler then finds the RouterFunction beans such as routes().
     */
    @Bean
    public DispatcherHandler webHandler() {
        return new DispatcherHandler();
    }

    @Bean
    public RouterFunction<ServerResponse> routes() {
        // A missing name falls back to world, so /hello gives "hello world\n" and /hello?name=r1
        // gives "hello r1\n".
        return RouterFunctions.route(path("/hello"),
                req -> ServerResponse.ok().bodyValue("hello " + req.queryParam("name").orElse("world") + "\n"));
    }

    /** The application's WebFlux handler, built from the given configurations. */
    public static HttpHandler handler(Class<?>... configurations) {
        return WebHttpHandlerBuilder.applicationContext(new AnnotationConfigApplicationContext(configurations)).build();
    }

    public static DisposableServer start(int port, Class<?>... configurations) {
        // Port 0 lets the system choose a free port, which callers read back through port();
        // bindNow blocks until the socket is bound.
        return HttpServer.create().host("127.0.0.1").port(port)
                .handle(new ReactorHttpHandlerAdapter(handler(configurations))).bindNow();
    }

    public static void main(String[] args) {
        // Integer.getInteger falls back to 8080 when the system property example.port is absent or
        // not a number.
        DisposableServer server = start(Integer.getInteger("example.port", 8080), ExampleApp.class);
        System.out.println("listening on http://127.0.0.1:" + server.port() + "/hello");
        // Blocking here keeps main, and with it the process, alive for as long as the server runs.
        server.onDispose().block();
    }
}
