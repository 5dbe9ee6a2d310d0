/*
 * Resolves type names used in SpEL type references through Spring's StandardTypeLocator, which
 * uses the registered import prefixes. A type is then admitted only if its fully qualified class
 * name appears in the allow list.
 */
package com.huawei.baize.security.misc.spel.filter;

import java.util.List;
import java.util.Optional;

import org.springframework.expression.EvaluationException;
import org.springframework.expression.TypeLocator;
import org.springframework.expression.spel.support.StandardTypeLocator;

/**
 * 安全的类解析器
 */
public class SafeTypeLocator implements TypeLocator {

    private final StandardTypeLocator standardTypeLocator = new StandardTypeLocator();

    private final List<String> allowTypeNames;

    public SafeTypeLocator(List<String> allowTypeNames, List<String> imports) {
        this.allowTypeNames = allowTypeNames;
        // Imports are registered once here, and each one is a package prefix tried for names given
        // without a package.
        imports.forEach(standardTypeLocator::registerImport);
    }

    @Override
    public Class<?> findType(String typeName) throws EvaluationException {
        // Matching uses the resolved class's getName(), so "String" found through a java.lang
        // import is checked as "java.lang.String". A name that cannot be loaded fails inside
        // StandardTypeLocator before this check.
        return Optional.of(typeName)
                .map(standardTypeLocator::findType)
                .filter(type -> allowTypeNames.contains(type.getName()))
                .orElseThrow(() -> new EvaluationException("type not allowed: " + typeName));
    }
}
