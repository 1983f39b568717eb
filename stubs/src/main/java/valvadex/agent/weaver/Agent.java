// Stand-in for the APM agent that loads this plug-in: its start (-javaagent:<stubs jar>=<plugin jar>).
package valvadex.agent.weaver;

import java.lang.instrument.Instrumentation;

public class Agent {
    public static void premain(String pluginJar, Instrumentation instrumentation) throws Exception {
        Weaver weaver = new Weaver(pluginJar);
        instrumentation.appendToSystemClassLoaderSearch(weaver.writeLoadable());
        instrumentation.addTransformer(weaver);
    }
}
