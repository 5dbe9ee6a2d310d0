package com.huawei.bsp.util.protocol.resource;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.MessageFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * <p>
 * Because resource URL's do not have a standard URLStreamHandler, one is
 * implemented here. This handler will be used automatically if the URL
 * protocol "resource" is used.
 * 
 */
public class Handler extends URLStreamHandler {

	/**
	 * Log writer <br>
	 */
	private static OssLog log = OssLogFactory.getLogger(Handler.class);

	/** Message factory */
	private static MessageFactory msg = MessageFactory.getMessageFactory(Handler.class);

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		String path;
		URLConnection uc;

		path = url.getAuthority() + url.getPath();
		// 包名形式转为路径，最后一个分隔符还原为扩展名的点
		path = path.replace('.', '/');

		int idx = path.lastIndexOf('/');
		// With no slash, or only a leading one, the path is left unchanged.
		if (idx > 0) {
			StringBuilder buf = new StringBuilder(path);
			buf.setCharAt(idx, '.');
			path = buf.toString();
		}

		log.debug("iupr_0001", url, path);

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The thread context loader is tried first, then the system loader.
		URL resource = loader.getResource(path);

		if (resource == null) {
			resource = ClassLoader.getSystemResource(path);
		}

		if (resource == null) {
			throw new FileNotFoundException(msg.getMessage("iupr_0002", url));
		}

		uc = resource.openConnection();

		return uc;
	}

	@Override
	protected URLConnection openConnection(URL url, Proxy proxy)
			throws IOException {
		// Any proxy other than NO_PROXY goes to the base handler. A direct connection uses the
		// resource lookup.
		if (proxy != Proxy.NO_PROXY) {
			return super.openConnection(url, proxy);
		} else {
			return this.openConnection(url);
		}
	}

}
