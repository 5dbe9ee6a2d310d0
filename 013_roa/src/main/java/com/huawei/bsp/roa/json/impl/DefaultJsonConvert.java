/*
 * Turns objects into JSON text and back by choosing a CustomTransferHandler for each class.
 * TransferHelper decides whether the class, or an array's element class, has a custom handler; if
 * not, the shared default handler does the work. The registration methods pass handlers through to
 * TransferHelper's static maps, so every instance of this class sees the same registrations.
 */
package com.huawei.bsp.roa.json.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.json.CustomTransferHandler;
import com.huawei.bsp.roa.json.DefaultTransferHandler;
import com.huawei.bsp.roa.json.JsonConvertExt;

import java.lang.reflect.Type;

/**
 * 默认的json编码解码类.
 * 
 */
public class DefaultJsonConvert implements JsonConvertExt {
	private static final OssLog LOGGER = OssLogFactory.getLogger(DefaultJsonConvert.class);
	/**
	 * Exact prefixes that addTransferHandler(String, ...) refuses. The match uses equals, so a
	 * longer prefix under one of these roots is still accepted.
	 */
	private static final String UNSUPPORT_PREFIX[] = { "com", "com.", "org", "org.", "java",
			"java.", "javax", "javax.", "sun", "sun." };
	private CustomTransferHandler defaultHandler = DefaultTransferHandler.getInstance();

	public String convertAsString(Object data) throws ServiceException {
		CustomTransferHandler transferHandler = defaultHandler;
		// A null data skips the lookup and is handed straight to the default handler's encode.
		if (null != data) {
			Class<?> dataClass = data.getClass();
			if (TransferHelper.isCustomTransfer(dataClass)) {
				transferHandler = TransferHelper.getTransferHandler(dataClass);
			}
			// Reached when isCustomTransfer says yes but getTransferHandler yields nothing, for
			// example when an annotated handler class cannot be instantiated.
			if (null == transferHandler) {
				throw new ServiceException("Can't find CustomTransferHandler for class "
						+ data.getClass().getName());
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("encode object {} use {}", data.getClass().getName(), transferHandler);
			}
		}
		return transferHandler.encode(data);
	}

	public Object convertAsObject(String json, Class<?> type, Type genericType)
			throws ServiceException {

		CustomTransferHandler transferHandler = defaultHandler;
		Class<?> dataClass = type;
		if (TransferHelper.isCustomTransfer(dataClass)) {
			transferHandler = TransferHelper.getTransferHandler(dataClass);
		}
		if (null == transferHandler) {
			throw new ServiceException("Can't find CustomTransferHandler for class "
					+ type.getName());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("decode object {} use {}", type.getName(), transferHandler);
		}
		return transferHandler.decode(json, type, genericType);
	}

	public Object convertAsObject(String json, Class<?> type) throws ServiceException {
		// A null generic type is passed unchanged to the handler's decode.
		return convertAsObject(json, type, null);
	}

	public void addTransferHandler(Class<?> clazz, CustomTransferHandler handler) {
		TransferHelper.addTransferHandler(clazz, handler);
	}

	public void addTransferHandler(String prefix, CustomTransferHandler handler)
			throws ServiceException {
		// Registers only when prefix is non-null and non-empty and handler is non-null; otherwise
		// it returns quietly without an error.
		if (null != prefix
				&& (false == prefix.isEmpty() && (null != handler) ? true : false) == true) {
			for (String unprefix : UNSUPPORT_PREFIX) {
				if (unprefix.equals(prefix)) {
					LOGGER.error("unsupport prefix : {}", prefix);
					return;
				}
			}
			TransferHelper.addTransferHandler(prefix, handler);
		}
	}
}
