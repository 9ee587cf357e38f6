/*
 * Stand-in for the real server, which is not available to this project: an HTTP front on
 * com.sun.net.httpserver, bound to 127.0.0.1, over the page logic of MiniServer.
 * Start: java ... org.daltenia.miniserver.MiniServerHttp <port> <root folder>
 */
package org.daltenia.miniserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP front of the stand-in server: page addresses go to MiniServer.processPageRequest with
 * the form parameters of the body, all other addresses to MiniServer.processRequest.
 */
public class MiniServerHttp implements HttpHandler
{
    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), args[1]);
    }

    /**
     * Starts the server for the root folder on 127.0.0.1 and the port (0 = any free port).
     */
    public static HttpServer start(int port, String root) throws IOException
    {
        MiniServer.initialize(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new MiniServerHttp());
        // long polling and direct update hold their requests, so each request gets its own thread
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("MiniServer: listening on http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String contentType;
        byte[] response;
        try
        {
            MiniServer miniServer = MiniServer.getInstance();
            URI uri = exchange.getRequestURI();
            String url = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            if (miniServer.isPageRequest(url))
            {
                MiniHttpServletRequest request = miniServer.createRequest(url);
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                {
                    request.setHeader(header.getKey().toLowerCase(), header.getValue().get(0));
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                request.getCCParameters().putAll(MiniServer.queryParameters("?" + body));
                response = miniServer.processPageRequest(url, request).getBytes(StandardCharsets.UTF_8);
                contentType = "text/xml; charset=UTF-8";
            }
            else if (MiniServer.removePathParameters(url).endsWith(".ccdirectupdate"))
            {
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream os = exchange.getResponseBody())
                {
                    miniServer.streamDirectUpdate(url, os);
                }
                return;
            }
            else
            {
                // the client posts the query of some requests (autocomplete, external calendar)
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                response = miniServer.processRequest(body.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + body);
                contentType = URLConnection.guessContentTypeFromName(uri.getPath());
                if (contentType == null)
                {
                    contentType = "application/octet-stream";
                }
            }
        }
        catch (FileNotFoundException exc)
        {
            status = 404;
            contentType = "text/plain; charset=UTF-8";
            response = ("Not found: " + exc.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            status = 500;
            contentType = "text/plain; charset=UTF-8";
            response = t.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, response.length);
        OutputStream os = exchange.getResponseBody();
        os.write(response);
        os.close();
    }
}
