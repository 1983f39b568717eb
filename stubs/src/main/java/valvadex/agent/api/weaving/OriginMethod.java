// Stand-in for the APM agent that loads this plug-in: stands for the original method's body in a template.
// The weaver replaces each call; reached unwoven, it throws.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static <T> T call() {
        throw new IllegalStateException("OriginMethod.call reached unwoven");
    }

    public static <T> T callThrowable() throws Throwable {
        throw new IllegalStateException("OriginMethod.callThrowable reached unwoven");
    }

    public static <T> T callRestClientException() {
        throw new IllegalStateException("OriginMethod.callRestClientException reached unwoven");
    }
}
