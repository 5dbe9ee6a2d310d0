/*
 * Forwards each HTTP request to a prebuilt HTML page named after the requested file, in a "debug/"
 * or "min/" folder beside it, for example "/pages/home.etpl" to "/pages/min/home.html". Debug
 * pages are chosen when the filter's "debug" init parameter is true or the request carries
 * "debug=true". init must run first to set the filter-wide flag, which every later request reads.
 * Non-HTTP requests are rejected with a ServletException.
 */
package com.huawei.bsp.framework.webdsl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EtplFilter implements Filter {

	private boolean globalDebugFlag = false;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			throw new ServletException("Only support http requests");
		}
		
		HttpServletRequest httpReq = (HttpServletRequest)request;
		HttpServletResponse httpResp = (HttpServletResponse)response;
		
		doHttpFilter(httpReq, httpResp);
	}
	
	private void doHttpFilter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The request parameter can only switch debug on; when the init parameter is true,
		// "debug=false" on a request still serves debug pages.
		boolean debugFlag = this.globalDebugFlag || "true".equals(request.getParameter("debug"));
		
		String filePath = request.getRequestURI();
        String context = request.getContextPath();
        int nameIndex = filePath.lastIndexOf("/");

        int extNameIdx = filePath.lastIndexOf(".");
        // The name runs between the last "/" and the last ".", so "/app/pages/home.etpl" gives
        // "home".
        String name = filePath.substring(nameIndex + 1, extNameIdx);

        String path = "";
        if ("/".equals(context)) {
            path = filePath.substring(0, nameIndex + 1);
        } else {
            // Strips the context path so the dispatcher gets a context-relative path: with context
            // "/app", "/app/pages/home.etpl" gives "/pages/".
            path = filePath.substring(context.length(), nameIndex + 1);
        }
        path += (debugFlag ? "debug/" : "min/") + name + ".html";

        RequestDispatcher dispatcher = request.getRequestDispatcher(path);
        // With no dispatcher the method returns without writing a response, and the chain is not
        // called in either case.
        if (dispatcher != null) {
            dispatcher.forward(request, response);
        }
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String flag = filterConfig.getInitParameter("debug");
		
		if (flag != null) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other value sets
			// false.
			this.globalDebugFlag = Boolean.valueOf(flag);
		}
	}

}
