/*
 * Stand-in for the platform's host and action dispatcher: applies the schema, starts the cloud-platform
 * stand-in and Jetty on loopback; the last path segment of a request names the public job of
 * ResetPasswordAction that answers it.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.tools.RunScript;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cloud.CloudPlatformServer;
import kd.bos.context.RequestContext;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;
import kd.bos.login.actions.ResetPasswordAction;

public class ActionServer {

    public static void main(String[] args) throws Exception {
        System.setProperty("db.url", System.getProperty("db.url", "jdbc:h2:./data/login;AUTO_SERVER=TRUE"));
        int cloudPort = CloudPlatformServer.start(Integer.getInteger("cloud.port", 8091)).getAddress().getPort();
        System.setProperty("url", System.getProperty("url", "http://127.0.0.1:" + cloudPort + "/"));
        System.setProperty("cloud_platform_sms_url",
            System.getProperty("cloud_platform_sms_url", "http://127.0.0.1:" + cloudPort));
        Server server = start(Integer.getInteger("port", 8090));
        System.out.println("ResetPasswordAction at " + server.getURI() + "<job>, cloud platform at " + System.getProperty("url"));
        server.join();
    }

    public static Server start(int port) throws Exception {
        try (Connection conn = MCDBUtil.getConnection(); InputStreamReader schema = new InputStreamReader(
            ActionServer.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(conn, schema);
        }
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ActionServlet()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    private static class ActionServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            request.setCharacterEncoding("UTF-8");
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            String job = path.substring(path.lastIndexOf('/') + 1);
            try {
                Method method = ResetPasswordAction.class.getMethod(job, HttpServletRequest.class, HttpServletResponse.class);
                if (!Modifier.isPublic(method.getModifiers())) {
                    throw new NoSuchMethodException(job);
                }
                method.invoke(new ResetPasswordAction(), request, response);
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "no job " + job);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("code", cause instanceof KDException ? ((KDException) cause).getErrorCode().getCode() : "500");
                error.put("msg", cause.getMessage());
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                ActionUtil.writeResponseJson(response, error.toJSONString());
            } finally {
                RequestContext.remove();
            }
        }
    }
}
