/*
 * Static entry point for adding and removing REST services in the resource pool named "default".
 * Adding normalises each path of the service to start with "/", checks it with ServiceChecker and
 * against the pool, and gathers all paths before one addResources call, so a bad or taken path
 * leaves none of that service's paths added. Internal ROAException code 1 becomes
 * DuplicateServiceException and every other code becomes IllegalServiceException. Removal works
 * either from the service's @Path values or from a single path string.
 */
package com.huawei.bsp.roa;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.common.ServiceChecker;
import com.huawei.bsp.roa.exception.DuplicateServiceException;
import com.huawei.bsp.roa.exception.IllegalServiceException;
import com.huawei.bsp.roa.exception.NotExistServiceException;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;
import com.huawei.bsp.util.AnnotationUtils;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ROA {

	/**
	 * Every method in this class reads and writes only the pool under this instance name.
	 */
	private static final String DEFAULT_INSTNAME = "default";
	
	private static OssLog log = OssLogFactory.getLogger(ROA.class);
	
	private ROA() {
		
	}
	
	/**
	 * 打印所有服务
	 */
	public static void printAllService() {
		// The map from the pool is iterated directly, so a registration running at the same time
		// can raise ConcurrentModificationException, handled below.
		Map<String, RestRegisterItem> services = ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).getResources();
		StringBuilder sb = new StringBuilder();
		sb.append("All registered Rest service:");
		sb.append(System.lineSeparator());
		try {
			for (Map.Entry<String, RestRegisterItem> entry : services.entrySet()) {
				// Each path is left-aligned and padded to 80 characters so the class names line up
				// in one column.
				sb.append(String.format(Locale.ENGLISH, "    %-80s ", entry.getKey()));
                RestRegisterItem item = entry.getValue();
                // An entry with no item or no service object prints only its path.
                if (item != null && item.getService() != null) {
                    sb.append(item.getService().getClass().getName());
                }
                sb.append(System.lineSeparator());
			}
			log.warn(sb.toString());
		} catch (ConcurrentModificationException e) {
			// On concurrent change, the text built so far is still logged after this note, so the
			// listing is partial rather than lost.
			log.warn("The all registered Rest service printed below is incomplete.");
			log.warn(sb.toString());
		}
	}
	
	/**
	 * 添加RESTful服务
	 * @param service RESTful服务，包含@Path注解
	 * @throws IllegalServiceException 路径非法时抛出
	 * @throws DuplicateServiceException 路径已被注册时抛出
	 */
	public static void addRestfulService(Object service) throws IllegalServiceException, DuplicateServiceException {
		try {
            log.warn("start addRestfulService:{}", service);
            RestRegisterItem restItem = new RestRegisterItem(service);
            // Paths are gathered here first and only put into the pool after every path has passed
            // both checks.
            Map<String, RestRegisterItem> restItems = new HashMap<String, RestRegisterItem>();
            for (String itemPath : restItem.getPaths()) {
                // A path such as "users/list" is stored as "/users/list".
                if (!itemPath.startsWith("/")) {
                    itemPath = "/" + itemPath;
                }

                if (!ServiceChecker.checkWebappPath(itemPath)) {
                    // failed always throws code 3, so an invalid path ends the loop and skips the
                    // pool update.
                    failed(itemPath);
                }
                if (ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).getResource(itemPath) != null) {
                    // Code 1 marks a path already in the pool; the catch below turns it into
                    // DuplicateServiceException.
                    throw ROAExceptionBuilder.build(1, "can't override existed roa service:" + itemPath, null);
                }
                restItems.put(itemPath, restItem);
            }
            ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).addResources(restItems);
            // The pool flag is only ever set to true here; removing the service does not clear it.
            if (restItem.getHasClassPathParam()) {
                ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).setHasPathParam(true);
            }
        } catch (ROAException e) {
            if (e.getCode() == 1) {
                throw new DuplicateServiceException(e.getCode(), e.getMessage(), e.getCause());
            }
            // Codes other than 1, including 3 from failed and any raised while building
            // RestRegisterItem, are reported as an illegal service.
            throw new IllegalServiceException(e.getCode(), e.getMessage(), e.getCause());
        }
	}
	/**
	 * 移除RESTful服务
	 * @param service 要移除的RESTful服务对象
	 * @return 移除成功时返回true
	 * @throws NotExistServiceException 服务没有@Path注解或未注册时抛出
	 */
	public static Boolean removeRestfulService(Object service) throws IllegalServiceException, NotExistServiceException {
        // Tracks whether at least one of the annotation's paths was found, so removal succeeds if
        // any path was registered even when others were not.
        boolean isExistService = false;
        log.info("start to removeRestfulService:{}", service);
        Path path = AnnotationUtils.findAnnotation(service, Path.class);
        if (path != null) {
            String[] pathArray = path.value();
            for (int i = 0; i < pathArray.length; i++) {
                // Blank @Path values are skipped; others are trimmed and prefixed with "/" the
                // same way addRestfulService normalises them.
                if (StringUtils.isNotBlank(pathArray[i])) {
                    String pathValue = pathArray[i].trim();
                    if (!pathValue.startsWith("/")) {
                        pathValue = "/" + pathValue;
                    }
                    if (ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).getResource(pathValue) != null) {
                        ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).removeResource(pathValue);
                        isExistService = true;
                    }
                }
            }
            if (!isExistService) {
                // Code 4 means none of the annotated paths were registered; the message prints the
                // annotation itself.
                throw new NotExistServiceException(4, "can not remove not found roa service,path=" + path, null);
            }
        } else {
            // Code 3 is thrown when the object carries no @Path annotation.
            throw new NotExistServiceException(3, "illegal roa service ,you must use @Path in the class", null);
        }

        // Every normal return yields true; each failure throws instead.
        return true;
	}
	
	/**
     * 移除RESTful服务路径
     * @param path 从ROA体系中移除的路径
     * @return true: 移除成功; false: 移除失败
     * @throws NotExistServiceException 路径未注册时抛出
     */
    public static Boolean removeRestfulService(String path) throws NotExistServiceException {
        log.info("start to removeRestfulService:path={}", path);
        // Unlike the annotation-based overload, this path is not trimmed or checked for blanks,
        // only prefixed with "/" when missing.
        String pathValue = path;
        if (!pathValue.startsWith("/")) {
            pathValue = "/" + pathValue;
        }
        if (ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).getResource(pathValue) == null) {
            log.debug("remove rest service : {}", path);
            throw new NotExistServiceException(4, "cant remove not found restservice:" + path, null);
        }
        // Here the result comes from the pool's removeResource.
        return ResourcePoolFactory.getRestServicePool(DEFAULT_INSTNAME).removeResource(pathValue);
    }
	
	/**
	 * Builds a message describing the path rules and always throws ROAException code 3, which
	 * addRestfulService reports as IllegalServiceException.
	 */
	private static void failed(String path) throws ROAException {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("adding illegal path:");
        strBuilder.append(path);
        strBuilder.append(" failed, must start with /,but can't end with / or have continuous / .");
        strBuilder.append("Must be character & number & / & _  and less than 1024 size.");
        throw ROAExceptionBuilder.build(3, strBuilder.toString(), null);
    }
}
