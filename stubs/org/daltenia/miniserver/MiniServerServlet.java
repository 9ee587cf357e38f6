/*
 * Stand-in for the real server, which is not available to this project: a servlet over the page
 * logic of MiniServer for the embedded Tomcat (embedded:// addresses). Its webapp folder is
 * stubs/embeddedserver/webapps/demo; the root folder of the pages is the init parameter root
 * (relative to the working directory).
 */
package org.daltenia.miniserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page addresses go to MiniServer.processPageRequest with the request parameters and headers, all
 * other addresses to MiniServer.processRequest.
 */
public class MiniServerServlet extends HttpServlet
{
    @Override
    public void init() throws ServletException
    {
        MiniServer.initialize(getInitParameter("root"));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        MiniServer miniServer = MiniServer.getInstance();
        String url = req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : "");
        try
        {
            byte[] response;
            if (miniServer.isPageRequest(url))
            {
                MiniHttpServletRequest request = miniServer.createRequest(url);
                for (Enumeration<?> names = req.getHeaderNames(); names.hasMoreElements();)
                {
                    String name = (String) names.nextElement();
                    request.setHeader(name.toLowerCase(), req.getHeader(name));
                }
                for (Enumeration<?> names = req.getParameterNames(); names.hasMoreElements();)
                {
                    String name = (String) names.nextElement();
                    request.getCCParameters().put(name, req.getParameter(name));
                }
                response = miniServer.processPageRequest(url, request).getBytes("UTF-8");
                resp.setContentType("text/xml; charset=UTF-8");
            }
            else
            {
                response = miniServer.processRequest(url);
                String contentType = URLConnection.guessContentTypeFromName(url);
                resp.setContentType(contentType != null ? contentType : "application/octet-stream");
            }
            resp.getOutputStream().write(response);
        }
        catch (FileNotFoundException exc)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, exc.getMessage());
        }
    }
}
