// Stand-in for the APM agent that loads this plug-in: an int and a string.
package valvadex.lang.var;

public class IntString {
    public int v1;
    public String v2;
}
