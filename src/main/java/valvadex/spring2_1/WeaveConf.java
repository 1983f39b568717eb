/*
 * Holds weaving switches for the Spring plugin as static fields. They are loaded from the agent
 * configuration when the class initializes and reloaded whenever the configuration observer fires
 * under the plugin title.
 */
package valvadex.spring2_1;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@spring-2.1";

    /**
     * Name of the request header that carries the txid between the server side and the HTTP client
     * hook.
     */
    public final static String wtp_tx_exchange = "wtp-tx-exchange";
    public static boolean debug_r2dbc_async_fail_trace_log = false;
    public static boolean springboot_undertow_enabled = true;
    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    public static boolean springboot_header_exchange_enabled = true;
    public static boolean springboot_async_annotation_enabled = true;
    public static boolean trace_mono_just_block_enabled = true;

    static {
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }
    protected static void config() {
        Configure conf = Configure.getInstance();
        debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);
        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled",true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled",true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled",true);
        // The value is derived, not configured. For example, turning off the reactor handler while
        // Undertow stays on keeps it true; it is false only when both are off.
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled",true);

        trace_mono_just_block_enabled = conf.getBoolean("trace_mono_just_block_enabled",true);
    }
}
