package valvadex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.miku.r2dbc.mysql.MySqlConnection;
import dev.miku.r2dbc.mysql.MySqlConnectionConfiguration;
import dev.miku.r2dbc.mysql.MySqlConnectionFactory;
import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

/** Job 9: the DBC of an R2DBC MySQL connection to a MariaDB server, at the settings mysql.host and mysql.port. */
class R2dbcTest {
    static final String HOST = System.getProperty("mysql.host", "127.0.0.1");
    static final int PORT = Integer.getInteger("mysql.port", 3306);
    static final String FALLBACK = "r2dbcs:mysql://dev.miku";

    @BeforeAll
    static void start() {
        StandinAgent.install();
    }

    static Client connect() throws Exception {
        MySqlConnection connection = MySqlConnectionFactory.from(MySqlConnectionConfiguration.builder()
                .host(HOST).port(PORT).username(System.getProperty("mysql.user", "it"))
                .password(System.getProperty("mysql.password", "it")).build()).create().block();
        Field client = MySqlConnection.class.getDeclaredField("client");
        client.setAccessible(true);
        return (Client) client.get(connection);
    }

    static int registered(String text) {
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
        assertEquals(1, registered(text));

        Client other = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] {Client.class},
                (proxy, method, args) -> null);
        assertEquals(HashUtil.hash(FALLBACK), MyClientAccess.getDBC(null));
        assertEquals(HashUtil.hash(FALLBACK), MyClientAccess.getDBC(other));
        assertEquals(1, registered(FALLBACK));

        DataTextAgent.reset();
        assertEquals(HashUtil.hash(text), MyClientAccess.getDBC(second));
        assertEquals(HashUtil.hash(FALLBACK), MyClientAccess.getDBC(null));
        assertEquals(2, registered(text));
        assertEquals(2, registered(FALLBACK));
    }
}
