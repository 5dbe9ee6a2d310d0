/*
 * Registers one annotated service object as a REST resource and dispatches HTTP requests to its
 * public methods. Construction checks the class-level path and target, reads the class-level
 * content types and scans for link annotations. It then walks every public method and fills two
 * maps per HTTP verb: one keyed by literal sub-paths and one keyed by sub-paths that contain brace
 * templates. At request time the service path prefix is cut from the request path and the verb's
 * maps are searched: templates first, then an exact key, then shorter and shorter prefixes. The
 * matched method is invoked reflectively. GET, POST, PUT and DELETE results from methods marked
 * with @AddLinks are then given atom links through a setRest method on the returned objects.
 */
package com.huawei.bsp.roa.common;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.remoteservice.validate.ParametersValidate;
import com.huawei.bsp.roa.AtomLink;
import com.huawei.bsp.roa.CacheStrategy;
import com.huawei.bsp.roa.RESTServiceDiscovery;
import com.huawei.bsp.roa.annotation.AddLinks;
import com.huawei.bsp.roa.annotation.Async;
import com.huawei.bsp.roa.annotation.Cacheable;
import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.DEL;
import com.huawei.bsp.roa.annotation.GET;
import com.huawei.bsp.roa.annotation.LinkResource;
import com.huawei.bsp.roa.annotation.LinkResources;
import com.huawei.bsp.roa.annotation.PATCH;
import com.huawei.bsp.roa.annotation.POST;
import com.huawei.bsp.roa.annotation.PUT;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.annotation.ROAEncode;
import com.huawei.bsp.roa.annotation.Target;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.common.methodInjector.ArgumentsParser;
import com.huawei.bsp.roa.common.methodInjector.AsyncResponseParamInjector;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.util.ServletUtils;
import com.huawei.bsp.roa.web.DefaultCacheStrategy;
import com.huawei.bsp.util.AnnotationUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Holds per-service state. The lists and the annotation-derived fields are written while the
 * constructor runs. After that, request handling reads the verb maps and lists, and writes
 * cacheStrategy or maxAge only through the public setters.
 */
public class RestRegisterItem {

    private static final OssLog LOGGER = OssLogFactory.getLogger(RestRegisterItem.class);

    /**
     * Charset passed to URLDecoder when form-encoded body values are decoded.
     */
    private static final String ECD_TYPE = "UTF-8";

    /**
     * Kept as a string because it is the fallback for a system property that is parsed with
     * Long.parseLong.
     */
    private static final String ROA_ASYNC_DEFAULTTIMEOUT = "20000";

    /**
     * Read once when the class loads. Only the exact value "true" turns off the longest-prefix
     * fallback in findMethodItemOnMap.
     */
    private static final String DISABLE_URL_LONGEST_MATCH = System.getenv("DISABLE_URL_LONGEST_MATCH");

    /**
     * The whole string must match. "/volume/{id}" passes, while "/vol ume" fails because of the
     * space.
     */
    private static final Pattern PATTERN = Pattern.compile("[a-zA-Z_0-9\\.\\-/\\{\\}=:]+");

    private List<MethodItemLSStru> methodItemLSStruList = new ArrayList<MethodItemLSStru>();

    static public class MethodItemLSStru {

        private RestMethodItem restMI;

        private List<LinkResource> lRList;

        public MethodItemLSStru(RestMethodItem restMI, List<LinkResource> lrList) {
            super();
            this.restMI = restMI;
            this.lRList = lrList;
        }

        public RestMethodItem getRestMI() {
            return restMI;
        }

        public List<LinkResource> getLRList() {
            return lRList;
        }

        /**
         * Matches on the string form of value() only, so two resources that point at the same
         * class match even if their rel differs.
         */
        public boolean getRestMothodItem(LinkResource linkresource) {
            for (LinkResource lkr : lRList) {
                if (lkr.value().toString().equals(linkresource.value().toString())) {
                    return true;
                }
            }
            return false;
        }
    }

    private CacheStrategy cacheStrategy;

    private long maxAge;

    private Path path;

    /**
     * Candidate prefixes that are stripped from the request path. When a class path has braces,
     * only element 0 is used.
     */
    private String[] paths;

    private boolean isNeedEncode = false;

    private ROAEncode roaEncode;

    private String[] addlinkss;

    private List<AddLinks> addlinks = new ArrayList<AddLinks>();

    private boolean needProcessAtomLink = false;

    private List<Annotation> myAnnList = new ArrayList<Annotation>();

    private Target target;

    private Consumes consumes = null;

    private Produces produces = null;

    private String[] consumesValues = null;

    private String[] producesValues = null;

    private Object service;

    private Map<String, RestMethodItem> getMethodItemPoolMap = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> getMethodItemPoolMapEx = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> postMethodItemPoolMap = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> postMethodItemPoolMapEx = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> putMethodItemPoolMap = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> putMethodItemPoolMapEx = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> deleteMethodItemPoolMap = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> deleteMethodItemPoolMapEx = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> patchMethodItemPoolMap = new ConcurrentHashMap<String, RestMethodItem>();

    private Map<String, RestMethodItem> patchMethodItemPoolMapEx = new ConcurrentHashMap<String, RestMethodItem>();

    /**
     * Turns true once any method sub-path contains "{" and is never reset here.
     */
    private boolean isParsePathParam = false;

    private List<RestMethodItem> addLinksMethodItemList = new ArrayList<RestMethodItem>();

    /**
     * Set by checkService when the single class path contains braces. It selects the segment-count
     * stripping in getPathByDelServicePathWithParam over the prefix stripping.
     */
    private boolean hasClassPathParam = false;

    /**
     * Assigned during field initialization, before either constructor body runs, so parseMethod
     * can already filter with it.
     */
    private HashSet<Class<? extends Annotation>> trustedAnnotations = initAnnotationSet();

    public RestRegisterItem(Object service) throws ROAException {
        super();
        this.service = service;
        Class<?> svcClazz = AopProxyUtils.ultimateTargetClass(service);
        path = AnnotationUtils.findAnnotation(svcClazz, Path.class);
        target = AnnotationUtils.findAnnotation(svcClazz, Target.class);
        init();
    }

    /**
     * Uses the given annotations in place of the ones on the class. They go through the same
     * validation in init.
     */
    public RestRegisterItem(Object service, Path path, Target target) throws ROAException {
        super();
        this.service = service;
        this.path = path;
        this.target = target;
        init();
    }

    /**
     * Returns a copy so callers cannot change the internal array; a null array is returned as
     * null.
     */
    public String[] getAddLinkss() {
        return addlinkss == null ? addlinkss : addlinkss.clone();
    }

