/*
 * Keeps a process-wide registry that maps classes to CustomTransferHandler instances and decides
 * which classes need one. Arrays are looked up by their element type. isCustomTransfer and
 * getTransferHandler check under the read lock first, then search under the write lock. The search
 * looks at subtype registrations in customHandlerMap, then at name prefixes in isCustomTransfer,
 * or at a CustomTransferClass annotation in getTransferHandler. Hits are cached in
 * transferHandlerMap and misses in uncustomClassSet. Registering a new class or prefix handler
 * moves matching classes out of uncustomClassSet into the cache.
 */
package com.huawei.bsp.roa.json.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.json.CustomTransferBase;
import com.huawei.bsp.roa.json.CustomTransferClass;
import com.huawei.bsp.roa.json.CustomTransferHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 用户编解码的Bean类助手类.
 * 
 */
public class TransferHelper {
	private static final OssLog LOGGER = OssLogFactory.getLogger(TransferHelper.class);
	/**
	 * Cache of resolved handlers per class, filled by explicit registration and by each successful
	 * search; both public lookups read it first.
	 */
	private static Map<Class<?>, CustomTransferHandler> transferHandlerMap = new HashMap<Class<?>, CustomTransferHandler>();
	/**
	 * Handlers registered for a type that also apply to its subclasses and implementors, matched
	 * with isAssignableFrom.
	 */
	private static Map<Class<?>, CustomTransferHandler> customHandlerMap = new HashMap<Class<?>, CustomTransferHandler>();
	/**
	 * Handlers keyed by class-name prefix, matched with String.startsWith on the full class name.
	 */
	private static Map<String, CustomTransferHandler> prefixCustomTransferHandler = new HashMap<String, CustomTransferHandler>();

	/**
	 * Negative cache of classes found to have no handler; a class is removed when a later
	 * registration or search matches it.
	 */
	private static Set<Class<?>> uncustomClassSet = new HashSet<Class<?>>();

	/**
	 * Guards all four collections. Lookups hold the read lock for quick answers and take the write
	 * lock before they search and cache.
	 */
	private static final ReadWriteLock LIST_LOCK = new ReentrantReadWriteLock();
	private static final Lock LIST_READ_LOCK = LIST_LOCK.readLock();
	private static final Lock LIST_WRITE_LOCK = LIST_LOCK.writeLock();

	/**
	 * Only one array level is stripped: for String[][] the result is String[].
	 */
	private static Class<?> getBaseClass(Class<?> clazz) {
		Class<?> baseClass = clazz;
		if (clazz.isArray()) {
			baseClass = clazz.getComponentType();
		}
		return baseClass;
	}

	public static boolean isCustomTransfer(Class<?> clazz) {
		Class<?> baseClass = getBaseClass(clazz);
		if (null == baseClass) {
			LOGGER.info("baseClass is null");
			return false;
		}

		// The read lock is released before the write lock is taken, because ReentrantReadWriteLock
		// cannot upgrade a read lock; that is why checks repeat in the second block.
		try {
			LIST_READ_LOCK.lock();
			// 自己实现了Transfer接口，直接返回
			if (CustomTransferBase.class.isAssignableFrom(baseClass)
					|| transferHandlerMap.containsKey(baseClass)) {
				return true;
			}
			// With no subtype or prefix registrations nothing further can match, so false is
			// returned without adding the class to uncustomClassSet.
			if (true == customHandlerMap.isEmpty()
					&& true == prefixCustomTransferHandler.isEmpty()) {
				return false;
			}

			if (uncustomClassSet.contains(baseClass)) {
				return false;
			}
		} finally {
			LIST_READ_LOCK.unlock();
		}

		try {
			LIST_WRITE_LOCK.lock();
			// Another thread may have recorded this class between releasing the read lock and
			// taking the write lock.
			if (uncustomClassSet.contains(baseClass)) {
				return false;
			}
			// 判断是否使用注册的handler
			if (transferHandlerMap.containsKey(baseClass)) {
				return true;
			}

			// 判断是否父类(基类)在customHandlerMap中
			if (isAssignableFromBaseClass(baseClass) == true) {
				return true;
			}

			// 前缀判断
			boolean isFound = prefixJust(baseClass);
			if (isFound) {
				return true;
			}

			// Recording the miss lets the read-locked block answer false next time without
			// searching.
			if (false == uncustomClassSet.contains(baseClass)) {
				// 不指定使用自定义编解码的类
				uncustomClassSet.add(baseClass);
			}
		} finally {
			LIST_WRITE_LOCK.unlock();
		}

		return false;
	}

