// Stand-in for the APM agent that loads this plug-in: a mutable int.
package valvadex.lang.ref;

public class INT {
    public int value;
}
