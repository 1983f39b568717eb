/*
 * Recovers the agent transaction id for a Spring reactive request. When the servlet API is present
 * and the native request is a servlet request, the id comes from its "WTP-TXID" attribute.
 * Otherwise it comes from the tx-exchange header, if header exchange is enabled.
 */
package valvadex.spring2_1;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {
    static boolean javax_enabled;
    static {
        // Probes the class path once, at class initialization, for the servlet API.
        javax_enabled = false;
        try{
            Class.forName("javax.servlet.http.HttpServletRequest");
            javax_enabled = true;
        }catch(Exception e){
            javax_enabled = false;
        }
    }
    public static long getTxid(ServerHttpRequest request)

    {
        try{
            if(javax_enabled && request instanceof AbstractServerHttpRequest) {
                AbstractServerHttpRequest req = (AbstractServerHttpRequest) request;
                Object nreq = req.getNativeRequest();
                if (nreq instanceof HttpServletRequest) {
                    Long txid = (Long) ((HttpServletRequest) nreq).getAttribute("WTP-TXID");
                    // Once a servlet request is found, its attribute decides the result, and the
                    // header is not consulted.
                    return txid == null ? 0 : txid.longValue();
                }
            }
            if (WeaveConf.springboot_header_exchange_enabled == false) return 0;
            String txidStr = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
            if(txidStr == null) return 0;

            // Any failure, including a non-numeric header, yields 0.
            return CastUtil.clong(txidStr);
        }catch(Throwable e){
            return 0l;
        }
    }

}