	/**
	 * Caller must hold the write lock, since this writes transferHandlerMap and uncustomClassSet.
	 * HashMap iteration order is unspecified, so when several registered types match, for example
	 * an interface and a superclass, which handler is chosen is not fixed.
	 */
	private static boolean isAssignableFromBaseClass(final Class<?> baseClass) {
		CustomTransferHandler handler = null;
		Set<Entry<Class<?>, CustomTransferHandler>> entries = customHandlerMap.entrySet();
		Iterator<Entry<Class<?>, CustomTransferHandler>> iter = entries.iterator();
		while (iter.hasNext()) {
			Entry<Class<?>, CustomTransferHandler> entry = iter.next();

			if (true == entry.getKey().isAssignableFrom(baseClass)) {
				LOGGER.info(
						"CustomTransferHandler matched class=[{}],custom class=[{}]",
						baseClass.getName(), entry.getKey().getName());
				handler = entry.getValue();
				transferHandlerMap.put(baseClass, handler);
				LOGGER.info("Add transferHandler class=[{}]  handler=[{}]", baseClass.getName(), handler);
				if (uncustomClassSet.contains(baseClass)) {
					uncustomClassSet.remove(baseClass);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Caller must hold the write lock. Matching is plain startsWith, so prefix "a.b" matches both
	 * a.b.C and a.bx.D. As with subtype matches, the first hit in HashMap order wins.
	 */
	private static boolean prefixJust(final Class<?> baseClass) {
		Set<Entry<String, CustomTransferHandler>> prefixEntry = prefixCustomTransferHandler
				.entrySet();
		Iterator<Entry<String, CustomTransferHandler>> iterPrefix = prefixEntry.iterator();
		while (iterPrefix.hasNext()) {
			Entry<String, CustomTransferHandler> entry = iterPrefix.next();
			String className = baseClass.getName();
			if (className.startsWith(entry.getKey())) {
				LOGGER.info("CustomTransferHandler matched class=[{}],custom prefix=[{}]",
						baseClass.getName(), entry.getKey());

				CustomTransferHandler handler = entry.getValue();
				transferHandlerMap.put(baseClass, handler);
				LOGGER.info("Add transferHandler class=[{}]  handler=[{}]", baseClass.getName(),
						handler);
				if (uncustomClassSet.contains(baseClass)) {
					uncustomClassSet.remove(baseClass);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This path never consults prefixes directly; prefix matches reach it only through
	 * transferHandlerMap entries cached by earlier isCustomTransfer calls or by prefix
	 * registration.
	 */
	public static CustomTransferHandler getTransferHandler(Class<?> clazz) {
		Class<?> baseClass = clazz;

		if (clazz.isArray()) {
			baseClass = clazz.getComponentType();
		}
		if (null == baseClass) {
			LOGGER.info("baseClass is null");
			return null;
		}
		CustomTransferHandler handler = null;

		try {
			LIST_READ_LOCK.lock();
			// A class recorded as a miss gets null without any search.
			if (uncustomClassSet.contains(baseClass)) {
				return null;
			}
			handler = transferHandlerMap.get(baseClass);
		} finally {
			LIST_READ_LOCK.unlock();
		}
		if (null != handler) {
			return handler;
		}

		// 如果没有找到则看这个Class上是否有注解
		try {
			LIST_WRITE_LOCK.lock();
			if (uncustomClassSet.contains(baseClass)) {
				return null;
			}
			handler = resolveHandler(baseClass);
		} finally {
			LIST_WRITE_LOCK.unlock();
		}

		return handler;
	}

	/**
	 * Caller holds the write lock. An annotated handler class is instantiated and cached;
	 * otherwise the first assignable customHandlerMap entry is used. With neither, the class is
	 * recorded in uncustomClassSet and null is returned.
	 */
	private static CustomTransferHandler resolveHandler(final Class<?> clazz) {
		CustomTransferHandler handler = null;
		if (!transferHandlerMap.containsKey(clazz)) {
			try {
				Class<?> transerClass = getTransferClass(clazz);
				if (transerClass == null) {
					Set<Entry<Class<?>, CustomTransferHandler>> entries = customHandlerMap
							.entrySet();
					Iterator<Entry<Class<?>, CustomTransferHandler>> iter = entries.iterator();
					while (iter.hasNext()) {
						Entry<Class<?>, CustomTransferHandler> entry = iter.next();
						if (true == entry.getKey().isAssignableFrom(clazz)) {
							handler = entry.getValue();
							LOGGER.info(
								"CustomTransferHandler matched class=[{}],custom class=[{}]",
								clazz.getName(), entry.getKey().getName());
							break;
						}
					}
				} else {
					// newInstance needs an accessible no-arg constructor. On failure the catch
					// blocks log the error and null is returned, and the miss is not recorded.
					handler = (CustomTransferHandler) (transerClass.newInstance());
					transferHandlerMap.put(clazz, handler);
					LOGGER.info("Add transferHandler class=[{}]  handler=[{}]", clazz.getName(), handler);
				}
				if (null != handler) {
					transferHandlerMap.put(clazz, handler);
					LOGGER.info("Add transferHandler class=[{}]  handler=[{}]", clazz.getName(), handler);
				} else {
					if (false == uncustomClassSet.contains(clazz)) {
						uncustomClassSet.add(clazz);
					}
				}
			} catch (InstantiationException e) {
				LOGGER.error("Get  CustomTransferHandler failed, class=["
						+ clazz.getName() + "], error:{}", e);
			} catch (IllegalAccessException e) {
				LOGGER.error("Get  CustomTransferHandler failed, class=["
						+ clazz.getName() + "], error:{}", e);
			}
		} else {
			handler = transferHandlerMap.get(clazz);
		}
		return handler;
	}

	/**
	 * The customHandlerMap entry makes the handler apply to subtypes found later; the
	 * transferHandlerMap entry gives the class itself an immediate hit. Registering the same class
	 * again replaces its handler in both maps, but subtypes cached from the earlier handler keep
	 * it.
	 */
	public static void addTransferHandler(Class<?> clazz, CustomTransferHandler handler) {
		try {
			LIST_WRITE_LOCK.lock();
			customHandlerMap.put(clazz, handler);
			transferHandlerMap.put(clazz, handler);
			LOGGER.info("add CustomTransferHandler class=[{}]  handler=[{}]", clazz.getName(),
					handler);

			// 新注册的handler也对已经增加到集合的类进行适配
			Iterator<Class<?>> iter = uncustomClassSet.iterator();
			while (iter.hasNext()) {
				Class<?> iterClazz = iter.next();
				// Only classes already recorded as misses are remapped; for example, registering
				// Number moves a cached Integer from uncustomClassSet into transferHandlerMap.
				if (clazz.isAssignableFrom(iterClazz) == true) {
					iter.remove();
					transferHandlerMap.put(iterClazz, handler);
				}
			}
		} finally {
			LIST_WRITE_LOCK.unlock();
		}
	}

	public static void addTransferHandler(String prefix, CustomTransferHandler handler)
			throws ServiceException {
		try {
			LIST_WRITE_LOCK.lock();
			// Registering the same prefix again replaces its handler for future matches only;
			// classes already cached keep their handler.
			prefixCustomTransferHandler.put(prefix, handler);
			LOGGER.info("add CustomTransferHandler prefix=[{}]  handler=[{}]", prefix, handler);

			// 新注册的handler也对已经增加到集合的类进行适配
			Iterator<Class<?>> iter = uncustomClassSet.iterator();
			while (iter.hasNext()) {
				Class<?> iterClazz = iter.next();
				if (iterClazz != null) {
					String className = iterClazz.getName();
					if (className != null) {
						boolean isMatch = className.startsWith(prefix);
						if (isMatch) {
							iter.remove();
							transferHandlerMap.put(iterClazz, handler);
						}
					}
				} // end of if(iterClazz != null)
			} // end of while (iter.hasNext)
		} finally {
			LIST_WRITE_LOCK.unlock();
		}
	}

	/**
	 * Null means the class itself has no annotation; resolveHandler then falls back to
	 * customHandlerMap.
	 */
	private static Class<?> getTransferClass(final Class<?> clazz) {
		CustomTransferClass transerTag = clazz.getAnnotation(CustomTransferClass.class);
		if (null != transerTag) {
			return transerTag.value();
		}
		LOGGER.error("Can't get CustomTranserClass for class=[{}]", clazz.getName());
		return null;
	}
}
