package examples;

import com.huawei.bsp.biz.rest.impl.RestExceptionHandler;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.framework.webdsl.EtplFilter;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.ServicePostProcessor;
import com.huawei.bsp.roa.filter.operationlog.IOperationalLog;
import com.huawei.bsp.roa.filter.operationlog.OperLogFilter;
import com.huawei.bsp.roa.filter.operationlog.SpringContextHolder;
import com.huawei.bsp.roa.web.DispatcherServlet;
import com.huawei.bsp.roa.web.ExServiceExHandlerBean;
import com.huawei.bsp.roa.web.ResponseFilter;
import com.huawei.bsp.roa.web.URLAuthFilter;
import com.huawei.bsp.roa.web.URLNormalizeFilter;
import com.huawei.bsp.roa.web.URLPatternFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Hosts the ROA framework (009_bsp, 013_roa) in Jetty 9.4 on 127.0.0.1: a Spring context with ServicePostProcessor,
 * SpringContextHolder, ExServiceExHandlerBean, the example resource RoaDemoResource and an operation log, plus the
 * throttling aspect of $APP_ROOT/etc/framework/roa-throttling.xml, the audit aspects of bsp-audit.xml (011_audit/conf)
 * and the DAO aspects of bsp-common.xml (012_common/conf) there, when present; DispatcherServlet on /rest/* (async)
 * behind the ROA filters; static files of examples/webapp. Usage: RoaLauncher [port] (default 8080).
 */
public final class RoaLauncher {
    private RoaLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ROA demo on http://127.0.0.1:" + port(server) + "/rest/demo/v1/hello?name=roa");
        server.join();
    }

    /**
     * Starts the Spring context and Jetty; port 0 picks a free port (see {@link #port(Server)}).
     */
    public static Server start(int port) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(ServicePostProcessor.class, SpringContextHolder.class, ExServiceExHandlerBean.class,
            RoaDemoResource.class, RecordingOperationalLog.class, RestExceptionHandler.class);
        for (String xml : new String[] {"roa-throttling.xml", "bsp-audit.xml", "bsp-common.xml"}) {
            File beans = new File(DefaultEnvUtil.getAppRoot(), "etc/framework/" + xml);
            if (beans.isFile()) {
                new XmlBeanDefinitionReader(context).loadBeanDefinitions(new FileSystemResource(beans));
            }
        }
        context.refresh();

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/");
        handler.setResourceBase("examples/webapp");
        addFilter(handler, new URLNormalizeFilter(), "/*");
        addFilter(handler, new URLPatternFilter(), "/*").setInitParameter("configFileName",
            "etc/framework/url.pattern.json");
        addFilter(handler, new URLAuthFilter(), "/rest/*");
        addFilter(handler, new OperLogFilter(), "/rest/*");
        addFilter(handler, new ResponseFilter(), "/static/*").setInitParameter("/static/*.js",
            "Cache-Control: max-age=60; ETag: demo");
        addFilter(handler, new EtplFilter(), "/ui/*");
        ServletHolder dispatcher = new ServletHolder(new DispatcherServlet());
        dispatcher.setAsyncSupported(true);
        handler.addServlet(dispatcher, "/rest/*");
        handler.addServlet(new ServletHolder("default", DefaultServlet.class), "/");
        server.setHandler(handler);
        server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                context.close();
            }
        });
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static FilterHolder addFilter(ServletContextHandler handler, Filter filter, String path) {
        FilterHolder holder = new FilterHolder(filter);
        holder.setAsyncSupported(true);
        handler.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
        return holder;
    }

    /**
     * The operation log OperLogFilter finds in the Spring context: passes the request on, then records
     * "METHOD URI -> status".
     */
    public static class RecordingOperationalLog implements IOperationalLog {
        private static final OssLog LOGGER = OssLogFactory.getLogger(RecordingOperationalLog.class);

        private final List<String> records = new CopyOnWriteArrayList<>();

        @Override
        public void recordOperLog(ServletRequest request, ServletResponse response, FilterChain chain) {
            HttpServletRequest req = (HttpServletRequest) request;
            try {
                chain.doFilter(request, response);
            } catch (IOException | ServletException e) {
                records.add(req.getMethod() + " " + req.getRequestURI() + " failed: " + e.getMessage());
                return;
            }
            String record = req.getMethod() + " " + req.getRequestURI() + " -> "
                + ((HttpServletResponse) response).getStatus();
            records.add(record);
            LOGGER.info("operation log: {}", record);
        }

        public List<String> getRecords() {
            return records;
        }
    }
}
