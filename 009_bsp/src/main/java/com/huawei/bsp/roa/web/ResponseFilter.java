/*
 * Adds response headers chosen by servlet path, using rules read from the filter's init-params.
 * During init each parameter name becomes a regex through regularHandler, and its value becomes a
 * whitelisted list of header name/value pairs; both are stored together in paramPatternList. For
 * each HTTP request whose response is not yet committed, bestMatch scores every rule that fully
 * matches the servlet path, and setResponseCache writes the winning rule's headers. Only then is
 * the chain invoked, so later filters and the servlet can still overwrite these headers. The rule
 * list is filled only in init and only read afterwards.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds configured cache headers to responses whose servlet path matches an init-param rule.
 */
public class ResponseFilter implements Filter {
    /**
     * The PRIORITY_INITVALUE constant.
     */
    private static final int PRIORITY_INITVALUE = 100;

    /**
     * The NO_PRECISE_INIT_VALUE constant.
     */
    private static final int NO_PRECISE_INIT_VALUE = 30;

    /**
     * The PRECISE_INIT_VALUE constant.
     */
    private static final int PRECISE_INIT_VALUE = 0;

    /**
     * The log field.
     */
    private static OssLog log = OssLogFactory.getLog(ResponseFilter.class); // CHECKSTYLE:OFF

    /**
     * The config field.
     */
    private FilterConfig config = null;

    /**
     * The paramPatternList field.
     */
    private ArrayList<ParamNameAndPattern> paramPatternList =
            new ArrayList<ParamNameAndPattern>();

    /**
     * The specialStr field.
     */
    private char[] specialStr = {'/', '.'};

    /**
     * The CACHE_NAME_WHITE_LIST field.
     */
    private static final List<String> CACHE_NAME_WHITE_LIST = // CHECKSTYLE:ON
            Arrays.asList("Cache-Control", "ETag", "Vary", "Last-Modified", "Pragma", "Expires");
    /**
     * The END_BLACK_LIST field.
     */
    private static final List<String> END_BLACK_LIST = Arrays.asList("\\*\\*", "/");
    /**
     * The START_BLACK_LIST field.
     */
    private static final List<String> START_BLACK_LIST = Arrays.asList("\\*\\*", "\\*/");

    /**
     * Comment for <code>destroy</code>
     */
    @Override
    public void destroy() {
        // Only the config reference is released; the compiled rules stay in paramPatternList.
        config = null;
    }

    /**
     * Comment for <code>doFilter</code>
     *
     * @param req   ServletRequest
     * @param resp  ServletResponse
     * @param chain FilterChain
     * @throws IOException      IO exception
     * @throws ServletException servlet exception
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // Servlet path lookup and header setting need the HTTP interfaces, so other request types
        // pass through untouched.
        if (!(req instanceof HttpServletRequest)) {
            chain.doFilter(req, resp);
            return;
        }

        // 转换成HTTPServRequest和HTTPServletResponse
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // 获取当前url的相对路径
        String servletpath = request.getServletPath();
        // 如果reponse已经返回
        if (response.isCommitted()) {
            // Headers can no longer be changed on a committed response, so rule matching is
            // skipped and the request just continues down the chain.
            log.error("ResponseFilter.responseAlreadyCommited");
            chain.doFilter(request, response);
            return;
        }
        // select the highest priority match rule
        ParamNameAndPattern bestname = bestMatch(servletpath);
        // add additional response headers
        setResponseCache(bestname, response);

        // pass request to filter chain, without any other changes
        chain.doFilter(request, response);

    }

    /**
     * Method fFind best match regex.
     *
     * @param servletpath string with servlet path.
     * @return Matched regex object.
     */
    private ParamNameAndPattern bestMatch(String servletpath) {
        // Holds the best score so far; starting at 100 means a match scoring 100 or more is never
        // chosen, and the method then returns null.
        int priority = PRIORITY_INITVALUE;
        ParamNameAndPattern bestname = null;
        Iterator<ParamNameAndPattern> paramPatternIterator = paramPatternList.iterator();
        while (paramPatternIterator.hasNext()) {
            ParamNameAndPattern paramPattern = paramPatternIterator.next();
            String name = paramPattern.getParamName();
            Pattern pattern = paramPattern.getPattern();
            Matcher matcher = pattern.matcher(servletpath);
            if (matcher.matches()) {
                // Lower scores are better: a rule without '*' starts at 0 and a wildcard rule at
                // 30, so an exact rule beats any wildcard rule whose captures hold fewer than 30
                // slashes and dots.
                int value = PRECISE_INIT_VALUE;
                if (name.contains("*")) {
                    value = NO_PRECISE_INIT_VALUE;
                }
                for (int i = 0; i < matcher.groupCount(); i++) {
                    value = value + stringcounterforchar(matcher.group(i + 1), specialStr);
                }
                // The strict comparison keeps the earlier rule in the list when two rules tie.
                if (value < priority) {
                    priority = value;
                    bestname = paramPattern;
                }
            }
        }
        return bestname;
    }

