package com.huawei.bsp.roa.common;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

import org.springframework.aop.framework.AopProxyUtils;

/**
 * Target method information wrapped class.<br>
 * The REST method information is encapsulated here.
 */
public class RestMethodItem {
    /**
     * logger
     */
    private static OssLog log = OssLogFactory.getLogger(RestMethodItem.class);

    /**
     * Compared by identity in isSame.
     */
    private Object service;

    private Method method;

    /**
     * Lazily filled by getArgumentNames. Null means not yet computed.
     */
    private String[] argumentNames;

    /**
     * Flag whether the REST method is asynchronous.
     */
    private boolean isAsync = false;

    /**
     * The AsyncResponse timeout value
     */
    private long asyncTimeoutValue;

    private long asynTimeoutMs;

    /**
     * Flag whether the REST method parameters have AsyncResponse
     */
    private boolean isHaveAsyncResponseParam = false;

    /**
     * The data formats the REST method consumes.
     */
    private String[] consumesType = null;

    /**
     * The data formats the REST method produces.
     */
    private String[] producesType = null;

    /**
     * Constructor
     * 
     * @param service service object
     * @param method target method
     */
    public RestMethodItem(Object service, Method method) {
        this.service = service;
        this.method = method;

        // setAccessible runs under doPrivileged so non-public REST methods can be invoked when a
        // security manager is active.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                method.setAccessible(true);
                return null;
            }
        });
    }

    /**
     * Getter - The service object where the REST method is located
     * 
     * @return service object
     */
    public Object getService() {
        return service;
    }

    /**
     * To judge the two RestMethodItem is representing the same method or not<br>
     * The two the same condition is the container is the same instance and the target method is
     * equal
     * 
     * @param rmi the rest method item
     * @return true : represent the same method, false: otherwise <br>
     */
    public boolean isSame(final RestMethodItem rmi) {
        // The service must be the same instance, while the methods only need to be equal.
        return this.service == rmi.getService() && this.method.equals(rmi.getMethod());
    }

    /**
     * Getter - the target method
     * 
     * @return the target method
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Get the argument names of the Rest method.<br>
     * The names are read from the local variable table of the method's class.
     * 
     * @return the argument names of the Rest method.
     */
    public synchronized String[] getArgumentNames() {
        // Computed once under the lock. The clone keeps callers from changing the cached array.
        if (argumentNames == null) {
            argumentNames = getMethodArgumentNames();
        }
        return argumentNames.clone();
    }

    /**
     * Set the method argument names
     * 
     * @param argumentNames argument names
     */
    public synchronized void setArgumentNames(String[] argumentNames) {
        // Passing null resets the cache, so the next getArgumentNames reads the bytecode again.
        this.argumentNames = (argumentNames == null ? null : argumentNames.clone());
    }

    private String[] getMethodArgumentNames() {
        // Looks past a Spring AOP proxy to the bean class, since the proxy class does not carry
        // the method's local variable table.
        String className = AopProxyUtils.ultimateTargetClass(this.service).getName();
        String methodName = method.getName();

        try {
            ClassPool classPool = ClassPool.getDefault();
            // The service's class loader is added so javassist can find classes that the default
            // pool cannot see.
            ClassPath cp = new LoaderClassPath(this.service.getClass().getClassLoader());
            classPool.appendClassPath(cp);

            CtMethod cm = classPool.getMethod(className, methodName);

            // get the MethodInfo of the method
            MethodInfo mInfo = cm.getMethodInfo();
            CodeAttribute codeAttribute = mInfo.getCodeAttribute();
            // Abstract or native methods have no Code attribute, so no names can be read.
            if (null == codeAttribute) {
                log.info("null == codeAttribute");
                return new String[0];
            }

            // get the LocalVariableTable of the method
            LocalVariableAttribute attr = (LocalVariableAttribute) codeAttribute
                    .getAttribute(LocalVariableAttribute.tag);

            // The LocalVariableTable exists only when the class was compiled with debug info.
            // Without it an empty array is returned.
            if (null == attr) {
                log.info("null == attr");
                return new String[0];
            }

            CtClass[] parameterTypes = cm.getParameterTypes();
            if (null == parameterTypes) {
                log.info("null == cm.getParameterTypes()");
                return new String[0];
            }

            // Entries are indexed by table position, not JVM slot, so long and double parameters
            // still take one entry each.
            int startIndex = getStartIndex(attr);
            String[] paramNames = new String[parameterTypes.length];

            // Skips the "this" entry for instance methods. Example: entries [this, a, b] give
            // startIndex 0 and position 1, so the names come from entries 1 and 2.
            int position = Modifier.isStatic(cm.getModifiers()) ? 0 : 1;

            for (int i = 0; i < paramNames.length; i++) {
                paramNames[i] = attr.variableName(startIndex + i + position);
            }
            return paramNames;

        } catch (NotFoundException ex) {
            log.error("getMethodArgumentNames()", ex);
            return new String[0];
        }

    }

    /**
     * Returns the table index of "this", or 0 when there is none, as in static methods.
     */
    private static int getStartIndex(LocalVariableAttribute localVariableAttr) {
        int startIndex = 0;
        for (int i = 0; i < localVariableAttr.length(); i++) {
            if ("this".equals(localVariableAttr.variableName(i))) {
                startIndex = i;
                break;
            }
        }

        return startIndex;
    }

    /**
     * Get asynchronous timeout in milliseconds
     * 
     * @return asynchronous timeout
     */
    public long getAsynTimeoutMs() {
        return asynTimeoutMs;
    }

    /**
     * Set asynchronous timeout in milliseconds
     * 
     * @param asynTimeoutMs asynchronous timeout
     */
    public void setAsynTimeoutMs(final long asynTimeoutMs) {
        this.asynTimeoutMs = asynTimeoutMs;
    }

    /**
     * Get the AsyncResponse timeout value
     * 
     * @return the AsyncResponse timeout value
     */
    public long getAsyncTimeoutValue() {
        return asyncTimeoutValue;
    }

    /**
     * Set the AsyncResponse timeout value
     * 
     * @param asyncTimeoutValue the AsyncResponse timeout value
     */
    public void setAsyncTimeoutValue(long asyncTimeoutValue) {
        this.asyncTimeoutValue = asyncTimeoutValue;
    }

    /**
     * State flag - Whether the REST method is asynchronous
     * 
     * @return true if the REST method is asynchronous
     */
    public boolean isAsync() {
        return isAsync;
    }

    /**
     * Set whether the REST method is asynchronous
     * 
     * @param isAsync whether the REST method is asynchronous
     */
    public void setAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    /**
     * To set whether the Rest method parameters have asynchronous response
     * 
     * @param isHaveAsyncResponseParam whether the parameters have an AsyncResponse
     */
    public void setIsHaveAsyncResponseParam(boolean isHaveAsyncResponseParam) {
        this.isHaveAsyncResponseParam = isHaveAsyncResponseParam;
    }

    /**
     * To judge the rest Method parameter has asyncResponse
     * 
     * @return if true it means that the parameter has asyncResponse other than false.
     */
    public boolean isHaveAsyncResponseParam() {
        return isHaveAsyncResponseParam;
    }

    /**
     * Bind the consume type of the REST method.<br>
     * 
     * @param consumesType the consume type of the REST method.
     */
    public void setConsumesType(String[] consumesType) {
        this.consumesType = (consumesType == null ? null : consumesType.clone());
    }

    /**
     * Get the consume type of the REST method
     * 
     * @return the consume type of the REST method
     */
    public String[] getConsumesType() {
        // Null when never set, otherwise a copy.
        return consumesType == null ? consumesType : consumesType.clone();
    }

    /**
     * Bind the produce type of the REST method
     * 
     * @param producesType the produce type of the REST method
     */
    public void setProducesType(String[] producesType) {
        this.producesType = (producesType == null ? null : producesType.clone());
    }

    /**
     * Get the produce type of the REST method
     * 
     * @return the produce type of the REST method
     */
    public String[] getProducesType() {
        return producesType == null ? producesType : producesType.clone();
    }

    @Override
    public String toString() {
        return this.method.getDeclaringClass().getName() + "." + this.method.getName();
    }

}
