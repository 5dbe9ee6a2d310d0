package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.biz.common.model.PaginationData;

import java.util.List;

public final class PageUtil {

    private PageUtil() {
    }

    /**
     * Count total page number.
     *
     * @param totalNumber
     *            total element count
     * @param pageSize
     *            page size
     * @return total page number
     */
    public static int countTotalPage(int totalNumber, int pageSize) {
        int tmpTotalNumber = Math.max(totalNumber, 0);
        int tmpPageSize = Math.max(pageSize, 1);
        // Ceiling division. Negative totals count as 0 and page sizes below 1 as 1, so 101 items
        // at size 10 give 11 pages.
        return (tmpTotalNumber + tmpPageSize - 1) / tmpPageSize;
    }

    /**
     * Pagination of allData.
     *
     * @param allData
     *            data to page
     * @param pageSize
     *            page size
     * @param pageNo
     *            current page no
     * @param <T>
     *            data type
     * @return pagination data, with the data of one page of excerpt from allData
     */
    public static <T> PaginationData<T> page(final List<T> allData, int pageSize, int pageNo) {
        int totalNum = allData.size();
        pageSize = Math.max(pageSize, 1);
        if (totalNum == 0) {
            // Empty input gives currentPage 1 with 0 pages and null data.
            return new PaginationData<T>(0, 0, pageSize, 1, null);
        }
        int totalPage = countTotalPage(totalNum, pageSize);
        pageNo = Math.max(pageNo, 1);
        // pageNo is clamped into [1, totalPage]: 25 items at size 10 with pageNo 9 give page 3,
        // elements 20 to 24.
        pageNo = Math.min(pageNo, totalPage);
        int start = Math.multiplyExact(pageNo - 1, pageSize);
        int end = Math.min(Math.addExact(start, pageSize), totalNum);
        // subList returns a view backed by allData, not a copy.
        List<T> objectList = allData.subList(start, end);
        return new PaginationData<>(totalNum, totalPage, pageSize, pageNo, objectList);
    }

    /**
     * Check param is in range.
     *
     * @param pageSize
     *            page size
     * @param pageNo
     *            current page no
     * @return true if param is in range, or else return false
     */
    public static boolean checkParam(int pageSize, int pageNo) {
        // Accepts page sizes 5 to 100 inclusive and page numbers from 1.
        return pageSize <= 100 && pageSize >= 5 && pageNo > 0;
    }
}
