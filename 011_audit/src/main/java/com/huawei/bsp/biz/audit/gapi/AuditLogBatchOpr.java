package com.huawei.bsp.biz.audit.gapi;

import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.biz.audit.util.LocaleUtil;
import com.huawei.bsp.biz.audit.util.TraceIdUtil;
import com.huawei.cloudsop.sys.util.i18n.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of the BatchOperation log.
 */
public class AuditLogBatchOpr
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogBatchOpr.class);

    // sub message split flag
    private static final String SUB_LINE = "-";

    private static final String COLON_NEWLINE = ":\n";

    private static final String NEW_LINE = "\n";

    /**
     * Upper bound for one detail string, including the trace id prefix and any "N-M:\n" sub tag
     * added before logging.
     */
    private static final int MAX_DETAILS_LENGTH = 1024;

    /**
     * Characters kept free in every split length by getSplitLength, leaving room for the sub tag
     * such as "12-3:\n" put in front of each piece.
     */
    private static final int MUTIL_DETAILS_PERSIST_LENGTH = 10;

    /**
     * Length taken as the parameter placeholder in a resource message template, such as "{0}";
     * subtracting it leaves the fixed text around the rendered item list.
     */
    private static final int PARAM_FLAG_LEN = 3;

    /**
     * add record to Audit file, message will split if length of message exceed the 1024 characters limit.
     * 
     * @param headerDetail
     *            message description, do not contain the parameter types.
     * @param detailMap
     *            model data
     * @param auditLog
     *            Audit log information
     */
    public static void addAuditLog(String headerDetail, LinkedHashMap<String, List<String>> detailMap,
            AuditLog auditLog)
    {
        // An empty second header also makes the trace id prefix size be computed for one language
        // only.
        addAuditLogInternal(headerDetail, "", detailMap, auditLog);
    }

    /**
     * add record to Audit file, add detail and detailSecond while to include traceId.
     * 
     * @param headerDetail
     *            message description, do not contain the parameter types.
     * @param secondLanguageHeaderDetail
     *            for storing the second lang description.
     * @param detailMap
     *            model data
     * @param auditLog
     *            Audit log information before both lang are set
     */
    public static void addAuditLog(String headerDetail, String secondLanguageHeaderDetail,
            LinkedHashMap<String, List<String>> detailMap, AuditLog auditLog)
    {
        addAuditLogInternal(headerDetail, secondLanguageHeaderDetail, detailMap, auditLog);
    }

    // builds the details of both languages, splitting them into sub logs when they exceed the length limit
    private static void addAuditLogInternal(String headerDetail, String secondLanguageHeaderDetail,
            LinkedHashMap<String, List<String>> detailMap, AuditLog auditLog)
    {
        // Without an audit log there is nothing to clone, so nothing is logged.
        if (null == auditLog)
        {
            return;
        }
        // With no resources nothing is split: the header becomes the single detail in each
        // language.
        if (MapUtils.isEmpty(detailMap))
        {
            // if the map and detail is empty, log the audit log as it is
            if (StringUtils.isEmpty(headerDetail))
            {
                // Logged unchanged: no trace id is added and the details already set on the log
                // are kept.
                AuditLoggerSupport.addAuditLog(auditLog);
                return;
            }
            String[] detailList = {headerDetail};
            String[] detailListSecond = {secondLanguageHeaderDetail};
            addSubLogs(detailList, detailListSecond, auditLog);
            return;
        }

        // The prefix size depends on whether a second language detail will carry a trace id too;
        // every length budget below subtracts it.
        int traceIdMessageSize = TraceIdUtil.getTraceIdPrefixSize(StringUtils.isNotEmpty(secondLanguageHeaderDetail));

        // check detail is need split
        if (!isNeedSubLog(headerDetail, detailMap, traceIdMessageSize, false)
                && !isNeedSubLog(secondLanguageHeaderDetail, detailMap, traceIdMessageSize, true))
        {
            // detail need not split, set detail and detailSecond in one time.
            addSubLogs(combineLog(headerDetail, detailMap, false),
                    combineLog(secondLanguageHeaderDetail, detailMap, true), auditLog);
        }
        else
        {
            // set split Max length, and should add persistence the number of characters.
            int defaultSplitLength = getSplitLength(MAX_DETAILS_LENGTH, traceIdMessageSize);

            // Both languages are cut with the same length, but translated messages differ in
            // length, so the piece counts can differ.
            String[] subLogsDetail = getSubLogDetails(headerDetail, detailMap, defaultSplitLength, false);
            String[] subLogsDetailSecond = getSubLogDetails(secondLanguageHeaderDetail, detailMap, defaultSplitLength,
                    true);

            // The language with fewer pieces is cut again with a smaller length derived from its
            // own total, so that both aim at maxSplitNum pieces and detail i and detailSecond i
            // land in the same log. addSubLogs still gives "" to a language that has no piece at
            // an index.
            int maxSplitNum = Math.max(subLogsDetail.length, subLogsDetailSecond.length);
            if (subLogsDetail.length != maxSplitNum)
            {
                // if Default splitNum lesser than MaxSplitNum, create a new threshold to make sure
                // getSubLogDetails_second result is equal to getSubLogDetails_default,
                // solve the problem detail and detailSecond cannot correspond
                int maxLength = getSplitDetailMaxLen(Arrays.asList(subLogsDetail), maxSplitNum);
                int againSplitLength = getSplitLength(maxLength, traceIdMessageSize);
                subLogsDetail = getSubLogDetails(headerDetail, detailMap, againSplitLength, false);
            }
            if (subLogsDetailSecond.length != maxSplitNum)
            {
                // if SecondLang splitNum lesser than MaxSplitNum, create a new threshold to make sure
                // getSubLogDetails_second result is equal to getSubLogDetails_second,
                // solve the problem detail and detailSecond cannot correspond
                int maxLength = getSplitDetailMaxLen(Arrays.asList(subLogsDetailSecond), maxSplitNum);
                int againSplitLength = getSplitLength(maxLength, traceIdMessageSize);
                subLogsDetailSecond = getSubLogDetails(secondLanguageHeaderDetail, detailMap, againSplitLength, true);
            }
            addSubLogs(subLogsDetail, subLogsDetailSecond, auditLog);
        }
    }

    private static int getSplitLength(int maxLen, int traceIdMessageSize)
    {
        // Example with a trace id prefix of 40: 1024 - 3 - 10 - 40 = 971 characters per piece. The
        // result is never negative.
        return Math.max(maxLen - PARAM_FLAG_LEN - MUTIL_DETAILS_PERSIST_LENGTH - traceIdMessageSize, 0);
    }

    /**
     * return if detail need split.
     */
    private static boolean isNeedSubLog(String detail, LinkedHashMap<String, List<String>> detailMap,
            int traceIdMessageSize, boolean isSecondLanguage)
    {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(detail))
        {
            builder.append(detail);
        }
        Locale locale = isSecondLanguage ? LocaleUtil.getSecondLang() : LocaleUtil.getDefaultLang();
        for (Map.Entry<String, List<String>> entry : detailMap.entrySet())
        {
            builder.append(MessageUtil.getMessage(entry.getKey(), new Object[] {entry.getValue()},
                            locale));
            // Checked after each entry, so it returns on the first entry that pushes the total
            // past 1024 minus prefix minus placeholder length.
            if (builder.length() > (MAX_DETAILS_LENGTH - traceIdMessageSize - PARAM_FLAG_LEN))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Message split, as length of message description exceeds the 1024 characters limit, need to split, details
     * description as: resource collection split into small and small sub-collection, headerDetail description will
     * attached to each splited sub-collection
     * 
     * @param headerDetail
     *            message description, do not contain the parameter types.
     * @param detailMap
     *            model data
     * @param detailMaxLen
     *            max Length of message
     * @return resource collection
     */
    private static String[] getSubLogDetails(String headerDetail, LinkedHashMap<String, List<String>> detailMap,
            int detailMaxLen, boolean isSecondLanguage)
    {
        List<String> subLogsDetail = new ArrayList<String>();
        StringBuffer detailBuf = new StringBuffer();

        if (StringUtils.isNotEmpty(headerDetail))
        {
            detailBuf.append(headerDetail);
        }

        Set<Map.Entry<String, List<String>>> values = detailMap.entrySet();
        int resourceKeyNum = detailMap.size();
        int count = 0;
        Locale locale = isSecondLanguage ? LocaleUtil.getSecondLang() : LocaleUtil.getDefaultLang();
        for (Map.Entry<String, List<String>> entry : values)
        {
            // Each resource message starts on its own line, also right after the header.
            if (detailBuf.length() > 0 && !detailBuf.toString().endsWith(NEW_LINE))
            {
                detailBuf.append(NEW_LINE);
            }
            String key = entry.getKey();
            List<String> items = entry.getValue();
            String detail = MessageUtil.getMessage(key, new Object[] {items}, locale);

            // A message that fits is appended whole; the buffer is only flushed as a piece after
            // the last entry.
            if ((detailBuf.length() + detail.length()) <= detailMaxLen)
            {
                detailBuf.append(detail);

                if ((values.size() - 1) == count)
                {
                    subLogsDetail.add(detailBuf.toString());
                }
            }
            else
            {
                // Number of entries after this one, e.g. 0 for the last of three. getSubLogList
                // only flushes its final partial piece when this is 0; otherwise the next entry
                // keeps filling the same buffer.
                resourceKeyNum = values.size() - 1 - count;
                /*
                 * the total length of the detail of a resource (described by one API) is longer than detailMaxLen, need
                 * to split the parameters into multiple lists according to length limit of message. the split lists are
                 * as the same resource kinds, such as all instances, specifications, etc. do not merge to other
                 * resources.
                 */
                subLogsDetail.addAll(getSubLogList(detailBuf, key, items, resourceKeyNum, detailMaxLen, locale));
            }
            count++;
        }
        return subLogsDetail.toArray(new String[0]);
    }

    // splits the items of one resource key into sub details that fit into detailMaxLen
    private static List<String> getSubLogList(StringBuffer detailBuf, String key, List<String> items,
            int remainResourceKeyNum, int detailMaxLen, Locale locale)
    {
        // detailBuf belongs to the caller and is changed in place: full pieces are taken out of
        // it, and the last partial piece is left in it.
        List<String> subLogList = new ArrayList<String>();

        // Fixed text of the message without the placeholder; items render as List.toString, e.g.
        // "[vm1, vm2]".
        int itemNameLen = MessageUtil.getMessage(key, locale).length() - PARAM_FLAG_LEN;
        int count = 0;
        List<String> tmpItems = new ArrayList<String>();
        for (String item : items)
        {
            tmpItems.add(item);
            // Estimated length of the buffer plus the message holding the items taken so far.
            if ((detailBuf.length() + itemNameLen + tmpItems.toString().length()) > detailMaxLen)
            {
                // The item that overflowed is taken back, the piece is closed with the earlier
                // items, and the item starts the next piece.
                tmpItems.remove(item);
                detailBuf.append(MessageUtil.getMessage(key, new Object[] {tmpItems}, locale));
                subLogList.add(detailBuf.toString());

                detailBuf.setLength(0);

                tmpItems.clear();
                tmpItems.add(item);
            }

            // Last item: render the remaining items into the buffer.
            if (count == (items.size() - 1) && !tmpItems.isEmpty())
            {
                detailBuf.append(MessageUtil.getMessage(key, new Object[] {tmpItems}, locale));

                if (0 == remainResourceKeyNum)
                {
                    // all resources are processed, need to add log into subLogList.
                    subLogList.add(detailBuf.toString());
                }
            }
            count++;
        }
        return subLogList;
    }

    /**
     * combine parameters to a details description. translate each value collection of the map with a details
     * description of each operated target first, then combine them together.
     *
     * @param detail
     *            details description
     * @param detailMap
     *            resource collection
     * @return resource lists
     */
    private static String[] combineLog(String detail, LinkedHashMap<String, List<String>> detailMap,
            boolean isSecondLanguage)
    {
        // Used only when nothing needs splitting: one string with the header and every message on
        // separate lines.
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(detail))
        {
            builder.append(detail);
        }
        Locale locale = isSecondLanguage ? LocaleUtil.getSecondLang() : LocaleUtil.getDefaultLang();
        for (Map.Entry<String, List<String>> entry : detailMap.entrySet())
        {
            if (builder.length() > 0 && !builder.toString().endsWith(NEW_LINE))
            {
                builder.append(NEW_LINE);
            }
            builder.append(MessageUtil.getMessage(entry.getKey(), new Object[] {entry.getValue()},
                    locale));
        }
        return new String[] {builder.toString()};
    }

    /**
     * call addAuditLog one by one according to the number of sub-details.
     * 
     * @param subLogsDetail
     *            sub-details just are split from method getSubLogDetails()
     * @param subLogsDetailSecond
     *            sub-details just are split from method getSubLogDetails()
     * @param auditLog
     *            Audit log information
     */
    private static void addSubLogs(String[] subLogsDetail, String[] subLogsDetailSecond, AuditLog auditLog)
    {
        // The two arrays may differ in size; a language with no piece at an index gets "" for it.
        int loopSize = Math.max(subLogsDetail.length, subLogsDetailSecond.length);
        AuditLog tempLog;

        for (int loopIndex = 0; loopIndex < loopSize; loopIndex++)
        {
            try
            {
                // Each piece is logged as its own clone, so the passed auditLog is not changed
                // here. If cloning fails, that piece is skipped and the rest are still logged.
                tempLog = (AuditLog) auditLog.clone();
                tempLog.setDetail(getSubLogsDetail(subLogsDetail, loopIndex, false));
                tempLog.setDetailSecond(getSubLogsDetail(subLogsDetailSecond, loopIndex, true));
                AuditLoggerSupport.addAuditLog(tempLog);
            }
            catch (CloneNotSupportedException e)
            {
                LOGGER.error("clone audit exception");
            }
        }
    }

    /**
     * add detail tag to subDetail.
     * 
     * @param subLogsDetail
     *            sub-details just are split from method getSubLogDetails()
     * @param loopIndex
     *            sub-detail sequence
     * @return sub-detail with its tag, or empty string if there is no sub-detail at loopIndex
     */
    private static String getSubLogsDetail(String[] subLogsDetail, int loopIndex, boolean isSecondLanguage)
    {
        int subLogsDetailLength = subLogsDetail.length;
        if (subLogsDetailLength == 0 || loopIndex >= subLogsDetailLength)
        {
            return "";
        }

        // when detail size is one, no sub tags.
        if (subLogsDetailLength == 1)
        {
            // A single piece carries the trace id and no "1-1" tag.
            return TraceIdUtil.addTraceIdtoDetail(subLogsDetail[0], isSecondLanguage);
        }

        List<String> detailSubTags = getSubTagList(subLogsDetailLength);

        // Only the first piece carries the trace id; later pieces carry just their tag, e.g.
        // "3-2:\n".
        if (loopIndex == 0)
        {
            return TraceIdUtil.addTraceIdtoDetail(detailSubTags.get(loopIndex) + subLogsDetail[loopIndex], isSecondLanguage);
        }
        return detailSubTags.get(loopIndex) + subLogsDetail[loopIndex];
    }

    /**
     * E.g. subLogNum 3 gives "3-1:\n", "3-2:\n" and "3-3:\n".
     */
    private static List<String> getSubTagList(int subLogNum)
    {
        List<String> tagList = new LinkedList<String>();
        for (int i = 1; i <= subLogNum; i++)
        {
            // detail tag format is eg. [X-X:]
            tagList.add(subLogNum + SUB_LINE + i + COLON_NEWLINE);
        }
        return tagList;
    }

    public static void addAuditLog(AuditLog auditLog, List<String> detailLines)
    {
        // Without second language lines, each logged piece gets "" as its second detail.
        addAuditLogInternal(auditLog, detailLines, Collections.emptyList());
    }

    public static void addAuditLog(AuditLog auditLog, List<String> detailLines, List<String> secondLanguageDetailLines)
    {
        addAuditLogInternal(auditLog, detailLines, secondLanguageDetailLines);
    }

    /**
     * @param auditLog Audit log information
     * @param detailLines detail message lines
     * @param secondLanguageDetailLines detail message lines for second language
     */
    private static void addAuditLogInternal(AuditLog auditLog, List<String> detailLines, List<String> secondLanguageDetailLines)
    {
        int traceIdMessageSize = TraceIdUtil.getTraceIdPrefixSize(CollectionUtils.isNotEmpty(secondLanguageDetailLines));

        // This budget adds the tag's ":\n" length back. With a prefix of 40: 1024 + 2 - 3 - 10 -
        // 40 = 973.
        int itemMaxLength = getSplitLength(MAX_DETAILS_LENGTH + COLON_NEWLINE.length(), traceIdMessageSize);

        // Splitting happens when either language alone exceeds the limit; both are then cut so
        // pieces stay paired by index.
        if (needSubLog(detailLines, traceIdMessageSize) || needSubLog(secondLanguageDetailLines, traceIdMessageSize))
        {
            List<String> detailLineList = buildMutilLogDetail(detailLines, itemMaxLength);
            List<String> secondLanguageDetailLineList = buildMutilLogDetail(secondLanguageDetailLines, itemMaxLength);

            int maxSplitNum = Math.max(detailLineList.size(), secondLanguageDetailLineList.size());
            if (detailLineList.size() != maxSplitNum)
            {
                // if detailLineList splitNum is lesser than MaxSplitNum,
                // make sure maxLength between length of detailLineList and secondLanguageDetailLineList is equal.
                int maxLength = getSplitDetailMaxLen(detailLineList, maxSplitNum);
                int againSplitLength = getSplitLength(maxLength + COLON_NEWLINE.length(), traceIdMessageSize);
                // A zero length is not used, because ensureDetails steps by it and would not
                // advance; the earlier split is kept instead.
                if (againSplitLength > 0)
                {
                    detailLineList = buildMutilLogDetail(detailLines, againSplitLength);
                }
            }
            if (secondLanguageDetailLineList.size() != maxSplitNum)
            {
                int maxLength = getSplitDetailMaxLen(secondLanguageDetailLineList, maxSplitNum);
                int againSplitLength = getSplitLength(maxLength + COLON_NEWLINE.length(), traceIdMessageSize);
                if (againSplitLength > 0)
                {
                    secondLanguageDetailLineList = buildMutilLogDetail(secondLanguageDetailLines, againSplitLength);
                }
            }
            addMutilLog(auditLog, detailLineList, secondLanguageDetailLineList);
        }
        else
        {
            // No split: one joined detail per language.
            addMutilLog(auditLog, buildLogDetail(detailLines), buildLogDetail(secondLanguageDetailLines));
        }
    }

    // returns whether the joined detail lines exceed the length limit
    private static boolean needSubLog(List<String> detailLines, int traceIdMessageSize)
    {
        if (CollectionUtils.isEmpty(detailLines))
        {
            return false;
        }

        // Counts the joined length. Empty lines are skipped, and each line after the first costs
        // one more character for "\n".
        int totalLength = 0;
        for (String line : detailLines)
        {
            if (StringUtils.isEmpty(line))
            {
                continue;
            }

            if (totalLength == 0)
            {
                totalLength += line.length();
            }
            else
            {
                totalLength += NEW_LINE.length() + line.length();
            }

            // No tag reserve here, since a detail that is not split gets no tag.
            if (totalLength > (MAX_DETAILS_LENGTH - traceIdMessageSize))
            {
                return true;
            }
        }
        return false;
    }

    private static List<String> buildLogDetail(List<String> detailLines)
    {
        // A null or empty list gives no piece; a list of only empty lines gives one "" piece.
        if (CollectionUtils.isEmpty(detailLines))
        {
            return Collections.emptyList();
        }
        StringBuilder sb = new StringBuilder();
        for (String line : detailLines)
        {
            if (StringUtils.isEmpty(line))
            {
                continue;
            }
            if (sb.length() == 0)
            {
                sb.append(line);
            }
            else
            {
                sb.append(NEW_LINE).append(line);
            }
        }
        return Collections.singletonList(sb.toString());
    }

    // joins the detail lines into details no longer than itemMaxLength
    private static List<String> buildMutilLogDetail(List<String> detailLines, int itemMaxLength)
    {
        if (CollectionUtils.isEmpty(detailLines))
        {
            return Collections.emptyList();
        }
        // Lines longer than itemMaxLength are cut first, so each chunk fits in a piece on its own.
        // itemMaxLength must be above 0.
        List<String> safeList = ensureDetails(detailLines, itemMaxLength);

        StringBuilder sbBuilder = new StringBuilder();
        List<String> auditLogDetails = new ArrayList<String>();
        for (String line : safeList)
        {
            if (sbBuilder.length() == 0)
            {
                sbBuilder.append(line);
                continue;
            }

            // Lines are packed in order and joined by "\n"; a line that would pass the limit
            // starts a new piece.
            if (sbBuilder.length() + NEW_LINE.length() + line.length() > itemMaxLength)
            {
                auditLogDetails.add(sbBuilder.toString());

                sbBuilder.setLength(0);
                sbBuilder.append(line);
            }
            else
            {
                sbBuilder.append(NEW_LINE).append(line);
            }
        }

        if (sbBuilder.length() > 0)
        {
            auditLogDetails.add(sbBuilder.toString());
        }
        return auditLogDetails;
    }

    private static void addMutilLog(AuditLog auditLog, List<String> detailLines, List<String> secondLanguageDetailLines)
    {
        // With both lists empty the loop does not run and no log is written.
        int loopSize = Math.max(detailLines.size(), secondLanguageDetailLines.size());
        AuditLog tempLog;

        for (int loopIndex = 0; loopIndex < loopSize; loopIndex++)
        {
            try
            {
                // A clone per piece keeps the caller's log unchanged; a failed clone drops only
                // that piece.
                tempLog = (AuditLog) auditLog.clone();
                tempLog.setDetail(getMutilLogDetail(detailLines, loopIndex, false));
                tempLog.setDetailSecond(getMutilLogDetail(secondLanguageDetailLines, loopIndex, true));

                AuditLoggerSupport.addAuditLog(tempLog);
            }
            catch (CloneNotSupportedException e)
            {
                LOGGER.error("clone audit exception");
            }
        }
    }

    // returns the detail at loopIndex with its sub log header, or empty string if there is none
    private static String getMutilLogDetail(List<String> detailLines, int loopIndex, boolean isSecondLanguage)
    {
        int detailLength = detailLines.size();
        if (detailLength == 0 || loopIndex >= detailLength)
        {
            return "";
        }

        if (detailLength == 1)
        {
            return TraceIdUtil.addTraceIdtoDetail(detailLines.get(0));
        }
        // Only the first piece gets the trace id; every piece gets a tag such as "2-1:\n".
        if (loopIndex == 0)
        {
            return TraceIdUtil.addTraceIdtoDetail(getSubLogHeader(detailLines.size(), loopIndex + 1) + detailLines.get(loopIndex), isSecondLanguage);
        }
        return getSubLogHeader(detailLines.size(), loopIndex + 1) + detailLines.get(loopIndex);
    }

    private static String getSubLogHeader(int total, int index)
    {
        // format is [1-1:\n]
        return total + SUB_LINE + index + COLON_NEWLINE;
    }

    /**
     * Empty and null lines are dropped. E.g. itemMaxLength 1000 cuts a 2500-character line into
     * 1000, 1000 and 500, without regard to word boundaries.
     */
    private static List<String> ensureDetails(List<String> detailLines, int itemMaxLength)
    {
        List<String> safeList = new ArrayList<String>();
        for (String line : detailLines)
        {
            if (StringUtils.isEmpty(line))
            {
                continue;
            }

            for (int startIndex = 0; startIndex < line.length(); startIndex = startIndex + itemMaxLength)
            {
                if (startIndex + itemMaxLength > line.length())
                {
                    safeList.add(line.substring(startIndex));
                }
                else
                {
                    safeList.add(line.substring(startIndex, startIndex + itemMaxLength));
                }
            }
        }
        return safeList;
    }

    /**
     * Sums the lengths of the language with fewer pieces and spreads them over num - 1 gaps, e.g.
     * a total of 1800 with num 3 gives 899. Callers pass a num above the list size, so num is at
     * least 1; a num of 1 falls back to 1024.
     */
    private static int getSplitDetailMaxLen(List<String> detailLines, int num)
    {
        int detailLength = 0;
        for (String detailLine : detailLines)
        {
            detailLength += detailLine.length();
        }

        if (num != 1)
        {
            // subtract (num - 1) times character "\n", each char length is one.
            return detailLength / (num - 1) - 1;
        }
        else
        {
            return MAX_DETAILS_LENGTH;
        }

    }
}
