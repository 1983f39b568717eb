/*
 * Exposes the client's private connection and connection context through two public getters, in a
 * class marked @Weaving.
 */
package dev.miku.r2dbc.mysql.client;

import dev.miku.r2dbc.mysql.ConnectionContext;

import reactor.netty.Connection;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class ReactorNettyClient {
    private Connection connection;
    private ConnectionContext context;

    public Connection _con() {
        return connection;
    }

    public ConnectionContext _conCtx() {
        return context;
    }
}