    /**
     * 为response添加自定义header
     */
    private void setResponseCache(ParamNameAndPattern bestname,
                                  HttpServletResponse response) {
        // Null means no rule matched, so the response gets no extra headers.
        if (bestname == null) {
            return;
        }
        ArrayList<NameAndValue> nameValues = bestname.getParamvalue();
        Iterator<NameAndValue> iterator = nameValues.iterator();
        while (iterator.hasNext()) {
            NameAndValue nameAndValue = iterator.next();
            // setHeader replaces any value already present under that name, so if a rule lists a
            // name twice the last entry wins.
            response.setHeader(nameAndValue.getName(), nameAndValue.getVlaue());
        }
    }

    /**
     * Comment for <code>init</code>
     *
     * @param fConfig FilterConfig
     */
    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        config = fConfig;
        @SuppressWarnings("unchecked")
        Enumeration<String> paramnames = config.getInitParameterNames();
        // Every init-param is treated as a rule: its name is the path pattern and its value the
        // header list.
        while (paramnames.hasMoreElements()) { // while start
            String name = paramnames.nextElement();
            String regular = "";
            // Throws ServletException for a null, empty or rejected rule name, which aborts init.
            regular = regularHandler(name);
            Pattern pattern = Pattern.compile(regular);
            String initValue = config.getInitParameter(name);
            // The list may be empty; such a rule can still win the match but sets no headers.
            ArrayList<NameAndValue> nameAndValuelist = handleInitValue(initValue);
            ParamNameAndPattern paramPattern =
                    new ParamNameAndPattern(name, pattern, nameAndValuelist);
            paramPatternList.add(paramPattern);
        } // while end

    }

    /**
     * check and handle matchrule element in matchrule
     *
     * @param matchrule String
     * @return String
     * @throws javax.servlet.ServletException 在执行Servlet遇到问题时抛出
     */
    private String regularHandler(String matchrule) throws ServletException {
        if (matchrule == null) {
            log.error("sorry,the web.xml has some error. matchrule is null");
            throw new ServletException(
                    "sorry,the web.xml has some error. matchrule is null");
        }
        if (matchrule.length() == 0) {
            log.error("sorry,the web.xml has some error.matchrule is a empty string");
            throw new ServletException(
                    "sorry,the web.xml has some error.matchrule is a empty string");
        }
        // Turns a path rule into a regex: first every regex metacharacter is escaped, then the
        // escaped wildcard forms are rewritten into capture groups.
        String temp = matchrule;
        // Backslashes are doubled first so that the backslashes added by the later escaping steps
        // are not doubled again.
        temp = temp.replaceAll("\\\\", "\\\\\\\\");
        temp = temp.replaceAll("\\.", "\\\\.");
        temp = temp.replaceAll("\\?", "\\\\?");
        temp = temp.replaceAll("\\+", "\\\\+");
        temp = temp.replaceAll("\\(", "\\\\(");
        temp = temp.replaceAll("\\)", "\\\\)");
        temp = temp.replaceAll("\\$", "\\\\\\$");
        temp = temp.replaceAll("\\[", "\\\\[");
        temp = temp.replaceAll("\\]", "\\\\]");
        temp = temp.replaceAll("\\^", "\\\\^");
        temp = temp.replaceAll("\\{", "\\\\{");
        temp = temp.replaceAll("\\}", "\\\\}");
        temp = temp.replaceAll("\\|", "\\\\|");
        // '*' is escaped last; from here on every wildcard appears as backslash-asterisk, which
        // the checks and rewrites below look for.
        temp = temp.replaceAll("\\*", "\\\\*");
        if (isBadEnds(temp) || temp.equals("\\*") || !temp.startsWith("/")) {
            log.error("sorry,the web.xml has some error." + temp);
            throw new ServletException(
                    "sorry,the web.xml has some error." + temp);
        }
        if (temp.endsWith("\\*")) {
            temp = temp.substring(0, temp.length() - 2) + "([^/]+)";
        }
        temp = temp.replaceAll("\\\\\\*\\\\\\.", "([^/]+)\\\\.");
        temp = temp.replaceAll("\\\\\\*\\\\\\*/", "(.*)");
        return temp;
    }

    private boolean isBadEnds(String temp) {
        for (String badEnd : END_BLACK_LIST) {
            if (temp.endsWith(badEnd)) {
                return true;
            }
        }
        for (String badStart : START_BLACK_LIST) {
            if (temp.startsWith(badStart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * change init-param value to List<NameAndValue>
     *
     * @param initvalue String
     * @return ArrayList<NameAndValue>
     */
    private ArrayList<NameAndValue> handleInitValue(String initvalue) {
        // Parses "Name: value; Name2: value2" into header pairs; null or empty input yields an
        // empty list.
        ArrayList<NameAndValue> tempList = new ArrayList<NameAndValue>();
        if (initvalue == null || initvalue.length() == 0) {
            return tempList;
        }
        // Form feeds, tabs and line breaks are removed so a value can span several lines in the
        // descriptor.
        initvalue = initvalue.replaceAll("\f|\t|\r|\n", "");
        String[] values = initvalue.split(";");
        for (int i = 0; i < values.length; i++) {
            // Only the first ':' splits name from value, so values may contain colons; an item
            // without ':' gives the name with an empty value.
            int location = values[i].indexOf(":");
            String cachename = "";
            String cachevalue = "";
            if (location == -1) {
                cachename = values[i].trim();
            } else {
                cachename = values[i].substring(0, location).trim();
                cachevalue = values[i].substring(location + 1).trim();
            }
            NameAndValue nameAndValue = new NameAndValue();
            if (CACHE_NAME_WHITE_LIST.contains(cachename)) {
                nameAndValue.setName(cachename);
                nameAndValue.setVlaue(cachevalue);
                tempList.add(nameAndValue);
            }
        }

        return tempList;
    }

    /**
     * Counts how often any of the given characters occurs in the text.
     */
    private int stringcounterforchar(String text, char[] chars) {
        // Null or empty text counts as 0; a "(.*)" group can capture an empty string.
        if (null == text || 0 == text.length()) {
            return 0;
        }
        if (chars == null || chars.length == 0) {
            return 0;
        }
        int counter = 0;
        // Sums the occurrences of all the given characters: "a/b.c" with '/' and '.' gives 2.
        for (int j = 0; j < chars.length; j++) {
            char current = chars[j];
            for (int i = 0; i < text.length(); i++) {
                if (current == text.charAt(i)) {
                    counter++;
                }
            }
        }
        return counter;

    }


}
