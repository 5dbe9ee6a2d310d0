/*
 * Stores authorization keys as a trie of slash-separated fragments and finds the entry that
 * matches a request path. insert walks or creates one AuthConfigTrieNode per fragment and puts an
 * AuthConfigTrieLeaf for the last fragment. searchNode walks the same fragments, trying the exact
 * fragment, then *, then ***, and returns the node whose children hold a leaf. The other search
 * methods read that node's leaf, its expression or its isLeaf flag.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.util.string.AuthStringUtil;

import java.util.Map;

public class AuthConfigTrie {

    private final AuthConfigTrieNode root = new AuthConfigTrieNode();

    /**
     * Construct
     */
    public AuthConfigTrie() {
    }

    /**
     * 插入权限
     *
     * @param url 路径
     * @param right 权限
     * @throws AuthServiceException 表达式异常
     */
    public void insert(String url, Right right) throws AuthServiceException {
        Map<String, AuthConfigTrieNode> children = root.children;
        // Example: get/rest/v1/users/p1 gives the nodes get, rest, v1 and users, with a leaf p1
        // under users. A literal * fragment ends insertion with nothing stored. Fragments that
        // AuthStringUtil.isUrlParamHolder accepts are stored as *, so any value matches them.
        String[] urlFragment = url.split("/");
        for (int i = 0; i < urlFragment.length; i++) {
            String fragment = urlFragment[i];
            if(fragment.equals("*")){
                return;
            }
            if (AuthStringUtil.isUrlParamHolder(fragment)) {
                fragment = "*";
            }

            if (i == urlFragment.length - 1) {
                AuthConfigTrieLeaf leaf = new AuthConfigTrieLeaf(fragment, right);
                // put replaces any child already stored under that fragment, so a later right with
                // the same key wins.
                children.put(fragment, leaf);
                return;
            }

            AuthConfigTrieNode trieNode = children.get(fragment);

            if (trieNode == null) {
                trieNode = new AuthConfigTrieNode(fragment);

                // use putIfAbsent to get trie node if concurrently put same fragment
                AuthConfigTrieNode tmpTrieNode = children.putIfAbsent(fragment, trieNode);

                if (tmpTrieNode != null) {
                    trieNode = tmpTrieNode;
                }
            }

            children = trieNode.children;
        }
    }

    /**
     * Search
     *
     * @param url uri
     * @return boolean 是否是叶子节点
     */
    public boolean search(String url) {
        AuthConfigTrieNode trieNode = searchNode(url);
        return trieNode != null && trieNode.isLeaf;
    }

    /**
     * 搜索叶子节点
     *
     * @param uri 路径
     * @return authConfigTrieLeaf
     */
    public AuthConfigTrieLeaf searchLeafNode(String uri) {
        AuthConfigTrieNode trieNode = searchNode(uri);
        if (trieNode != null && trieNode.children != null) {
            // ConcurrentHashMap iteration has no set order, so when one path holds leaves for
            // several permissions, which one is returned is not defined.
            for (Map.Entry<String, AuthConfigTrieNode> child : trieNode.children.entrySet()) {
                if (child.getValue() != null && child.getValue().isLeaf) {
                    return (AuthConfigTrieLeaf) child.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 搜索规则
     *
     * @param uri 路径
     * @return authExp
     */
    public BooleanExpression searchAuthExpression(String uri) {
        AuthConfigTrieLeaf leafNode = searchLeafNode(uri);
        return leafNode == null ? null : leafNode.getBooleanExpression();
    }

    public AuthConfigTrieNode searchNode(String url) {
        String[] urlFragment = url.split("/");
        return recursiveSearch(root, urlFragment, 0);
    }

    private AuthConfigTrieNode recursiveSearch(final AuthConfigTrieNode node, String[] fragments, int index) {

        // The branch ends with no match when the fragments run out or when it reaches a leaf,
        // whose children are null.
        if (node == null || fragments.length == index) {
            return null;
        }

        Map<String, AuthConfigTrieNode> children = node.children;
        if (children == null) {
            return null;
        }

        AuthConfigTrieNode nextNode = null;

        // Candidates in priority order: the exact fragment, a single-fragment wildcard, then ***.
        // The child under *** is returned at once, without matching the remaining fragments.
        String[] nodeUrls = {fragments[index], "*", "***"};

        for (String nodeurl : nodeUrls) {
            nextNode = children.get(nodeurl);

            if ("***".equals(nodeurl)) {
                return nextNode;
            }
            // Before the last fragment, the candidate is replaced by the deeper result. At the
            // last fragment the candidate itself is kept. Either way it is accepted only if one of
            // its children is a leaf; otherwise the next candidate is tried.
            if (index < fragments.length - 1) {
                nextNode = recursiveSearch(nextNode, fragments, index + 1);
            }

            if (nextNode != null && nextNode.children != null) {
                for (Map.Entry<String, AuthConfigTrieNode> child : nextNode.children.entrySet()) {
                    if (child.getValue() != null && child.getValue().isLeaf) {
                        return nextNode;
                    }
                }
            }
        }
        return nextNode;
    }
}
