package com.huawei.bsp.biz.common.model;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represent a page.
 *
 * @param <T> data type
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaginationData<T> {

    private int totalNum;

    private int totalPageNo;

    private int pageSize;

    private int currentPage;

    private Collection<T> data;

    /**
     * Build a pagination data instance without data.
     * 
     * @param pageSize
     *            page size
     */
    public PaginationData(int pageSize) {
        // Empty page: data stays null, not an empty collection.
        this.currentPage = 0;
        this.pageSize = pageSize;
        this.totalNum = 0;
        this.totalPageNo = 0;
    }

    /**
     * Build a pagination data instance.
     * 
     * @param totalNum
     *            total element count
     * @param pageSize
     *            page size
     * @param currentPage
     *            current page no
     * @param pageData
     *            a page of data
     */
    public PaginationData(final int totalNum, final int pageSize, final int currentPage, final Collection<T> pageData) {
        // Total page count is derived here, not passed in.
        this(totalNum, countTotalPage(totalNum, pageSize), pageSize, currentPage, pageData);
    }

    /**
     * Ceiling division that clamps negative totals to 0 and page sizes below 1 to 1, for example
     * 21 items at size 10 give 3 pages. Same result as PageUtil.countTotalPage.
     */
    private static int countTotalPage(int totalNumber, int pageSize) {
        int tmpTotalNumber = Math.max(totalNumber, 0);
        int tmpPageSize = Math.max(pageSize, 1);
        int totalPage = tmpTotalNumber / tmpPageSize;
        int surplus = tmpTotalNumber % tmpPageSize;
        if (surplus > 0) {
            totalPage++;
        }
        return totalPage;
    }
}
