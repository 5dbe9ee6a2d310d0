package com.huawei.baize.base.reflect;

import com.huawei.baize.base.common.Conditions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 对象反射
 */
public final class BeanReflectUtils {
    /**
     * 私有化默认构造器
     */
    private BeanReflectUtils() {

    }

    /**
     * 根据字段名，反射获取字段对象
     *
     * @param beanClass bean类型
     * @param fieldName 字段名（区分大小写）
     * @return 不存在则返回null
     * @throws SecurityException if a security manager, s, is present and any of the
     *                           following conditions is met:
     *                           <ul>
     *                           <li>the caller's class loader is not the same as the
     *                           class loader of this class and invocation of
     *                           {@link SecurityManager#checkPermission s.checkPermission}
     *                           method with {@code RuntimePermission("accessDeclaredMembers")}
     *                           denies access to the declared fields within this class</li>
     *                           <li>the caller's class loader is not the same as
     *                           or an ancestor of the class loader for the current class and
     *                           invocation of {@link SecurityManager#checkPackageAccess
     *                           s.checkPackageAccess()} denies access to the package
     *                           of this class</li>
     *                           </ul>
     */
    public static Field getField(final Class<?> beanClass, final String fieldName) throws SecurityException {
        // Fields of the class itself come before those of its superclasses, so when a subclass
        // field hides a superclass field of the same name, the subclass field is returned. A null
        // beanClass yields null. fieldName must not be null once the class has any field.
        Field[] fields = getFields(beanClass);
        if (ArrayUtils.isNotEmpty(fields)) {
            for (Field field : fields) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * 获取类型的属性
     *
     * @param beanClass bean类型
     * @return Field array
     * @throws SecurityException if a security manager, s, is present and any of the
     *                           following conditions is met:
     *                           <ul>
     *                           <li>the caller's class loader is not the same as the
     *                           class loader of this class and invocation of
     *                           {@link SecurityManager#checkPermission s.checkPermission}
     *                           method with {@code RuntimePermission("accessDeclaredMembers")}
     *                           denies access to the declared fields within this class</li>
     *                           <li>the caller's class loader is not the same as
     *                           or an ancestor of the class loader for the current class and
     *                           invocation of {@link SecurityManager#checkPackageAccess
     *                           s.checkPackageAccess()} denies access to the package
     *                           of this class</li>
     *                           </ul>
     */
    public static Field[] getFields(final Class<?> beanClass) throws SecurityException {
        // Always walks the whole superclass chain up to Object.
        return getFieldsDirectly(beanClass, true);
    }

    /**
     * 获取类型声明的所有字段，可选包含父类的字段
     *
     * @param beanClass       目标类型
     * @param withSuperFields 是否包含父类的字段
     * @return 字段数组
     * @throws SecurityException if a security manager, s, is present and any of the
     *                           following conditions is met:
     *                           <ul>
     *                           <li>the caller's class loader is not the same as the
     *                           class loader of this class and invocation of
     *                           {@link SecurityManager#checkPermission s.checkPermission}
     *                           method with {@code RuntimePermission("accessDeclaredMembers")}
     *                           denies access to the declared fields within this class</li>
     *                           <li>the caller's class loader is not the same as
     *                           or an ancestor of the class loader for the current class and
     *                           invocation of {@link SecurityManager#checkPackageAccess
     *                           s.checkPackageAccess()} denies access to the package
     *                           of this class</li>
     *                           </ul>
     */
    public static Field[] getFieldsDirectly(final Class<?> beanClass, boolean withSuperFields) throws SecurityException {
        // Stays null only when beanClass is null, so callers must allow for a null array.
        Field[] allFields = null;
        Class<?> searchType = beanClass;
        while (searchType != null) {
            Field[] declaredFields = searchType.getDeclaredFields();
            // Each level is appended after the levels before it, for example Child, then Parent,
            // then Object. This keeps lookup order subclass-first.
            allFields = allFields != null ? ArrayUtils.addAll(allFields, declaredFields) : declaredFields;
            searchType = withSuperFields ? searchType.getSuperclass() : null;
        }
        return allFields;
    }

    /**
     * 根据字段名，反射获取字段class类型
     *
     * @param beanClass bean类型
     * @param fieldName 字段名（区分大小写）
     * @return 不存在则返回null
     * @throws SecurityException if a security manager, s, is present and any of the
     *                           following conditions is met:
     *                           <ul>
     *                           <li>the caller's class loader is not the same as the
     *                           class loader of this class and invocation of
     *                           {@link SecurityManager#checkPermission s.checkPermission}
     *                           method with {@code RuntimePermission("accessDeclaredMembers")}
     *                           denies access to the declared fields within this class</li>
     *                           <li>the caller's class loader is not the same as
     *                           or an ancestor of the class loader for the current class and
     *                           invocation of {@link SecurityManager#checkPackageAccess
     *                           s.checkPackageAccess()} denies access to the package
     *                           of this class</li>
     *                           </ul>
     */
    public static Class<?> getFieldType(final Class<?> beanClass, final String fieldName) throws SecurityException {
        // Gives the declared type of the field, not the runtime type of its current value. Null
        // means the field was not found.
        return Optional.ofNullable(getField(beanClass, fieldName)).map(Field::getType).orElse(null);
    }

    /**
     * 根据字段名，获取对象属性的值(此处有安全隐患，需要根据情况做校验)
     *
     * @param instance                  实例对象
     * @param fieldName                 字段名
     * @return 字段值，字段不存在则返回null
     * @throws IllegalAccessException   if the underlying field is static,final
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static Object getFieldValue(@NonNull Object instance, String fieldName)
        throws IllegalAccessException, PrivilegedActionException {
        // Blank names are rejected here. A name that matches no field returns null instead of
        // throwing.
        Conditions.requireArgument(StringUtils.isNotBlank(fieldName));
        Field field = getField(instance.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        return getFieldValue(instance, field);
    }

    /**
     * 获取对象指定字段的值
     *
     * @param instance                  实例对象
     * @param field                     字段
     * @return 字段值
     * @throws IllegalAccessException   if the underlying field is static,final
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static Object getFieldValue(@NonNull Object instance, @NonNull Field field) throws IllegalAccessException,
        PrivilegedActionException {
        // Only setAccessible runs inside the privileged block, and the read happens outside it.
        // The accessible flag stays set on this Field object after the call.
        AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
            field.setAccessible(true);
            return null;
        });
        return field.get(instance);
    }

    /**
     *  递归方式获取 子类或自定义对象属性的值(此处有安全隐患，需要根据情况做校验)
     *
     * @param instance                  实例对象
     * @param fieldName                 字段名称，需要支持xxx.yyy.zzz的格式
     * @return 字段值
     * @throws IllegalAccessException   if the underlying field is static,final
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static Object getFieldValueRecursion(@NonNull Object instance, String fieldName) throws
        IllegalAccessException, PrivilegedActionException {
        Conditions.requireArgument(StringUtils.isNotBlank(fieldName));
        Object returnObject;
        if (fieldName.contains(".")) {
            // For "a.b.c" this reads "a" now and leaves "b.c" for the next call. Each level looks
            // the field up on the runtime class of the value just read.
            String attribute = fieldName.split("\\.")[0];
            String otherAttribute = fieldName.substring(fieldName.indexOf('.') + 1);
            returnObject = getFieldValue(instance, attribute);
            // A null value partway along the path is rejected by the @NonNull check of this call.
            return getFieldValueRecursion(returnObject, otherAttribute);
        } else {
            return getFieldValue(instance, fieldName);
        }
    }

    /**
     * 对象的属性值设置
     *
     * @param instance                  实例对象
     * @param field                     字段
     * @param value                     对应字段值
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static void setFieldValue(@NonNull Object instance, @NonNull Field field, Object value)
        throws PrivilegedActionException {
        // A checked exception from set arrives wrapped in PrivilegedActionException. An
        // IllegalArgumentException for a value of the wrong type passes through unwrapped.
        AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
            field.setAccessible(true);
            field.set(instance, value);
            return null;
        });
    }

    /**
     * 对象的属性值设置
     *
     * @param instance      实例对象
     * @param fieldName     属性名称
     * @param value         对应字段值
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static void setFieldValue(@NonNull Object instance, String fieldName, Object value)
        throws PrivilegedActionException {
        Conditions.requireArgument(StringUtils.isNotBlank(fieldName));
        // The field is resolved on the runtime class of instance, so superclass fields can be set
        // too.
        setFieldValue(instance, getField(instance.getClass(), fieldName), value);
    }

    /**
     * 递归方式设置子类或对象字段的值(此处下方法有安全隐患，需要根据情况做校验)
     *
     * @param instance                  实例对象
     * @param fieldName                 字段名称，需要支持xxx.yyy.zzz的格式
     * @param value                     字段值
     * @throws IllegalAccessException   if the underlying field is static,final
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static void setFieldValueRecursion(@NonNull Object instance, String fieldName, Object value) throws
        PrivilegedActionException, IllegalAccessException {
        Conditions.requireArgument(StringUtils.isNotBlank(fieldName));
        if (fieldName.contains(".")) {
            //解析出父级对象属性
            String parentAttr = fieldName.substring(0, fieldName.lastIndexOf('.'));
            //递归获取父级字段的值
            Object parentValue = getFieldValueRecursion(instance, parentAttr);
            // For "a.b.c" the parent path "a.b" is read first, and only "c" is written on that
            // object. Intermediate objects are never created here.
            String tgtAttribute = fieldName.substring(fieldName.lastIndexOf('.') + 1);
            setFieldValue(parentValue, getField(parentValue.getClass(), tgtAttribute), value);
        } else {
            setFieldValue(instance, getField(instance.getClass(), fieldName), value);
        }
    }

    /**
     * 调用对象method方法（不支持static方法）
     *
     * @param instance                实例对象
     * @param method                  方法，调用前会被设置为可访问
     * @param args                    参数
     * @throws PrivilegedActionException previlege Action Exception
     */
    public static void invokeMethod(@NonNull Object instance, @NonNull Method method, Object... args)
        throws PrivilegedActionException {
        // The return value is discarded. An exception thrown by the invoked method arrives as an
        // InvocationTargetException wrapped in PrivilegedActionException.
        AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
            method.setAccessible(true);
            method.invoke(instance, args);
            return null;
        });
    }

    /**
     * 反射调用静态方法
     *
     * @param className                    类全名
     * @param methodName                   方法名称
     * @param args                         参数
     * @return 反射调用后返回对象
     * @throws ClassNotFoundException        未找到类
     * @throws InvocationTargetException     反射调用异常
     * @throws IllegalAccessException        非法访问
     */
    public static Object invokeStaticMethod(String className, String methodName, Object... args)
        throws ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        Objects.requireNonNull(className);
        Objects.requireNonNull(methodName);
        Class<?> clazz = Class.forName(className);
        // getMethods returns only public methods, inherited ones included, in no fixed order. With
        // several matching overloads, which one runs is not fixed.
        Method[] methods = clazz.getMethods();

        Class<?>[] types;
        // Only an explicit null array reaches this branch. Calling with no trailing arguments
        // gives an empty array instead.
        if (args == null) {
            types = new Class<?>[0];
        } else {
            types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                // A null argument leaves its type slot null, and ClassUtils.typeMatch decides how
                // that slot matches. Arguments are always boxed, so a primitive parameter is
                // compared against a wrapper class.
                if (args[i] != null) {
                    types[i] = args[i].getClass();
                }
            }
        }
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                // 调用ClassUtils 进行匹配
                if (ClassUtils.typeMatch(method.getParameterTypes(), types, true)) {
                    return method.invoke(null, args);
                }
            }
        }
        // Also returned when a void method ran or the method returned null, so null cannot tell
        // "not found" from a completed call.
        return null;
    }

}
