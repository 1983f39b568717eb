// Stand-in for the APM agent that loads this plug-in: a message step, a text named by its hash.
package valvadex.lang.step;

public class MessageStep extends Step {
    public int hash;
    public String desc;

    public String toString() {
        return "type=message\thash=" + hash + "\tdesc=" + desc;
    }
}
