/*
 * Replacement for the app's backend server, which can't be had here. A small working server
 * written from the client's calls: the JDK's HttpServer on 127.0.0.1, in-memory state, every
 * reply HTTP 200 with the com.ralrovan.common.dto.View envelope written by Gson. Requests are
 * routed on the path after "/app/"; uploaded files are served back under "/files/".
 * Each area registers its endpoints from its own *Endpoints class.
 */
package stubserver;

import com.google.gson.Gson;
import com.ralrovan.common.dto.View;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ReplacementServer {

    /** One endpoint: computes the reply's data from the request, or throws ApiException. */
    public interface Endpoint {
        Object handle(Req req) throws ApiException;
    }

    public static final String CONTEXT = "/DemoApi";

    private final Gson gson = new Gson();
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final HttpServer http;
    public final ServerState state;

    public ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state = new ServerState("http://127.0.0.1:" + http.getAddress().getPort());
        CommonEndpoints.register(this);
        AuthEndpoints.register(this);
        UserEndpoints.register(this);
        ContactEndpoints.register(this);
        ServiceEndpoints.register(this);
        MsgEndpoints.register(this);
        CircleEndpoints.register(this);
        MyEndpoints.register(this);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public ReplacementServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The value for Constants.URL_API_SERVER_BASE. */
    public String baseUrl() {
        return state.host + CONTEXT;
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json;charset=utf-8";
        int files = path.indexOf("/files/");
        if (files >= 0) {
            body = state.files.get(path.substring(files + "/files/".length()));
            type = "application/octet-stream";
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } else {
            int app = path.indexOf("/app/");
            Endpoint endpoint = app < 0 ? null : endpoints.get(path.substring(app + "/app/".length()));
            View<Object> view = new View<Object>();
            if (endpoint == null) {
                view.setSuccess(false);
                view.setMsg("unknown call " + path);
            } else {
                try {
                    Object data;
                    synchronized (state) {
                        data = endpoint.handle(new Req(exchange, state));
                    }
                    view.setSuccess(true);
                    view.setData(data);
                } catch (ApiException e) {
                    view.setSuccess(false);
                    view.setMsg(e.getMessage());
                }
            }
            body = gson.toJson(view).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
