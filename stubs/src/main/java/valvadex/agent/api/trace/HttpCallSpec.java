// Stand-in for the APM agent that loads this plug-in: what an outbound call is made to.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver;
    public String host;
    public int port;
    public String url;
    public String parameter;
    public long stepId;
}
