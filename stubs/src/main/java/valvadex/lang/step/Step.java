// Stand-in for the APM agent that loads this plug-in: a step of a transaction's profile.
package valvadex.lang.step;

public abstract class Step {
    public int start_time;
}
