/*
 * Escapes LIKE wildcards and escape characters in a search string according to the database type,
 * which is read once when the class is initialized. Each supported type has its own replacement
 * rules, and any other type, or a null type, leaves the text untouched.
 */
package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.deploy.util.AppVersionUtil;

/**
 * 数据库SQL语句处理类
 */
public class SqlUtil {

    private static final String DB_TYPE = AppVersionUtil.getInstance().getDbType();

    private static final String MYSQL = "mysql";

    private static final String GAUSS = "gauss";

    private static final String SYBASE = "sybase";

    private static final String ORACLE = "oracle";

    private static final String ZENITH = "zenith";

    /**
     * 按数据库类型转义like匹配中的特殊字符
     * 
     * @param sql 原始sql串
     * @return 转换后的sql串
     */
    public static String convertStringMatchDbForLike(String sql) {
        if (sql == null)
            return sql;
        if ("".equals(sql))
            return sql;
        if (MYSQL.equals(DB_TYPE)) {
            // The backslash is doubled first so the backslashes added for "_" and "%" are not
            // doubled again; "50%_a" becomes "50\%\_a".
            sql = sql.replace("\\", "\\\\");
            sql = sql.replace("_", "\\_");
            sql = sql.replace("%", "\\%");
            sql = sql.replace("'", "'");
            return sql;
        } else if (GAUSS.equals(DB_TYPE)) {
            sql = sql.replace("\\", "\\\\");
            sql = sql.replace("_", "\\_");
            sql = sql.replace("%", "\\%");
            sql = sql.replace("'", "'");
            return sql;
        } else if (SYBASE.equals(DB_TYPE)) {
            // "[" is bracketed first, because the later rules insert "[" characters that must stay
            // as written; "a_b" becomes "a[_]b".
            sql = sql.replace("[", "[[]");
            sql = sql.replace("\\", "[\\]");
            sql = sql.replace("_", "[_]");
            sql = sql.replace("%", "[%]");
            sql = sql.replace("'", "[']");
            return sql;
        } else if (ORACLE.equals(DB_TYPE)) {
            // replaceAll takes regular expressions and regex replacements, so each literal holds
            // twice the backslashes; the net effect doubles each backslash and prefixes "%" and
            // "_" with one.
            sql = sql.replaceAll("\\\\", "\\\\\\\\");
            sql = sql.replaceAll("\\%", "\\\\%");
            sql = sql.replaceAll("\\_", "\\\\_");
            return sql;
        } else if (ZENITH.equals(DB_TYPE)) {
            sql = sql.replace("\\", "\\\\");
            sql = sql.replace("_", "\\_");
            sql = sql.replace("%", "\\%");
            return sql;
        } else {
            return sql;
        }
    }

}
