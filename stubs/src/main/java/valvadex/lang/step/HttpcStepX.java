// Stand-in for the APM agent that loads this plug-in: an outbound call step.
package valvadex.lang.step;

public class HttpcStepX extends Step {
    public String driver;
    public String host;
    public int port;
    public String url;
    public String parameter;
    public long stepId;
    public int status;
    public String reason;
    public String error;
    public int elapsed;
    public volatile boolean done;

    public String toString() {
        return "type=httpc\tdriver=" + driver + "\thost=" + host + "\tport=" + port + "\turl=" + url
                + "\tparameter=" + parameter + "\tstatus=" + status + "\treason=" + reason + "\terror=" + error
                + "\tstepId=" + stepId + "\tdone=" + done;
    }
}
