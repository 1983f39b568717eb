package valvadex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.miku.r2dbc.mysql.ConnectionContext;
import dev.miku.r2dbc.mysql.MySqlConnection;
import dev.miku.r2dbc.mysql.MySqlConnectionConfiguration;
import dev.miku.r2dbc.mysql.MySqlConnectionFactory;
import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

/** The DBC of an R2DBC MySQL connection to a MariaDB server, at the settings mysql.host and mysql.port. */
class R2dbcTest {
    static final String HOST = System.getProperty("mysql.host", "127.0.0.1");
    static final int PORT = Integer.getInteger("mysql.port", 3306);
    /**
     * The text used for a client whose address cannot be read.
     */
    static final String FALLBACK = "r2dbcs:mysql://dev.miku";

    @BeforeAll
    static void start() {
        StandinAgent.install();
    }

    static Client connect() throws Exception {
        return connect(PORT);
    }

    static Client connect(int port) throws Exception {
        MySqlConnection connection = MySqlConnectionFactory.from(MySqlConnectionConfiguration.builder()
                .host(HOST).port(port).username(System.getProperty("mysql.user", "it"))
                .password(System.getProperty("mysql.password", "it")).build()).create().block();
        // The Client is read from the connection's private field client, because the test needs
        // the object getDBC takes.
        Field client = MySqlConnection.class.getDeclaredField("client");
        client.setAccessible(true);
        return (Client) client.get(connection);
    }

    static int registered(String text) {
        // Counts the printed dbc TEXT lines for this text, that is how many times it was
        // registered.
        return StandinAgent.printed(s -> s.startsWith("TEXT\tkind=dbc\t") && s.endsWith("\ttext=" + text)).size();
    }

    @Test
    void dbcIsTheHashOfTheServersAddressCachedUntilReset() throws Exception {
        String text = "r2dbcs:mysql://" + HOST + ":" + PORT;
        Client first = connect();
        Client second = connect();
        assertEquals(HashUtil.hash(text), MyClientAccess.getDBC(first));
        assertEquals(HashUtil.hash(text), MyClientAccess.getDBC(first));
        assertEquals(HashUtil.hash(text), MyClientAccess.getDBC(second));
        // Two clients and three lookups register the text only once.
        assertEquals(1, registered(text));

        // A proxy that answers null to every method, so no address can be read from it.
        Client other = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] {Client.class},
                (proxy, method, args) -> null);
        assertEquals(HashUtil.hash(FALLBACK), MyClientAccess.getDBC(null));
        assertEquals(HashUtil.hash(FALLBACK), MyClientAccess.getDBC(other));
        assertEquals(1, registered(FALLBACK));

        // After the reset, the next lookup of each text registers it again, so both counts rise to
        // 2.
        DataTextAgent.reset();
        assertEquals(HashUtil.hash(text), MyClientAccess.getDBC(second));
        assertEquals(HashUtil.hash(FALLBACK), MyClientAccess.getDBC(null));
        assertEquals(2, registered(text));
        assertEquals(2, registered(FALLBACK));
    }

    @Test
    void twoServersThatGiveTheSameConnectionIdKeepTheirOwnDbc() throws Exception {
        int port = forwarder();
        Client first = connect();
        Client second = connect(port);
        Field id = ConnectionContext.class.getDeclaredField("connectionId");
        id.setAccessible(true);
        // Giving the second client the first one's connection id shows that the DBC follows the
        // server address, not the id.
        id.set(context(second), id.get(context(first)));
        assertEquals(HashUtil.hash("r2dbcs:mysql://" + HOST + ":" + PORT), MyClientAccess.getDBC(first));
        assertEquals(HashUtil.hash("r2dbcs:mysql://" + HOST + ":" + port), MyClientAccess.getDBC(second));
    }

    static Object context(Client client) throws Exception {
        Field context = client.getClass().getDeclaredField("context");
        context.setAccessible(true);
        return context.get(client);
    }

    /** A second server address: a loopback port that passes one connection on to the MariaDB server. */
    static int forwarder() throws IOException {
        // Bound to HOST on a free port with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
        daemon(() -> {
            // Accepts a single connection; both sockets are closed when the copying on this thread
            // ends.
            try (Socket in = server.accept(); Socket out = new Socket(HOST, PORT)) {
                // Client to server bytes are copied on a second daemon thread while this thread
                // copies the answers back.
                daemon(() -> copy(in, out));
                copy(out, in);
            }
        });
        return server.getLocalPort();
    }

    interface Job {
        void run() throws IOException;
    }

    static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
            }
        });
        // Daemon threads do not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    static void copy(Socket from, Socket to) throws IOException {
        byte[] buffer = new byte[8192];
        // read gives -1 at the end of the stream, which ends the loop.
        for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
            to.getOutputStream().write(buffer, 0, n);
        }
    }
}
