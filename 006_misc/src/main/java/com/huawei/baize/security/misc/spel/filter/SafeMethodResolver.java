/*
 * Lets SpEL call a method only after a predicate accepts a description of the call: the target's
 * runtime class, the method name and the argument types. Accepted calls are resolved by Spring's
 * ReflectiveMethodResolver. Rejected calls and null targets return null, which SpEL reads as this
 * resolver not finding the method.
 */
package com.huawei.baize.security.misc.spel.filter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.MethodExecutor;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.spel.support.ReflectiveMethodResolver;

/**
 * 安全的SpEL方法解析器
 */
public class SafeMethodResolver implements MethodResolver {

    /**
     * Builds the predicate from a whitelist. A call passes when some entry names exactly the
     * target's runtime class (subclasses and interfaces do not match) and a matching method name.
     * Argument types are ignored, so every overload passes. For example, an entry (String.class,
     * null) allows every method called on a String.
     */
    public SafeMethodResolver(List<SimpleMethodDescriptor> simpleMethodDescriptors) {
        this.methodAcceptFilter = method -> {
            if (method == null) {
                return false;
            }
            Class<?> methodDeclaringClass = method.getClazz();
            String methodName = method.getMethodName();
            return simpleMethodDescriptors.stream()
                    .anyMatch(simpleMethodDescriptor -> Objects.equals(methodDeclaringClass, simpleMethodDescriptor.getClazz())
                            && matchMethodName(methodName, simpleMethodDescriptor.getMethodName()));
        };
    }

    /**
     * Takes any predicate over the full descriptor, so unlike the list form it can also check
     * argument types.
     */
    public SafeMethodResolver(Predicate<StandardMethodDescriptor> methodAcceptFilter) {
        this.methodAcceptFilter = methodAcceptFilter;
    }

    private final ReflectiveMethodResolver reflectiveMethodResolver = new ReflectiveMethodResolver();

    private final Predicate<StandardMethodDescriptor> methodAcceptFilter;

    @Override
    public MethodExecutor resolve(EvaluationContext context, Object targetObject, String name,
                                  List<TypeDescriptor> argumentTypes) throws AccessException {
        // A null target is rejected before any descriptor is built or the predicate runs.
        if (targetObject == null) {
            return null;
        }
        StandardMethodDescriptor standardMethodDescriptor = new StandardMethodDescriptor();
        standardMethodDescriptor.setClazz(targetObject.getClass());
        standardMethodDescriptor.setMethodName(name);
        standardMethodDescriptor.setArgumentTypes(argumentTypes);
        // The filter runs first, so a rejected method is never looked up by reflection.
        if (!methodAcceptFilter.test(standardMethodDescriptor)) {
            return null;
        }
        // The reflective resolver picks among same-named overloads using the argument types.
        return reflectiveMethodResolver.resolve(context, targetObject, name, argumentTypes);
    }

    // 允许的方法名为空时，匹配该类的所有方法
    private static boolean matchMethodName(String targetMethodName, String allowMethodName) {
        // Only a null allowed name matches everything. Otherwise the match is exact and
        // case-sensitive, so allowed "trim" rejects "Trim".
        return Optional.ofNullable(allowMethodName).map(methodName -> methodName.equals(targetMethodName)).orElse(true);
    }

}
