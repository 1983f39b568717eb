// Stand-in for the APM agent that loads this plug-in: a method step.
package valvadex.lang.step;

public class MethodStep extends Step {
    public int hash;
    public String name;
    public int elapsed;

    public String toString() {
        return "type=method\tname=" + name;
    }
}
