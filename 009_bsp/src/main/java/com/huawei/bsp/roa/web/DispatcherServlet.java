/*
 * Routes GET, POST, PUT, DELETE and PATCH requests to REST resources, looked up by path info in
 * the pool named by instName, and hands each result to ResponseWriter. Only GET applies caching.
 * With a cache strategy it sets Expires and an ETag built from the strategy identity, the platform
 * version and a suffix. It runs the handler only when ServletUtils.checkIfNoneMatchEtag returns
 * true. Without a strategy it disables caching. Each invocation runs inside tracking that begins
 * before the call and ends in finally. While tracking is active, the thread name carries the trace
 * id.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.deploy.model.IpPortPair;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;
import com.huawei.bsp.roa.provider.RuntimeDelegateImpl;
import com.huawei.bsp.roa.util.ServletUtils;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.impl.TalcMgr;
import com.huawei.talc.impl.TalcThreadCtxExchange;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.util.HttpUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletionStage;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.commons.lang3.StringUtils;

public class DispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static OssLog log = OssLogFactory.getLogger(DispatcherServlet.class);

	private static OssLog accessLog = OssLogFactory.getLog("access");

	/**
	 * Name of the resource pool that every lookup uses; the no-argument constructor keeps
	 * "default".
	 */
	protected String instName = "default";

	/**
	 * Last whitespace-separated token of platformVersion, set in init and appended to every GET
	 * ETag.
	 */
	private String version = "";

	private String requestID = "x-request-id";

    /* default constructor */
    public DispatcherServlet()
    {
	}


    public DispatcherServlet(String instName) {
        this.instName = instName;
    }


	/**
	 * Keeps only the last whitespace-separated token of the version, e.g. "V1 R2" becomes "R2". A
	 * single token or a null split result leaves it unchanged. It then installs
	 * RuntimeDelegateImpl when no JAX-RS delegate is returned or when getInstance throws.
	 */
	public void init() {
		version = SystemUtil.getProperty("platformVersion");
		String[] arrays = StringUtils.split(version);
		if (null != arrays && arrays.length > 1) {
			version = arrays[arrays.length - 1];
		}
        try
        {
            if (RuntimeDelegate.getInstance() == null)
            {
                RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
            }
        }
        catch (Exception e)
        {
            RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
        }
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			// The item found here is passed on, so doHandle skips its own lookup. A null item
			// makes doHandle retry the lookup and answer 404.
			String path = this.parsePath(request);
			RestRegisterItem item = ResourcePoolFactory.getRestServicePool(instName).findResource(path);
			if (item != null && item.getCacheStrategy() != null) {
				String id = item.getCacheStrategy().getIdentity();
				// With DefaultCacheStrategy the identity is the boot time, so the ETag changes
				// after a restart or a platform version change.
				String etag = id + version + ServletUtils.getEtagSuffix();
				// 按注册项的maxAge设置Expires http头
				ServletUtils.setExpiresHeader(response, item.getMaxAge());

				// The ETag is set and the handler runs only on true; otherwise nothing more is
				// written here.
				if (ServletUtils.checkIfNoneMatchEtag(request, response, etag)) {
					ServletUtils.setEtag(response, etag);
					doHandle(request, response, "GET", item);
				}
			} else { // 没有缓存策略时禁用缓存，不设置Etag
				ServletUtils.setDisableCacheHeader(response);
				doHandle(request, response, "GET", item);
			}
		} catch (ServiceException e) {
			// ServiceException from the lookup or dispatch reaches the container as
			// ServletException.
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			// Methods other than GET skip the early lookup and cache headers; doHandle resolves
			// the item itself.
			doHandle(request, response, "POST", null);
		} catch (ServiceException e) {
			throw new ServletException(e);
		}
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doHandle(request, response, "PUT", null);
		} catch (ServiceException e) {
			throw new ServletException(e);
		}
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doHandle(request, response, "DELETE", null);
		} catch (ServiceException e) {
			throw new ServletException(e);
		}
	}

    /**
     * HttpServlet has no PATCH handler, so PATCH is intercepted here and every other method takes
     * the normal dispatch.
     */
    @Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    	String method = req.getMethod();
    	if (method.equals("PATCH")) {
    		doPatch(req, resp);
    	} else
    		super.service(req, resp);

	}
    private void doPatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doHandle(request, response, "PATCH", null);
		} catch (ServiceException e) {
			throw new ServletException(e);
		}
    }

	private void doHandle(HttpServletRequest request, HttpServletResponse response, String httpMethod, RestRegisterItem item) throws ServiceException, IOException {

		// Sets Tomcat's async-supported attribute so resource methods can respond asynchronously.
		request.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);
		if (item == null) {
			String path = this.parsePath(request);
			item = ResourcePoolFactory.getRestServicePool(instName).findResource(path);
		}

		// An unknown path, a ServiceException from method matching and a null method all end in
		// the same 404 without throwing.
		if (item == null) {
			log.error("Cann't find resource,don't need doHandle this Request");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "not exist rest service");
			return;
		}

		HttpContext httpContext = new HttpContext(request, response);
		RestMethodItem methodItem = null;
		try {
			methodItem = item.findMethodItem(httpContext, httpMethod);
		} catch (ServiceException e) {
			log.error("Get Rest Method Item catch an exception");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "not exist rest service");
			return;
		}
		if (methodItem == null) {
			log.error("Get Rest Method Item return null,don't need doHandle this Request");
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "not exist rest service");
			return;
		}

		handle(httpContext, request, response, httpMethod, item, methodItem);
	}

	/**
	 * Any Throwable from execute goes to ResponseWriter.handleException and nothing else is
	 * written. Synchronous results are written after tracking has ended, encoded when the item
	 * requires it.
	 */
	private void handle(HttpContext httpContext, HttpServletRequest request, HttpServletResponse response, String httpMethod, RestRegisterItem item, RestMethodItem methodItem) throws IOException {
		Object data = null;
		TrackerManager trackerManager = TrackerFactory.getTrackerManager();
		// The tracker is created even when tracking is off; talcIsEnable decides whether end uses
		// it.
		Tracker tracker = trackerManager.createTracker(false);
		// Saved so that endTracker can remove the trace-id suffix that beginTrack adds to the
		// thread name.
		String origThreadName = Thread.currentThread().getName();
		boolean talcIsEnable = trackerManager.enableTracker();
		try {
			if (item != null) {
				beginTrack(httpContext, request, httpMethod, item, methodItem, talcIsEnable, tracker);
			}
            data = execute(httpContext, request, response, httpMethod, item, methodItem);
			// 异步响应由业务自行写回
			if (methodItem != null && ((methodItem.isHaveAsyncResponseParam() && methodItem.isAsync()) || data instanceof CompletionStage)) {
				// The finally block still runs, so tracking ends when the method returns, not when
				// the async response completes.
				return;
			}
		} catch (Throwable t) {
			ResponseWriter.handleException(request, response, t);
			return;
		} finally {
			if (item != null) {
				endTracker(response, httpContext, talcIsEnable, tracker, origThreadName);
			}
		}
		boolean isNeedEncode = item != null && item.isNeedEncode();
		ResponseWriter.writeToResponse(httpContext, response, data, methodItem, isNeedEncode);
	}


	/**
	 * A status set through httpContext overrides response.getStatus(). The result is false only
	 * for 400 to 600 inclusive, e.g. 404 fails while 200 and 302 succeed. Errors are logged, not
	 * thrown.
	 */
	private void endTracker(HttpServletResponse response, HttpContext httpContext, boolean isEnableTracker, Tracker tracker, String origThreadName) {
		try {
			int status = response.getStatus();
			if(httpContext.isHaveResponseSetStatus()) {
				status = httpContext.getResponseStatus();
			}
			boolean result = ((status < 400) || (status > 600));
			if (isEnableTracker) {
			    tracker.end(result, status);
				Thread.currentThread().setName(origThreadName);
				Context.removeAll();
			}
		} catch (Throwable e) {
			log.error("end tracker failed, exception message is {}", e.getMessage());
		}
	}

	/**
	 * Path info, the part after the servlet mapping, is the lookup key; it can be null.
	 */
	private String parsePath(HttpServletRequest request) {
		return request.getPathInfo();
	}

	/**
	 * Resolves the item from the path and wraps the six-argument execute in begin and end
	 * tracking. When no item is found, tracking is skipped and the inner execute throws
	 * ServiceException.
	 */
	protected Object execute(HttpContext httpContext, HttpServletRequest request, HttpServletResponse response, String httpMethod, RestMethodItem methodItem) throws ServiceException{
		String path = this.parsePath(request);

		RestRegisterItem item = ResourcePoolFactory.getRestServicePool(instName).findResource(path);
		TrackerManager trackerManager = TrackerFactory.getTrackerManager();
		Tracker tracker = trackerManager.createTracker(false);
		String origThreadName = Thread.currentThread().getName();
		boolean talcIsEnable = trackerManager.enableTracker();
		if (item != null) {
			beginTrack(httpContext, request, httpMethod, item, methodItem, talcIsEnable, tracker);
		}
		try {
			return execute(httpContext, request, response, httpMethod, item, methodItem);
		} finally {
			if (item != null) {
				endTracker(response, httpContext, talcIsEnable, tracker, origThreadName);
			}

		}
	}

	private static String getAnnotationPath(RestRegisterItem item, HttpContext httpContext, String httpMethod, RestMethodItem methodItem) throws ServiceException {
		String path;

		String[] servicePath = item.getPaths();
		path = servicePath[0];

		Method method = methodItem.getMethod();
		Path newPath = method.getAnnotation(Path.class);
		if (newPath != null) {
			String[] methodPath = newPath.value();
			path = path + "/" + methodPath[0];
			path = path.replaceAll("[/]{2,}", "/");
		}
		return path;
	}

	/**
	 * Always returns 16 lowercase hex digits with leading zeros, e.g. 255 becomes
	 * "00000000000000ff".
	 */
	private static String toLowerHex(long value) {
		final char[] data = new char[16];
		writeHexLong(data, 0, value);
		return new String(data);
	}

	static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Writes the bytes most significant first, two characters each, filling data[pos] through
	 * data[pos + 15].
	 */
	private static void writeHexLong(char[] data, int pos, long v) {
		writeHexByte(data, pos + 0, (byte) ((v >>> 56L) & 0xff));
		writeHexByte(data, pos + 2, (byte) ((v >>> 48L) & 0xff));
		writeHexByte(data, pos + 4, (byte) ((v >>> 40L) & 0xff));
		writeHexByte(data, pos + 6, (byte) ((v >>> 32L) & 0xff));
		writeHexByte(data, pos + 8, (byte) ((v >>> 24L) & 0xff));
		writeHexByte(data, pos + 10, (byte) ((v >>> 16L) & 0xff));
		writeHexByte(data, pos + 12, (byte) ((v >>> 8L) & 0xff));
		writeHexByte(data, pos + 14, (byte) (v & 0xff));
	}

	private static void writeHexByte(char[] data, int pos, byte b) {
		// Masking after the shift drops the sign extension of a negative byte, e.g. (byte) 0xAB
		// yields 'a' then 'b'.
		data[pos + 0] = HEX_DIGITS[(b >> 4) & 0xf];
		data[pos + 1] = HEX_DIGITS[b & 0xf];
	}

	/**
	 * Adds response headers through HttpUtils, then invokes the item timed by getCostTime. A null
	 * item becomes a ServiceException, which handle reports through ResponseWriter.
	 */
	protected Object execute(HttpContext httpContext, HttpServletRequest request, HttpServletResponse response, String httpMethod, RestRegisterItem item, RestMethodItem methodItem) throws ServiceException {

		Object data = null;

		if (item != null) {
			HttpUtils.addHeader(response);
			data = getCostTime(httpContext, response, httpMethod, item);
		} else {
			throw new ServiceException("Not found rest service, RestRegisterItem is null");
		}
		return data;
	}

	//跟踪
	private void beginTrack(HttpContext httpContext, HttpServletRequest request, String httpMethod, RestRegisterItem item, RestMethodItem methodItem, boolean isEnableTracker, Tracker tracker) {
		// paresHeader runs even when tracking is off. When tracking is on, a TrackerContext is
		// filled from the incoming trace headers and the tracker begins with the annotation route
		// as method and the raw path info as url. A positive trace id is then appended to the
		// thread name in hex, e.g. 26 gives "name-000000000000001a". Failures are logged and never
		// stop the request.
		try {
			TrackerContext context = new TrackerContext();
			HttpUtils.paresHeader(request);
			//跟踪开启
			if (isEnableTracker) {
				setContextInformation(request, context);

				String protocol = request.getScheme();
				String param = httpMethod;
				String url = request.getPathInfo();
				//注解路径替代url
				String method = getAnnotationPath(item, httpContext, httpMethod, methodItem);

				//填充appoint信息
				AppPoint apppoint = setAppointInformation();

				//标记来自浏览器的请求
				String userAgent = request.getHeader("User-Agent");
				// A User-Agent containing "Windows NT" marks the call as coming from a browser.
				if (userAgent != null && userAgent.contains("Windows NT")) {
					tracker.setFromBrowser();
				}

				tracker.begin(context, apppoint, protocol, method, url, param);

				TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
				long traceId = ctx.getTraceID();
				if (traceId > 0) {
					String origThreadName = Thread.currentThread().getName();
					Thread.currentThread().setName(origThreadName + "-" + toLowerHex(traceId));
				}

			}

		} catch (Throwable e) {
			log.error("begin tracker failed, exception message is {}", e.getMessage());
		}
	}

	/**
	 * Sets the app name and process name, plus the IP and port when AppVersionUtil knows the
	 * process. A non-numeric port makes parseInt throw, which beginTrack catches and logs.
	 */
	private AppPoint setAppointInformation() {
		//填充appoint信息
		AppPoint apppoint = new AppPoint();
		String processName = this.getProcessName();
		String appName = DefaultEnvUtil.getAppName();
		IpPortPair pp = AppVersionUtil.getInstance().getProcessIRAddress(processName);
		apppoint.setAppName(appName);
		apppoint.setProcessName(processName);
		if (pp != null) {
			apppoint.setMessageIP(pp.getIp());
			apppoint.setMessagePort(Integer.parseInt(pp.getPort()));
		}
		return apppoint;
	}

	/**
	 * Missing headers give null, and x-sampling is true only for a case-insensitive "true".
	 * x-ref-trace-id is split on commas, e.g. "a,b" gives [a, b]; when that header is absent or
	 * empty, no list is set.
	 */
	private void setContextInformation(HttpServletRequest request, TrackerContext context) {
		context.setTraceID(request.getHeader("x-trace-id"));
		context.setSpanID(request.getHeader("x-span-id"));
		context.setParentID(request.getHeader("x-parent-id"));
		context.setSampling(Boolean.parseBoolean(request.getHeader("x-sampling")));
		context.setTraceBusiness(request.getHeader("x-trace-business"));
		context.setSolutionVersion(request.getHeader("x-router-isolate"));
		context.setSolutionOrg(request.getHeader("x-solution-org"));
		context.setTraceBizID(request.getHeader("x-trace-bizid"));
		String refTraceId = request.getHeader("x-ref-trace-id");
		if (null != refTraceId && !refTraceId.isEmpty()) {
			context.setRefTraceId(new ArrayList<>(Arrays.asList(refTraceId.split(","))));
		}
	}

	/**
	 * Logs a warning with the service paths when the invocation takes over 3000 ms; subtractExact
	 * throws only on overflow.
	 */
	private Object getCostTime(HttpContext httpContext, HttpServletResponse response, String httpMethod, RestRegisterItem item) throws ServiceException {
		long start = System.currentTimeMillis();
		Object data = initData(item, httpMethod, httpContext, response);
		long end = System.currentTimeMillis();
		long cost = Math.subtractExact(end, start);
		if (cost > 3000L) {
			log.warn("roa service {} cost {} ", item.getPaths(), cost);
		}
		return data;
    }

	/**
	 * When PAAS_POD_ID is set, the name is POD_NAME, falling back to HOSTNAME when POD_NAME is
	 * empty. Otherwise it is the NFW system property, which may be null.
	 */
	private String getProcessName() {
		String processName = SystemUtil.getenv("HOSTNAME");
		String paasPodId = SystemUtil.getenv("PAAS_POD_ID");
		if (!StringUtils.isEmpty(paasPodId)) {
			String podName = SystemUtil.getenv("POD_NAME");
			if (!StringUtils.isEmpty(podName)) {
				processName = podName;
			}
		} else {
			processName = System.getProperty("NFW");
		}
		return processName;
	}

	/**
	 * Any method string outside the five handled ones returns null without invoking anything.
	 */
	private Object initData(RestRegisterItem item, String httpMethod, HttpContext httpContext, HttpServletResponse response) throws ServiceException {
		Object data = null;

		if (httpMethod.equals("GET")) {
			data = item.invokeGet(httpContext, response);
		} else if (httpMethod.equals("POST")) {
			data = item.invokePost(httpContext, response);
		} else if (httpMethod.equals("PUT")) {
			data = item.invokePut(httpContext, response);
		} else if (httpMethod.equals("DELETE")) {
			data = item.invokeDelete(httpContext, response);
		} else if (httpMethod.equals("PATCH")) {
			data = item.invokePatch(httpContext, response);
		}
		return data;
	}
}
