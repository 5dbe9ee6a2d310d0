/*
 * Builds a Spring SpEL StandardEvaluationContext restricted to read-only property access, a single
 * filtering method resolver and, optionally, a type locator limited to allowed class names. The
 * fluent setters only store their arguments; build reads them, replacing null lists with empty
 * ones, and can be called more than once. Without any allowed constructor class names, constructor
 * resolution and type lookup are turned off entirely.
 */
package com.huawei.baize.security.misc.spel;

import com.huawei.baize.security.misc.spel.filter.SafeMethodResolver;
import com.huawei.baize.security.misc.spel.filter.SafeTypeLocator;
import com.huawei.baize.security.misc.spel.filter.SimpleMethodDescriptor;
import com.huawei.baize.security.misc.spel.filter.StandardMethodDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.expression.EvaluationException;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.spel.support.DataBindingPropertyAccessor;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 安全的表达式解析上下文构造器
 *
 **/
public class SafeEvaluationContextBuilder {

    /**
     * Used only when no methodAcceptFilter is set.
     */
    private List<SimpleMethodDescriptor> allowMethodList;
    /**
     * When set, takes precedence and the allow list is ignored.
     */
    private Predicate<StandardMethodDescriptor> methodAcceptFilter;
    /**
     * Empty or unset disables constructors and every type reference; non-empty enables a
     * SafeTypeLocator.
     */
    private List<String> allowConstructClassNameList;
    /**
     * Passed to SafeTypeLocator only; ignored when no constructor class names are allowed.
     */
    private List<String> registerImportList;

    /**
     * allow的方法集合
     *
     * @param allowMethods allow列表
     * @return SafeEvaluationContextBuilder
     */
    public SafeEvaluationContextBuilder allowMethods(List<SimpleMethodDescriptor> allowMethods) {
        this.allowMethodList = allowMethods;
        return this;
    }

    /**
     * 过滤器
     *
     * @param methodAcceptFilter methodList
     * @return SafeEvaluationContextBuilder
     */
    public SafeEvaluationContextBuilder methodAcceptFilter(Predicate<StandardMethodDescriptor> methodAcceptFilter) {
        this.methodAcceptFilter = methodAcceptFilter;
        return this;
    }

    /**
     * allow的new class集合
     *
     * @param allowConstructClassNames 支持的new名单
     * @return SafeEvaluationContextBuilder
     */
    public SafeEvaluationContextBuilder allowConstructClassNames(List<String> allowConstructClassNames) {
        this.allowConstructClassNameList = allowConstructClassNames;
        return this;
    }

    /**
     * 注册import
     *
     * @param registerImports import集合
     * @return SafeEvaluationContextBuilder
     */
    public SafeEvaluationContextBuilder registerImports(List<String> registerImports) {
        this.registerImportList = registerImports;
        return this;
    }

    /**
     * 按照默认策略创建表达式解析上下文
     *
     * @return StandardEvaluationContext
     */
    public StandardEvaluationContext build() {
        SafeMethodResolver safeMethodResolver;

        // The filter wins over the list; with neither set, the resolver gets an empty allow list.
        if (methodAcceptFilter != null) {
            safeMethodResolver = new SafeMethodResolver(methodAcceptFilter);
        } else {
            safeMethodResolver = new SafeMethodResolver(Optional.ofNullable(this.allowMethodList).orElse(Collections.emptyList()));
        }

        return createContext(safeMethodResolver,
                Optional.ofNullable(this.allowConstructClassNameList).orElse(Collections.emptyList()),
                Optional.ofNullable(this.registerImportList).orElse(Collections.emptyList())
        );
    }


    private static StandardEvaluationContext createContext(MethodResolver methodResolver,
                                                           List<String> allowConstructClassNames, List<String> registerImports) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        // Replaces the default accessors, so properties can be read through data binding but not
        // written.
        context.setPropertyAccessors(Collections.singletonList(DataBindingPropertyAccessor.forReadOnlyAccess()));
        // The safe resolver is the only method resolver, so every method call goes through its
        // filtering.
        context.setMethodResolvers(Collections.singletonList(methodResolver));
        sanitizeConstruction(context, allowConstructClassNames, registerImports);
        return context;
    }

    private static void sanitizeConstruction(StandardEvaluationContext context,
                                             List<String> allowConstructClassNames, List<String> registerImports) {
        if (allowConstructClassNames.isEmpty()) {
            // Without resolvers no constructor call can be resolved, and the throwing type locator
            // stops T() and new expressions with an EvaluationException.
            context.setConstructorResolvers(Collections.emptyList());
            context.setTypeLocator(type -> {
                throw new EvaluationException("not support type locator");
            });
            return;
        }

        // Constructor resolvers stay at the context's defaults here; which types can be located is
        // left to SafeTypeLocator.
        context.setTypeLocator(new SafeTypeLocator(allowConstructClassNames, registerImports));
    }
}
