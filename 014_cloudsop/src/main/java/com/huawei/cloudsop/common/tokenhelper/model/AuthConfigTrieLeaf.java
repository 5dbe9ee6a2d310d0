/*
 * Terminal trie entry holding the parsed authorization expression for one key, the Right it came
 * from and an optional project resolver. The expression string is tokenized by AuthTokenizer and
 * parsed by RecursiveDescentParserToken when the leaf is built, so a malformed expression makes
 * insertion fail with AuthServiceException.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import com.huawei.cloudsop.common.tokenhelper.auth.inf.IProjectResolver;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.AuthTokenizer;
import com.huawei.cloudsop.common.tokenhelper.expression.parser.RecursiveDescentParserToken;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthConfigTrieLeaf extends AuthConfigTrieNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthConfigTrieLeaf.class);

    BooleanExpression booleanExpression = null;
    IProjectResolver resolver;
    Right right;

    /**
     * Leaves isLeaf false, keeps the children map and sets no expression.
     */
    public AuthConfigTrieLeaf() {

    }

    public AuthConfigTrieLeaf(String authExpression) throws AuthServiceException {
        this.uriFragment = authExpression;
        this.isLeaf = true;
        // Null children make recursiveSearch stop at this node.
        this.children = null;

        AuthTokenizer tokenizer = new AuthTokenizer();
        tokenizer.tokenize(authExpression);

        RecursiveDescentParserToken parser = new RecursiveDescentParserToken(tokenizer.getAuthTokens());
        booleanExpression = parser.build();
    }

    public AuthConfigTrieLeaf(String authExpression, Right right) throws AuthServiceException {
        this(authExpression);
        this.right = right;
        // Runs after this(...), so a parse failure throws before the right or the resolver is set.
        resolver = parseProjectResolver(right.getProjectResolver());
    }

    private IProjectResolver parseProjectResolver(String resolverClassName) {
        if (StringUtils.isEmpty(resolverClassName)) {
            return null;
        }
        Class<?> clazz;
        try {
            // The class is loaded by the loader of IProjectResolver, must implement it and needs
            // an accessible no-arg constructor. An empty name, or a class that is missing,
            // unrelated or cannot be instantiated, is logged and gives a null resolver.
            ClassLoader classLoader = IProjectResolver.class.getClassLoader();
            clazz = classLoader != null ? classLoader.loadClass(resolverClassName) : null;

            if (clazz != null && IProjectResolver.class.isAssignableFrom(clazz)) {
                return (IProjectResolver) clazz.newInstance();
            }
            LOGGER.warn("resolver {} is no implement IProjectResolver.", resolverClassName);
        } catch (ClassNotFoundException e) {
            LOGGER.warn("resolver {} is config failed, class not found.", resolverClassName);
        } catch (InstantiationException e) {
            LOGGER.warn("resolver {} is config failed, instantiation error.", resolverClassName);
        } catch (IllegalAccessException e) {
            LOGGER.warn("resolver {} is config failed, illeage access.", resolverClassName);
        }
        return null;
    }

    public BooleanExpression getBooleanExpression() {
        return booleanExpression;
    }

    public IProjectResolver getResolver() {
        return resolver;
    }

    public Right getRight() {
        return right;
    }
}