    /**
     * The order matters. checkService must run before path.value() is read. The class-level
     * content types must be ready before parseMethod, because setType2Item falls back to them.
     * Link scanning fills lists that haveAddLinks reads later.
     */
    private void init() throws ROAException {
        checkService(path, target);

        paths = path.value();

        initConsumesAndProduces();

        boolean hasAddLinks = false;

        Class<?> svcClazz = AopProxyUtils.ultimateTargetClass(service);

        AddLinks addLks = null;

        // Stops at the first method with @AddLinks. One such method is enough to turn the link
        // feature on for the whole service.
        Method[] methods = svcClazz.getMethods();

        // 这里是遍历接口中的每个方法，看该方法上面是否有 @AddLinks 注解
        // 只要有一个方法带有 @AddLinks，就开启 @AddLinks 功能支持
        for (Method method : methods) {
            addLks = org.springframework.core.annotation.AnnotationUtils.findAnnotation(method,
                AddLinks.class);

            if (addLks != null) {
                break;
            }
        }

        if (addLks != null) {
            hasAddLinks = true;
        }

        if (hasAddLinks) {
            initAddLinks();
        }

        // Without @ROAEncode, isNeedEncode keeps its default of false.
        roaEncode = AnnotationUtils.findAnnotation(svcClazz, ROAEncode.class);
        if (roaEncode != null) {
            isNeedEncode = roaEncode.value();
        }

        // Runs last. It throws if no public method carries an HTTP verb annotation.
        parseMethod();
    }

    /**
     * processAddLinks must run first: processLinkResource only attaches resources to entries that
     * processAddLinks already put into methodItemLSStruList.
     */
    private void initAddLinks() throws ROAException {
        Method[] methods = AopProxyUtils.ultimateTargetClass(service).getMethods();

        /**
         * 将带有@AddLinks的method列表和不带有该注解的method都放到methodItemLSStruList在方法处理结束后，判断
         * addlinks.size()>0时，表明该类中有@AddLinks功能支持，故在处理返回结果时开启 @AddLinks功能支持
         */
        processAddLinks(methods);

        /**
         * 将带有@LinkResource或@LinkResources的method列表放到methodItemLSStruList
         */
        processLinkResource(methods);

    }

    /**
     * Each class-level type list must pass checkConsumesProducesValue. Otherwise construction
     * fails and no value is stored.
     */
    private void initConsumesAndProduces() throws ROAException {
        Class<?> svcClazz = AopProxyUtils.ultimateTargetClass(service);

        consumes = AnnotationUtils.findAnnotation(svcClazz, Consumes.class);

        produces = AnnotationUtils.findAnnotation(svcClazz, Produces.class);

        if (consumes != null) {
            String[] consumesValue = consumes.value();
            boolean check = checkConsumesProducesValue(consumesValue);

            if (check) {
                this.consumesValues = consumesValue;
            } else {
                failcheckConsumesProducesValue("@Consumes");
            }
        }

        if (produces != null) {
            String[] producesValue = produces.value();
            boolean check = checkConsumesProducesValue(producesValue);

            if (check) {
                this.producesValues = producesValue;
            } else {
                failcheckConsumesProducesValue("@Produces");
            }
        }
    }

    /**
     * 遍历每个方法，整理methodItemLSStruList列表，把带有@LinkResource或@LinkResources的method放到该列表中
     */
    private void processLinkResource(Method[] methods) {

        // lkr is reused: it is first filled from each element of @LinkResources and then
        // overwritten by a direct @LinkResource lookup.
        LinkResource lkr = null;
        LinkResources lkrs = null;

        for (Method method1 : methods) {
            lkrs = org.springframework.core.annotation.AnnotationUtils.findAnnotation(method1,
                LinkResources.class);

            // A fresh item used only for comparison through isSame with the entries built in
            // processAddLinks.
            RestMethodItem restMethodItem = new RestMethodItem(service, method1);

            // Each resource in the container goes into every list entry that matches this method.
            // An empty container adds nothing.
            if (lkrs != null) {
                int len = lkrs.value().length;
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        lkr = lkrs.value()[i];
                        Iterator<MethodItemLSStru> iter = methodItemLSStruList.iterator();

                        while (iter.hasNext()) {
                            MethodItemLSStru milsstru = iter.next();

                            if (milsstru.restMI.isSame(restMethodItem)) {
                                milsstru.lRList.add(lkr);
                            }
                        }
                    }
                }
            }

            // A method with both @LinkResources and @LinkResource gets all of them in its list.
            lkr = org.springframework.core.annotation.AnnotationUtils.findAnnotation(method1,
                LinkResource.class);

