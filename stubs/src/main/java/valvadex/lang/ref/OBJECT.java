// Stand-in for the APM agent that loads this plug-in: a mutable reference.
package valvadex.lang.ref;

public class OBJECT<T> {
    public T value;
}
