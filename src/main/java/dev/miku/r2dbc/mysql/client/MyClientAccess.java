/*
 * Maps an R2DBC MySQL client to an integer id for its connection string and registers that string
 * with DataTextAgent.dbc the first time it is seen. For a ReactorNettyClient the string is built
 * from the channel's remote address, and its hash is cached per ConnectionContext. Any other
 * client, or any failure on that path, falls back to one fixed string whose hash is kept in a
 * static field. The reset hook clears both, so the next call registers again.
 */
package dev.miku.r2dbc.mysql.client;

import dev.miku.r2dbc.mysql.ConnectionContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import reactor.netty.Connection;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.LinkedMap;

public class MyClientAccess {
	static {
		DataTextAgent.resets.put("dev.miku.r2dbc.mysql.client", new Runnable() {
			public void run() {
				mysql_r2dbc = 0;
				map.clear();
			}
		});
	}

	static LinkedMap<ConnectionContext, Integer> map = new LinkedMap<ConnectionContext, Integer>().setMax(1000);
	static int mysql_r2dbc = 0;
	public static int getDBC(Client client) {
		if (client instanceof ReactorNettyClient) {
			try {
				ReactorNettyClient rc = (ReactorNettyClient) client;
				ConnectionContext cctx = rc._conCtx();
				// Hashes are cached per connection, not per connection id that another server may
				// also give, up to 1000 entries.
				Integer cached = map.get(cctx);
				if (cached != null) {
					return cached;
				}
				Connection con = rc._con();
				// The cast assumes an InetSocketAddress; a different address type, or a null
				// address failing on getAddress, throws into the catch below and takes the
				// fallback.
				InetSocketAddress addr = (InetSocketAddress) con.channel().remoteAddress();
				InetAddress inetAddr = addr.getAddress();
				String str;
				// IPv4 gives a bare dotted address plus port; other addresses use the socket
				// address's own string form, which already carries the port.
				if (inetAddr instanceof Inet4Address) {
					str = "r2dbcs:mysql://" + inetAddr.getHostAddress() + ":" + addr.getPort();
				} else {
					str = "r2dbcs:mysql://" + addr;
				}
				int dbc_hash = HashUtil.hash(str);
				DataTextAgent.dbc(dbc_hash, str);
				map.put(cctx, dbc_hash);
				return dbc_hash;
			} catch (Throwable e) {}
		}
		// empty client or exception handled
		if (mysql_r2dbc != 0) {
			return mysql_r2dbc;
		}
		String str = "r2dbcs:mysql://dev.miku";
		int dbc_hash = HashUtil.hash(str);
		DataTextAgent.dbc(dbc_hash, str);
		mysql_r2dbc = dbc_hash;
		return mysql_r2dbc;
	}
}