            if (lkr != null) {
                Iterator<MethodItemLSStru> iter = methodItemLSStruList.iterator();

                while (iter.hasNext()) {
                    MethodItemLSStru milsstru = iter.next();

                    if (milsstru.restMI.isSame(restMethodItem)) {
                        milsstru.lRList.add(lkr);
                    }
                }
            }
        }
    }

    /**
     * Every public method gets an entry with an empty resource list, annotated or not. Only the
     * annotated ones go into addLinksMethodItemList and addlinks.
     */
    private void processAddLinks(Method[] methods) {
        AddLinks addLks = null;

        for (Method method : methods) {
            addLks = org.springframework.core.annotation.AnnotationUtils.findAnnotation(method,
                AddLinks.class);

            if (addLks != null) {
                addLinksMethodItemList.add(new RestMethodItem(service, method));
                addlinks.add(addLks);
                addLks = null;
            }

            methodItemLSStruList.add(new MethodItemLSStru(new RestMethodItem(service, method), new ArrayList<LinkResource>()));
        }

        // This flag is what later lets processResult do any work.
        if (addlinks.size() > 0) {
            needProcessAtomLink = true;
        }
    }

    /**
     * Returns true or throws; it never returns false. The exception message lists whichever of the
     * two annotations was present.
     */
    private boolean checkService(Path pa, Target target) throws ROAException {
        if (pa == null || target == null) {
            StringBuffer logInfo = new StringBuffer();
            if (pa != null) {
                logInfo.append("  ").append(pa);
            }

            if (target != null) {
                logInfo.append("  ").append(target);
            }

            throw ROAExceptionBuilder.build(3,
                "A rest service must contain  @Path and @Target annotation,  " + logInfo, null);
        } else {
            // Every class path must match PATTERN. A blank path also fails, because validate
            // rejects blank strings.
            String[] ps = pa.value();
            for (String path : ps) {
                if (!validate(path)) {
                    throw ROAExceptionBuilder.build(3,
                        "Illegal path for service path=" + path, null);
                }

                // A path with both braces counts as a class path parameter. Stripping then depends
                // on segment counts, so only one class path is allowed. For example {"/a/{x}",
                // "/b"} is rejected.
                if (-1 != path.indexOf("{") && -1 != path.indexOf("}")) {
                    this.setHasClassPathParam(true);
                    if (1 != ps.length) {
                        throw ROAExceptionBuilder.build(3,
                            "Use Class PathParam, Just can set only one", null);
                    }
                }
            }

            // The target value follows the same character rule as the paths.
            if (!validate(target.value())) {
                throw ROAExceptionBuilder.build(3,
                    "Illegal target for service target=" + target.value(), null);
            }
        }

        return true;
    }

    /**
     * Null, empty or whitespace-only input returns false without running the regex.
     */
    private boolean validate(String str) {
        if (StringUtils.isNotBlank(str)) {
            Matcher matcher = PATTERN.matcher(str);
            return matcher.matches();
        } else {
            return false;
        }
    }

    private boolean isNewPathParamStyle(Method method) {
        Path pathAnn = method.getAnnotation(Path.class);

        if (pathAnn == null) {
            return false;
        }

        String methodPath = pathAnn.value()[0];

        if (methodPath.indexOf("{") >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * getMethods includes inherited public methods such as toString. These carry no verb
     * annotation, get "/" as their sub-path and register nothing.
     */
    private void parseMethod() throws ROAException {
        Method[] methods = AopProxyUtils.ultimateTargetClass(service).getMethods();

        boolean isRest = false;

        myAnnList.clear();

        for (Method method : methods) {
            // Merged lookup so meta-annotated or inherited verb annotations are found; only the
            // types in trustedAnnotations are returned.
            Set<Annotation> anns = AnnotatedElementUtils.getAllMergedAnnotations(method, trustedAnnotations);

            RestMethodItem item = null;

            Async async = null;

            // Computed before the annotations are looked at, so even methods without a verb must
            // produce a sub-path that passes the webapp path check.
            String methodPath = getSubMethodPath(method);

            String[] consumesType = null;
            String[] producesType = null;

            // A rejected sub-path aborts construction through failed(), which always throws.
            if (!ServiceChecker.checkWebappPath(methodPath)) {
                failed(methodPath);
            }

            if (!isParsePathParam) {
                if (methodPath.indexOf("{") >= 0) {
                    isParsePathParam = true;
                }
            }

            // Async, Consumes and Produces are collected. Any other merged annotation in the set
            // is a verb and registers the method. If several verbs are present, each registers and
            // item holds the last one.
            for (Annotation ann : anns) {
                if (ann instanceof Async) {
                    async = Async.class.cast(ann);
                } else if (ann instanceof Consumes) {
                    consumesType = setConsumes(consumesType, ann);
                } else if (ann instanceof Produces) {
                    producesType = setProduces(producesType, ann);
                } else {
                    item = parseRest(method, anns, methodPath, ann);
                    isRest = true;
                }
            }

            // Async and content types are applied only when a verb registered the method. A lone
            // @Async on a method with no verb is ignored.
            if (item != null) {
                setAsyn2Item(item, async);
                setType2Item(item, consumesType, producesType);
            }

        }

        // isRest turns true as soon as one method yields a verb annotation. It does not matter
        // whether registration returned an item.
        if (!isRest) {
            throw ROAExceptionBuilder.build(3,
                "A rest service must have a (@GET/@POST/@PUT/@DEL) annation", null);
        }
    }

    /**
     * The filter for getAllMergedAnnotations in parseMethod. Annotations outside this set are
     * never seen there.
     */
    private HashSet<Class<? extends Annotation>> initAnnotationSet() {
        HashSet<Class<? extends Annotation>> set = new HashSet<Class<? extends Annotation>>();
        set.add(PUT.class);
        set.add(GET.class);
        set.add(POST.class);
        set.add(DEL.class);
        set.add(PATCH.class);
        set.add(Async.class);
        set.add(Consumes.class);
        set.add(Produces.class);
        return set;
    }

    /**
     * Each verb has its own pair of maps. An annotation that is none of the five verbs returns
     * null.
     */
    private RestMethodItem parseRest(Method method, Set<Annotation> anns, String methodPath, Annotation ann)
        throws ROAException {
        RestMethodItem resultItem = null;

        if (ann instanceof GET) {
            resultItem = registMethod(getMethodItemPoolMapEx, getMethodItemPoolMap, method, methodPath, "@GET");
            // Cache settings are parsed only for GET methods and stored on this service, not on
            // the method item.
            parseIfCacheable(AnnotatedElementUtils.getAllMergedAnnotations(method, Collections.singleton(Cacheable.class)));
        } else if (ann instanceof POST) {
            resultItem = registMethod(postMethodItemPoolMapEx, postMethodItemPoolMap, method, methodPath, "@POST");
        } else if (ann instanceof PUT) {
            resultItem = registMethod(putMethodItemPoolMapEx, putMethodItemPoolMap, method, methodPath, "@PUT");
        } else if (ann instanceof DEL) {
            resultItem = registMethod(deleteMethodItemPoolMapEx, deleteMethodItemPoolMap, method, methodPath, "@DEL");
        } else if (ann instanceof PATCH) {
            resultItem = registMethod(patchMethodItemPoolMapEx, patchMethodItemPoolMap, method, methodPath, "@PATCH");
        }

        return resultItem;
    }

    private String[] setProduces(String[] producesType, Annotation ann) throws ROAException {
        String[] produce = Produces.class.cast(ann).value();

        if (checkConsumesProducesValue(produce)) {
            return produce;
        } else {
            failcheckConsumesProducesValue("@Produces");
        }

        return producesType;
    }

    private String[] setConsumes(String[] consumesType, Annotation ann) throws ROAException {
        String[] consume = Consumes.class.cast(ann).value();

        if (checkConsumesProducesValue(Consumes.class.cast(ann).value())) {
            return consume;
        } else {
            failcheckConsumesProducesValue("@Consumes");
        }

        return consumesType;
    }

    /**
     * Method-level types win. Otherwise the validated class-level values are used if the class had
     * the annotation. If neither exists, the item is left unchanged.
     */
    private void setType2Item(RestMethodItem item, String[] consumesType, String[] producesType) {
        if (consumesType != null) {
            item.setConsumesType(consumesType);
        } else if (consumes != null) {
            item.setConsumesType(consumesValues);
        }

        if (producesType != null) {
            item.setProducesType(producesType);
        } else if (produces != null) {
            item.setProducesType(producesValues);
        }
    }

    /**
     * Timeout and AsyncResponse detection are set up before the async flag is raised on the item.
     */
    private void setAsyn2Item(RestMethodItem item, Async async) throws ROAException {
        if (async != null) {
            parseAsync(item, async);
            item.setAsync(true);
        }
    }

    /**
     * Null or empty input fails. Each value must equal, ignoring case, one of application/json,
     * application/x-www-form-urlencoded, application/xml, application/x-javascript or text/plain.
     * The first value outside that set fails the whole array.
     */
    private boolean checkConsumesProducesValue(String[] values) {
        if (values == null || values.length == 0) {
            return false;
        }

        boolean isContentTypes;
        for (String value : values) {
            isContentTypes = !value.equalsIgnoreCase("application/json")
                && !value.equalsIgnoreCase("application/x-www-form-urlencoded")
                && !value.equalsIgnoreCase("application/xml");

            if (isContentTypes && !value.equalsIgnoreCase("application/x-javascript")
                && !value.equalsIgnoreCase("text/plain")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Always throws; name is the annotation label put into the message.
     */
    private void failcheckConsumesProducesValue(String name) throws ROAException {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("In the service:" + service.toString());
        strBuilder.append(", adding illegal " + name + "value,");
        strBuilder.append(" must included in the application/json");
        strBuilder.append(" application/xml");
        strBuilder.append(" application/x-javascript");

        throw ROAExceptionBuilder.build(3, strBuilder.toString(), null);
    }

    private RestMethodItem registMethod(Map<String, RestMethodItem> mapEx, Map<String, RestMethodItem> map, Method method,
        String methodPath, String ann) throws ROAException {

        if (isNewPathParamStyle(method)) {
            return registMethodPath(mapEx, method, methodPath, ann);
        } else {
            return registMethodPath(map, method, methodPath, ann);
        }
    }

    private RestMethodItem registMethodPath(Map<String, RestMethodItem> methodItemPoolMap, Method method, String methodPath,
        String ann) {
        RestMethodItem restMethodItem = null;

        if (methodPath != null) {
            restMethodItem = new RestMethodItem(service, method);
            // A duplicate key is only logged. The put below then replaces the earlier method with
            // this one. A duplicate "/" key means two verb methods of this kind without @Path.
            if (methodItemPoolMap.get(methodPath) != null) {
                String errorInfo = "In the service:" + service.getClass().getName() + ", can't exist two or more roa method path:"
                    + methodPath + " in " + ann + " method";
                if (methodPath.equals("/")) {
                    errorInfo =
                        "In the service:" + service.getClass().getName() + ", can't exist two or more " + ann + " method without @Path";
                }
                LOGGER.error(errorInfo);
            }
            methodItemPoolMap.put(methodPath, restMethodItem);
        }

        return restMethodItem;
    }

    /**
     * Always throws, so parseMethod stops at the first rejected sub-path.
     */
    private void failed(String methodPath) throws ROAException {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("In the service:" + service.toString());
        strBuilder.append(", adding illegal method path:");
        strBuilder.append(methodPath);
        strBuilder.append(" failed, must start with /,but can't end with / or have continuous / .");
        strBuilder.append("Must be character & number & / & _  and less than " + 100 + " size.");

        throw ROAExceptionBuilder.build(3, strBuilder.toString(), null);
    }

    private String getSubMethodPath(Method method) {
        Path newPath = method.getAnnotation(Path.class);

        if (newPath == null) {
            return "/";
        }

        if (newPath.value().length == 1) {
            String mPath = newPath.value()[0];

            if (mPath.equals("/")) {
                return "/";
            }

            if (!mPath.startsWith("/")) {
                mPath = "/" + mPath;
            }

            // Removes only one trailing slash. "a//" becomes "/a/".
            if (mPath.endsWith("/")) {
                mPath = mPath.substring(0, mPath.lastIndexOf("/"));
            }

            LOGGER.info("{}: The Path is {}", method.getName(), mPath);
            return mPath;
        } else {
            LOGGER.info("{}: The method should have only one @Path.", method.getName());
        }

        return null;
    }

    private void parseIfCacheable(Set<Annotation> anns) throws ROAException {
        String strategy;
        for (Annotation ann : anns) {
            if (!(ann instanceof Cacheable)) {
                continue;
            }

            Cacheable cache = Cacheable.class.cast(ann);
            strategy = cache.strategy();
            setMaxAge(cache.maxAge());

            // A blank strategy or "default", in any case, uses the built-in strategy.
            if (StringUtils.isBlank(strategy) || "default".equalsIgnoreCase(strategy)) {
                cacheStrategy = new DefaultCacheStrategy();
            } else {
                // The named class is loaded through the service's class loader and created with
                // its no-argument constructor. Any load or construction failure is raised as
                // ROAException naming the service paths.
                ClassLoader loader = service.getClass().getClassLoader();

                try {
                    // With no class loader, the strategy field keeps its previous value.
                    if (null != loader) {
                        Class<?> cl = loader.loadClass(cache.strategy());

                        cacheStrategy = (CacheStrategy) cl.newInstance();
                    }
                } catch (InstantiationException e) {
                    throw ROAExceptionBuilder.build(3,
                        "parse @Cacheable Exception: path=" + ArrayUtils.toString(paths), e);
                } catch (IllegalAccessException e) {
                    throw ROAExceptionBuilder.build(3,
                        "parse @Cacheable Exception: path=" + ArrayUtils.toString(paths), e);
                } catch (ClassNotFoundException e) {
                    throw ROAExceptionBuilder.build(3,
                        "parse @Cacheable Exception: path=" + ArrayUtils.toString(paths), e);
                }
            }
            break;
        }
    }

    private void parseAsync(RestMethodItem item, Async async) throws ROAException {
        // A value of zero or below falls back to the roa.async.defaultTimeout property, or to
        // 20000 if the property is unset. A property value that is not a number makes parseLong
        // throw NumberFormatException.
        if (async.value() <= 0) {
            long timeoutValue =
                Long.parseLong(SystemUtil.getProperty("roa.async.defaultTimeout", ROA_ASYNC_DEFAULTTIMEOUT));
            item.setAsyncTimeoutValue(timeoutValue);
        } else {
            item.setAsyncTimeoutValue(async.value());
        }
        // Records whether the method takes an AsyncResponse argument. invoke uses this to decide
        // whether it must bridge a returned CompletionStage itself.
        Class<?>[] types = item.getMethod().getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == AsyncResponse.class) {
                item.setIsHaveAsyncResponseParam(true);
            }
        }
    }

    /**
     * Strips the service prefix first, then searches the maps of the given verb. If nothing
     * matches, findMethodItemOnMap throws ServiceException.
     */
    public RestMethodItem findMethodItem(HttpContext httpContext, String httpMethod) throws ServiceException {
        String pathByDelServicePath = getPathByDelServicePath(httpContext);
        return findMethodItemByHttpMethod(pathByDelServicePath, httpMethod);
    }

    /**
     * Verb names are compared case-sensitively. Any other verb, such as HEAD, returns null.
     */
    private RestMethodItem findMethodItemByHttpMethod(String pathByDelServicePath, String httpMethod) throws ServiceException {
        RestMethodItem restMethodItem = null;
        if (httpMethod.equals("GET")) {
            restMethodItem = findMethodItemOnMap(pathByDelServicePath, getMethodItemPoolMap, getMethodItemPoolMapEx);
        } else if (httpMethod.equals("POST")) {
            restMethodItem = findMethodItemOnMap(pathByDelServicePath, postMethodItemPoolMap, postMethodItemPoolMapEx);
        } else if (httpMethod.equals("PUT")) {
            restMethodItem = findMethodItemOnMap(pathByDelServicePath, putMethodItemPoolMap, putMethodItemPoolMapEx);
        } else if (httpMethod.equals("DELETE")) {
            restMethodItem = findMethodItemOnMap(pathByDelServicePath, deleteMethodItemPoolMap, deleteMethodItemPoolMapEx);
        } else if (httpMethod.equals("PATCH")) {
            restMethodItem = findMethodItemOnMap(pathByDelServicePath, patchMethodItemPoolMap, patchMethodItemPoolMapEx);
        }

        return restMethodItem;
    }

    /**
     * The order is template map, then exact key, then longest prefix. The template map gets the
     * path as received, with double slashes collapsed inside findMethodItemOnMapEx.
     */
    private RestMethodItem findMethodItemOnMap(String pathByDelServicePath, Map<String, RestMethodItem> matchMap,
        Map<String, RestMethodItem> matchMapEx) throws ServiceException {
        // Runs of slashes are collapsed: "/a//b" becomes "/a/b".
        String tempPath = pathByDelServicePath.replaceAll("[/]{2,}", "/");

        RestMethodItem tempRMI = findMethodItemOnMapEx(pathByDelServicePath, matchMapEx);

        if (tempRMI != null) {
            return tempRMI;
        }

        RestMethodItem item = matchMap.get(tempPath);

        // Longest match runs unless the environment switch is exactly "true".
        boolean disableLongest = "true".equals(DISABLE_URL_LONGEST_MATCH) ? true : false;

        // The path is cut back one segment at a time. For "/a/b/c" the keys tried are "/a/b",
        // "/a", "" and then "/". So a method without @Path catches sub-paths that nothing else
        // matches.
        if ((item == null) && !disableLongest) {
            String[] temps = tempPath.split("/");
            int length = temps.length;

            String temp = tempPath;

            int i = 0, index;
            while (i < length && item == null) {
                // The index comes from temp, but the substring is taken from the path as received.
                // When the path had no doubled slashes the two strings are the same.
                index = temp.lastIndexOf("/");
                if (index != -1) {
                    temp = pathByDelServicePath.substring(0, index);
                } else {
                    // Reached once temp is empty, which lets the last try use the root key "/".
                    temp = "/" + temp;
                }

                item = matchMap.get(temp);
                i++;
            }

        }

        // Both a missing exact match and a failed fallback end here. The caller gets
        // ServiceException in place of null.
        if (item == null) {
            LOGGER.error("finding service method failed , illegal service sub path value: " + pathByDelServicePath);
            throw new ServiceException("finding service method failed , illegal service sub path value: " + pathByDelServicePath);
        }

        return item;
    }

    /**
     * Returns null when no template fits, so the caller goes on to the literal map.
     * ServiceException is thrown only for an entry whose value is null.
     */
    private RestMethodItem findMethodItemOnMapEx(String pathByDelServicePath, Map<String, RestMethodItem> matchMap)
        throws ServiceException {
        String tempPath = pathByDelServicePath.replaceAll("[/]{2,}", "/");

        // An exact hit on the template text itself, such as "/disks/{id}", is returned straight
        // away.
        RestMethodItem rmi = matchMap.get(tempPath);

        if (rmi == null) {
            Set<Map.Entry<String, RestMethodItem>> eSet = matchMap.entrySet();
            Iterator<Map.Entry<String, RestMethodItem>> iter = eSet.iterator();
            Map.Entry<String, RestMethodItem> data = null;
            String item = "";
            boolean re = false;
            // Entries are visited in the map's iteration order. When several templates fit, the
            // first one found is returned.
            while (iter.hasNext()) {
                data = iter.next();

                item = data.getKey();
                // Segment counts must be equal. "/disks/{id}" splits into three parts and matches
                // "/disks/7" but not "/disks/7/x".
                String[] itemTemp = item.split("/");

                int itemLength = itemTemp.length;
                String[] pathTemp = tempPath.split("/");
                int pathlength = pathTemp.length;

                if (itemLength == pathlength) {
                    for (int j = 0; j < pathlength; j++) {
                        // A segment starting with "{" matches any value. Every other segment must
                        // be equal to the request segment.
                        if (itemTemp[j].startsWith("{")) {
                            continue;
                        } else {
                            re = false;
                            if (itemTemp[j].equals(pathTemp[j])) {
                                continue;
                            } else {
                                re = true;
                                break;
                            }
                        }
                    }
                } else {
                    continue;
                }

                if (re) {
                    continue;
                } else {
                    RestMethodItem rmiTemp = data.getValue();
                    if (rmiTemp == null) {
                        throw new ServiceException("finding service method failed , illegal service sub path value:" + data.getKey());
                    }

                    return data.getValue();
                }
            }
            return null;
        } else {
            return rmi;
        }
    }

    private String getPathByDelServicePath(HttpContext httpContext) {
        String fullPath;

        // A path stored in the request attribute REST_PATH_INFO is used before the servlet path
        // info.
        fullPath = (String) httpContext.getHttpServletRequest().getAttribute("REST_PATH_INFO");

        if (fullPath == null) {
            fullPath = httpContext.getHttpServletRequest().getPathInfo();
        }

        // With no path from either source, the request maps to the root key "/".
        if (fullPath == null) {
            return "/";
        }

        // Adds a leading slash so prefix comparison against the service paths lines up.
        if (fullPath.indexOf("/") != 0) {
            fullPath = "/" + fullPath;
        }

        if (hasClassPathParam) {
            return getPathByDelServicePathWithParam(fullPath, paths);
        }

        return getPathByDelServicePathNoParam(fullPath, paths);
    }

    /**
     * Returns the part after the first service path that is a whole-segment prefix. With paths
     * {"volume"}, "/volume/abc" gives "/abc" and "/volume" gives "/". "/volumes" is skipped
     * because 's' follows the prefix, not '/'. If no path matches, the result is "/".
     */
    public static String getPathByDelServicePathNoParam(String fullPath, String[] pathsTemp) {
        String pathByDelServicePath = null;

        String newPath = "";
        for (int i = 0; i < pathsTemp.length; i++) {
            // Service paths may be declared without a leading slash. "volume" is compared as
            // "/volume".
            if (pathsTemp[i].indexOf("/") != 0) {
                newPath = "/" + pathsTemp[i];
            } else {
                newPath = pathsTemp[i];
            }

            // Paths longer than the request are skipped.
            if (fullPath.length() >= newPath.length()) {
                if (fullPath.indexOf(newPath) != 0) {
                    continue;
                }

                pathByDelServicePath = fullPath.substring(newPath.length());

                // 前缀后面必须是路径分隔符，否则不是该服务路径
                if (fullPath.length() > newPath.length() && fullPath.charAt(newPath.length()) != '/') {
                    pathByDelServicePath = null;
                    continue;
                }

                break;
            }
        }

        // An exact match on the prefix leaves an empty rest, which becomes the root key.
        if (pathByDelServicePath == null || pathByDelServicePath.length() == 0) {
            pathByDelServicePath = "/";
        }

        return pathByDelServicePath;
    }

    /**
     * Drops as many leading segments as the class path has, whatever the request holds there.
     * Class path "/vol/{id}" and request "/vol/7/disks" give "/disks". A request with exactly the
     * class segments gives "/".
     */
    public static String getPathByDelServicePathWithParam(String fullPath, String[] pathsTemp) {
        StringBuffer pathByDelServicePath = new StringBuffer();

        // String.split drops trailing empty strings, so a trailing slash on the request does not
        // add a segment.
        String[] fullPathArray = fullPath.split("/");
        String[] classPathArray = pathsTemp[0].split("/");

        // A request shorter than the class path cannot belong to this service, so it is rejected
        // with IllegalArgumentException.
        if (fullPathArray.length < classPathArray.length) {
            throw new IllegalArgumentException(
                "getPathByDelServicePathWithParam fullPathArray.length < classPathArray.length,impossible, discard this request.");
        } else if (fullPathArray.length == classPathArray.length) {
            pathByDelServicePath.append("/");
        } else {
            for (int i = classPathArray.length; i < fullPathArray.length; i++) {
                pathByDelServicePath.append("/");
                pathByDelServicePath.append(fullPathArray[i]);
            }
        }

        return pathByDelServicePath.toString();
    }

    private boolean haveAddLinks(RestMethodItem getMethodItem) {
        for (RestMethodItem rmi : addLinksMethodItemList) {
            if (rmi.isSame(getMethodItem)) {
                return true;
            }
        }
        return false;
    }

    public Object invokeGet(HttpContext httpContext, HttpServletResponse response) throws ServiceException {

        if (getMethodItemPoolMap.isEmpty() && getMethodItemPoolMapEx.isEmpty()) {
            throw new ServiceException("service don't support get method:" + service.getClass().getName());
        }

        RestMethodItem getMethodItem = findMethodItem(httpContext, "GET");
        Object obj = invoke(getMethodItem, httpContext, response, new HashMap<String, Object>());

        if (!haveAddLinks(getMethodItem)) {
            return obj;
        }

        Object objTemplate;
        try {
            // A reflection or argument failure while adding links is dropped, and the plain result
            // is returned.
            objTemplate = processResult(obj, httpContext);
        } catch (ReflectiveOperationException e) {
            objTemplate = obj;
        } catch (IllegalArgumentException e1) {
            objTemplate = obj;
        }

        return objTemplate;
    }

    /**
     * Picks entries whose link resources point at exactly the class of the returned object; the
     * class is compared by identity. Each hit is copied with just that one resource. Only the
     * first matching resource of a method counts.
     */
    private List<MethodItemLSStru> getRestMethodItemList(Class<?> temp) {
        List<MethodItemLSStru> rmiRsList = new ArrayList<MethodItemLSStru>();

        for (MethodItemLSStru milsstru : methodItemLSStruList) {
            for (LinkResource lr : milsstru.lRList) {
                if (lr.value() == temp) {
                    List<LinkResource> myLrList = new ArrayList<LinkResource>();
                    myLrList.add(lr);
                    rmiRsList.add(new MethodItemLSStru(new RestMethodItem(service, milsstru.restMI.getMethod()), myLrList));
                    break;
                }
            }
        }

        return rmiRsList;
    }

    /**
     * Builds one link per method entry. The href comes from the request's scheme, host and port
     * plus the service and method paths. The rel comes from the method's first link resource, or
     * is empty.
     */
    private List<AtomLink> getIntAtomLinks(List<MethodItemLSStru> rMIList, HttpContext httpContext) {
        List<AtomLink> newAtomLinks = new ArrayList<AtomLink>();

        // /bsp/rest/volume/{volumeName}
        String uri = httpContext.getHttpServletRequest().getRequestURI();

        // http://ip:port/bsp/rest/volume/{volumeName}
        String url = httpContext.getHttpServletRequest().getRequestURL().toString();

        String httpIpPort = "";

        int index = 0;
        index = url.indexOf(uri);
        httpIpPort = url.substring(0, index);

        // 取得针对该次请求的正确的paths
        String[] pPaths = getPaths();
        String myPPath = "";

        // Picks the first service path that, after adding the /rest prefix, starts the request
        // URI. If none does, an empty string is used.
        myPPath = formatPath(pPaths, uri);

        for (MethodItemLSStru rmi : rMIList) {
            String href = "";
            String rel = "";

            // Entries without a method item or method return null and produce no link.
            href = constructHref(rmi, myPPath, httpIpPort);

            if (href == null) {
                continue;
            }

            if (rmi.lRList.size() > 0) {
                Iterator<LinkResource> iter = rmi.lRList.iterator();

                if (iter.hasNext()) {
                    LinkResource lr = iter.next();
                    rel = lr.rel();
                } else {
                    rel = "";
                }
            } else {
                rel = "";
            }

            newAtomLinks.add(new AtomLink(href, rel));
        }

        return newAtomLinks;
    }

    private String constructHref(MethodItemLSStru rmi, String myPPath, String httpIpPort) {
        String subPath = "";
        String sumPath = "";
        String href = "";

        RestMethodItem rmiTmp = rmi.getRestMI();

        Method method = null;

        if (rmiTmp != null) {
            method = rmiTmp.getMethod();

            if (method == null) {
                return null;
            }

            Path myPath = method.getAnnotation(Path.class);

            if (myPath == null) {
                subPath = "";
            } else {
                String[] subPaths = myPath.value();

                if (subPaths.length > 0) {
                    subPath = subPaths[0];
                } else {
                    subPath = "";
                }
            }

            if (subPath.equals("")) {
                sumPath = "/" + myPPath + "/";
            } else {
                sumPath = "/" + myPPath + "/" + subPath + "/";
            }

            // Collapses the double slashes made by the joins, such as "//rest/volume//".
            sumPath = sumPath.replaceAll("[/]{2,}", "/");

            if (httpIpPort.endsWith("/")) {
                href = httpIpPort + sumPath.substring(2);
            } else {
                href = httpIpPort + sumPath;
            }

            return href;

        } else {
            return null;
        }

    }

    /**
     * Each service path is given a "/rest" prefix unless it already starts with "/rest/". "volume"
     * and "/volume" both become "/rest/volume". The first one that starts the URI wins, and no
     * match gives "".
     */
    private String formatPath(String[] pPaths, String uri) {
        String myPPath = "";

        for (String word : pPaths) {
            String temp = "";

            if (word.startsWith("/rest/")) {
                temp = word;
            } else if (word.startsWith("/")) {
                temp = "/rest" + word;
            } else {
                temp = "/rest/" + word;
            }

            if (uri.startsWith(temp)) {
                myPPath = temp;
                break;
            }
        }
        return myPPath;
    }

    /**
     * Returns the object itself, not a copy. Links are attached by calling setRest on the object
     * or on its elements.
     */
    private Object processResult(Object obj, HttpContext httpContext) throws ReflectiveOperationException,
        IllegalArgumentException, InvocationTargetException {

        if (!needProcessAtomLink) {
            return obj;
        }

        // 用来存放@LinkResource或@LinkResources列表
        RESTServiceDiscovery rsd = new RESTServiceDiscovery();

        // 将用户自定义re添加到rsd中
        int lSize = httpContext.getCustomAtomLinks().size();
        // Links that the method added to the context get the scheme, host and port prefixed to
        // their hrefs, as in getIntAtomLinks.
        if (lSize > 0) {

            // /bsp/rest/volume/{volumeName}
            String uri = httpContext.getHttpServletRequest().getRequestURI();

            // http://ip:port/bsp/rest/volume/{volumeName}
            String url = httpContext.getHttpServletRequest().getRequestURL().toString();

            int index = url.indexOf(uri);

            String httpIpPort = url.substring(0, index);

            // The copy list holds the same AtomLink objects. So the href change is made on the
            // context's own links, which are then added to rsd.
            List<AtomLink> tmpAl = new ArrayList<AtomLink>();
            tmpAl.addAll(httpContext.getCustomAtomLinks());

            for (AtomLink tmp : tmpAl) {
                tmp.setHref(httpIpPort + "" + tmp.getHref());
            }

            rsd.addAll(httpContext.getCustomAtomLinks());
        }

        // Links computed from the annotations are added to the same rsd as the custom links.
        return processRetObj(obj, httpContext, rsd);

    }

    /**
     * mTmp is a local copy of the caller's variable. The setRest lookup runs again for each
     * element and does not change the caller's value.
     */
    private void processSingleObj(List<MethodItemLSStru> rMIList, Object objTmp, Method mTmp, List<AtomLink> intLinks,
        HttpContext httpContext, RESTServiceDiscovery rsd) throws IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {

        Method[] methods = objTmp.getClass().getMethods();
        for (Method method : methods) {
            if ("setRest".equals(method.getName())) {
                mTmp = method;
                break;
            }
        }

        // Annotation-derived links are computed once, for the first element whose class has
        // matching resources. Later elements share the same rsd and get the same links.
        if (rMIList.size() <= 0) {
            rMIList.addAll(getRestMethodItemList(objTmp.getClass()));

            List<AtomLink> intLink = getIntAtomLinks(rMIList, httpContext);
            rsd.addAll(intLink);
        }

        // 赋值
        if (mTmp != null) {
            mTmp.invoke(objTmp, rsd);
        }

    }

    private Object processRetObj(Object obj, HttpContext httpContext, RESTServiceDiscovery rsd)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        List<MethodItemLSStru> rMIList = new ArrayList<MethodItemLSStru>();
        List<AtomLink> intLinks = new ArrayList<AtomLink>();

        if (obj == null) {
            return obj;
        }

        // Arrays, lists, sets and map values are handled one element at a time. Any other object
        // is handled as a single result.
        if (obj.getClass().isArray()) {
            Method mTmp = null;
            for (Object objTmp : (Object[]) obj) {
                processSingleObj(rMIList, objTmp, mTmp, intLinks, httpContext, rsd);
            }

            return obj;
        } else if (List.class.isInstance(obj)) {
            Method mTmp = null;
            for (Object objTmp : (List) obj) {
                processSingleObj(rMIList, objTmp, mTmp, intLinks, httpContext, rsd);

            }

            return obj;
        } else if (Set.class.isInstance(obj)) {
            Method mTmp = null;
            for (Object objTmp : (Set) obj) {
                processSingleObj(rMIList, objTmp, mTmp, intLinks, httpContext, rsd);
            }

            return obj;
        } else if (Map.class.isInstance(obj)) {
            Set<Map.Entry> eSet = ((Map) obj).entrySet();
            Iterator iter = eSet.iterator();
            Map.Entry data = null;
            Object objTmp = null;
            Method mTmp = null;
            while (iter.hasNext()) {
                data = (Map.Entry) iter.next();
                objTmp = data.getValue();

                processSingleObj(rMIList, objTmp, mTmp, intLinks, httpContext, rsd);
            }

            return obj;
        } else {
            Method mTmp = null;
            processSingleObj(rMIList, obj, mTmp, intLinks, httpContext, rsd);

            return obj;
        }
    }

    /**
     * Same lookup as invokeGet, but the caller supplies the parameter map and no link processing
     * is done.
     */
    public Object invokeGetFromBatch(HttpContext httpContext, HttpServletResponse response, Map<String, Object> map)
        throws ServiceException {
        if (getMethodItemPoolMap.isEmpty() && getMethodItemPoolMapEx.isEmpty()) {
            throw new ServiceException("service don't support get method:" + service.getClass().getName());
        }
        RestMethodItem getMethodItem = findMethodItem(httpContext, "GET");

        return invoke(getMethodItem, httpContext, response, map);

    }

    /**
     * The body is parsed before the method lookup. So the content-type check and form parsing run,
     * and may throw, even if no method matches the path.
     */
    public Object invokePost(HttpContext httpContext, HttpServletResponse response) throws ServiceException {
        if (postMethodItemPoolMap.isEmpty() && postMethodItemPoolMapEx.isEmpty()) {
            throw new ServiceException("service don't support post method:" + service.getClass().getName());
        }

        // 存放解析httpBody获得的参数信息
        Map<String, Object> map = parseParametersFromHttpBody(httpContext, "POST");
        RestMethodItem postMethodItem = findMethodItem(httpContext, "POST");

        Object obj = null;

        obj = invoke(postMethodItem, httpContext, response, map);

        // Link processing follows the same rules as in invokeGet.
        if (!haveAddLinks(postMethodItem)) {
            return obj;
        }

        Object objTmp = null;

        try {
            objTmp = processResult(obj, httpContext);
        } catch (ReflectiveOperationException e) {
            objTmp = obj;
        } catch (IllegalArgumentException e1) {
            objTmp = obj;
        }

        return objTmp;
    }

    /**
     * Same flow as invokePost, using the PUT maps.
     */
    public Object invokePut(HttpContext httpContext, HttpServletResponse response) throws ServiceException {
        if (putMethodItemPoolMap.isEmpty() && putMethodItemPoolMapEx.isEmpty()) {
            throw new ServiceException("service don't support put method:" + service.getClass().getName());
        }

        // 存放解析httpBody获得的参数信息
        Map<String, Object> map = parseParametersFromHttpBody(httpContext, "PUT");
        RestMethodItem putMethodItem = findMethodItem(httpContext, "PUT");

        Object obj = null;

        obj = invoke(putMethodItem, httpContext, response, map);

        if (!haveAddLinks(putMethodItem)) {
            return obj;
        }

        Object objectTmp = null;

        try {
            objectTmp = processResult(obj, httpContext);
        } catch (ReflectiveOperationException e) {
            objectTmp = obj;
        } catch (IllegalArgumentException e1) {
            objectTmp = obj;
        }

        return objectTmp;
    }

    /**
     * Same lookup and body parsing as the other write verbs, but the result is returned without
     * link processing.
     */
    public Object invokePatch(HttpContext httpContext, HttpServletResponse response) throws ServiceException {
        if (patchMethodItemPoolMap.isEmpty() && patchMethodItemPoolMapEx.isEmpty()) {
            throw new ServiceException("service don't support patch method:" + service.getClass().getName());
        }

        // 存放解析httpBody获得的参数信息
        Map<String, Object> map = parseParametersFromHttpBody(httpContext, "PATCH");
        RestMethodItem patchMethodItem = findMethodItem(httpContext, "PATCH");

        return invoke(patchMethodItem, httpContext, response, map);
    }

    /**
     * DELETE bodies are parsed the same way as POST bodies.
     */
    public Object invokeDelete(HttpContext httpContext, HttpServletResponse response) throws ServiceException {

        if (deleteMethodItemPoolMap.isEmpty() && deleteMethodItemPoolMapEx.isEmpty()) {
            throw new ServiceException("service don't support delete method:" + service.getClass().getName());
        }

        // 存放解析httpBody获得的参数信息
        Map<String, Object> map = parseParametersFromHttpBody(httpContext, "DELETE");
        RestMethodItem deleteMethodItem = findMethodItem(httpContext, "DELETE");

        Object obj = null;

        obj = invoke(deleteMethodItem, httpContext, response, map);

        if (!haveAddLinks(deleteMethodItem)) {
            return obj;
        }

        Object objectTemplate = null;

        try {
            objectTemplate = processResult(obj, httpContext);
        } catch (ReflectiveOperationException e) {
            objectTemplate = obj;
        } catch (IllegalArgumentException e1) {
            objectTemplate = obj;
        }

        return objectTemplate;
    }

    /**
     * Runs only when the environment variable SWITCH_CHECK_METHOD_CONSUME is exactly "true". It
     * only rejects form-encoded requests to methods whose declared types do not include form
     * encoding. Other mismatches pass.
     */
    public void checkRequestConsume(String contentType, HttpContext httpContext, String httpMethod) throws ServiceException {

        // Read on every call, unlike DISABLE_URL_LONGEST_MATCH.
        if (!("true".equals(System.getenv("SWITCH_CHECK_METHOD_CONSUME")))) {
            return;
        }

        // This is a second path lookup, so a request with no matching method fails here with
        // ServiceException.
        String[] consumesTypes = findMethodItem(httpContext, httpMethod).getConsumesType();

        // A method with no declared types accepts any content type.
        boolean noConsumesType = consumesTypes == null || consumesTypes.length == 0;

        if (noConsumesType) {
            return;
        } else {
            for (String consumesType : consumesTypes) {
                if ("application/x-www-form-urlencoded".equalsIgnoreCase(consumesType)) {
                    return;
                }
            }

            // Example: a method with @Consumes("application/json") that gets a form-encoded body
            // answers with status 400.
            if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
                throw new ServiceException(400, "rest method don't support contentType!");
            }

        }
    }

    /**
     * Only form-encoded bodies are parsed. Any other or missing content type gives an empty map,
     * and the arguments then come from elsewhere in ArgumentsParser.
     */
    private Map<String, Object> parseParametersFromHttpBody(HttpContext httpContext, String httpMethod) throws ServiceException {
        Map<String, Object> map = new HashMap<String, Object>();

        String type = httpContext.getHttpServletRequest().getContentType();

        if (StringUtils.isNotBlank(type)) {

            String contentType = ServletUtils.formatContentType(type);
            checkRequestConsume(contentType, httpContext, httpMethod);

            if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
                try {

                    RequestInputStream requestInputStream = new RequestInputStream(httpContext.getHttpServletRequest().getInputStream());
                    String parameter = requestInputStream.getBodyStrForRequest();

                    // Example: "a=1&b=x%20y" gives a="1" and b="x y". A pair with exactly one '='
                    // is decoded; any other pair stores "".
                    String[] parameters = parameter.split("&");
                    for (String param : parameters) {
                        // A repeated key is turned into a String array that grows by one slot for
                        // each repeat, keeping the order of arrival.
                        String[] params = param.split("=");
                        if (map.containsKey(params[0])) {
                            /**
                             * 因为params.length==1的时候，其实是值为“”,这里判断给出基于HttpBody的解析的时候，其实是值等于“”的，于是按照value=""来处理即可。
                             * 例如下面：
                             * 1)url请求带的是： test.do?name=&name=f
                             * 则对应的是http body中： name=&name=f
                             * 那么判断的时候找到一个params=["name"]这样的，它的长度其实是1，但是值因该为"",即为了符合这个
                             * 2)url请求带的是： test.do?name=f&name=
                             * 则对应的是http body中： name=f&name=
                             * 那么判断的时候找到一个params=["name"]这样的，它的长度其实是1，但是值因该为"",即为了符合这个
                             */
                            if (map.get(params[0]) instanceof String[]) {
                                Object[] obj = (String[]) map.get(params[0]);
                                Object[] dest = new String[obj.length + 1];
                                System.arraycopy(obj, 0, dest, 0, obj.length);
                                dest[obj.length] = (params.length == 2) ? URLDecoder.decode(params[1], ECD_TYPE) : "";
                                map.put(params[0], dest);
                            } else {
                                // The second occurrence of a key turns its single String into a
                                // two-element array. "name=&name=f" gives ["", "f"].
                                Object[] obj = new String[2];
                                obj[0] = map.get(params[0]).toString();
                                obj[1] = (params.length == 2) ? URLDecoder.decode(params[1], ECD_TYPE) : "";
                                map.put(params[0], obj);
                            }
                        } else {
                            // Decoding failures throw UnsupportedEncodingException, which is an
                            // IOException, so they are caught below.
                            map.put(params[0], (params.length == 2) ? URLDecoder.decode(params[1], ECD_TYPE) : "");
                        }
                    }
                } catch (IOException e) {
                    // A read or decode failure is only logged, and the pairs parsed before it are
                    // kept in the returned map.
                    LOGGER.error("", e);
                }

            }
        }

        return map;
    }

    /**
     * Arguments are built, validated against the method's declared argument names, and passed to a
     * reflective call on the service.
     */
    private Object invoke(RestMethodItem methodItem, HttpContext httpContext, HttpServletResponse response,
        Map<String, Object> map) throws ServiceException {

        Object[] args = ArgumentsParser.parseArgumets(this, methodItem, httpContext, response, map);

        try {
            ParametersValidate.validateParameters(service, methodItem.getMethod(), args, methodItem.getArgumentNames());
            Object data = methodItem.getMethod().invoke(service, args);

            if (data == null) {
                LOGGER.debug("roa invoke service's method is null");
            } else {

                // A CompletionStage result from a method without an AsyncResponse parameter is
                // bridged here. An injected AsyncResponse is resumed when the stage completes,
                // with the value or the failure.
                if (data instanceof CompletionStage && !methodItem.isHaveAsyncResponseParam()) {
                    AsyncResponse asyncResponse = (AsyncResponse) AsyncResponseParamInjector.getInstance()
                        .inject(null, null, methodItem, null, httpContext, null, response, null);

                    ((CompletionStage<?>) data).handle((result, ex) -> {
                        if (ex == null) {
                            return asyncResponse.resume(result);
                        } else {
                            //AsyncResponse resume with Exception case can be Throwable which can't be sent to web response.
                            //It must be Exception, then exception message can be outputted.
                            //If no Exception, it means that It's thrown by AsyncResponse resume with Throwable.
                            //Need to resume AsyncResponse with Exception.
                            return asyncResponse.resume(ex instanceof Exception ? (Exception) ex : new ServiceException(ex));
                        }
                    });
                }

                // The result is returned right away even when it is a pending stage. The response
                // is written later through the AsyncResponse.
                LOGGER.debug("roa invoke service's method :{}", data.getClass());
            }
            return data;
        } catch (IllegalArgumentException e) {
            LOGGER.error("invoke method:{} exception:", methodItem, e);
            throw new ServiceException(e);
        } catch (InvocationTargetException e) {
            Throwable excep = e.getTargetException();
            if (excep instanceof ServiceException) {
                throw (ServiceException) excep;
            } else {
                throw new ServiceException(e);
            }

        } catch (IllegalAccessException e) {
            LOGGER.error("invoke method:{} exception:", methodItem, e);
            throw new ServiceException(e);
        }
    }

    public Object getService() {
        return service;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * Returns a copy so callers cannot change the stored service paths.
     */
    public String[] getPaths() {
        return paths == null ? paths : paths.clone();
    }

    /**
     * Stores a copy. Stripping and link building read this array, so a new value changes routing
     * right away.
     */
    public void setPaths(String[] paths) {
        this.paths = paths == null ? null : paths.clone();
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setService(Object service) {
        this.service = service;
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    public void setCacheStrategy(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public void setNeedEncode(boolean needEncode) {
        this.isNeedEncode = needEncode;
    }

    public boolean isNeedEncode() {
        return isNeedEncode;
    }

    /**
     * Choosing the wrong value sends requests through the other stripping method and changes which
     * sub-path is looked up.
     */
    public void setHasClassPathParam(boolean has) {
        this.hasClassPathParam = has;
    }

    public boolean getHasClassPathParam() {
        return this.hasClassPathParam;
    }

}
