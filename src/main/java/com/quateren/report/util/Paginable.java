/*
 * Plain holder for the three paging values of IPaginable. The setters store any int as given, so a
 * zero or negative page size and an offset past the total are all kept without checks. All three
 * values start at zero.
 */
package com.quateren.report.util;

public class Paginable implements IPaginable {

    private int currentPageOffset;
    private int numTotalItems;
    private int numItemsPerPage;

    public int getCurrentPageOffset() {
        return currentPageOffset;
    }


    public void setCurrentPageOffset(int currentPageOffset) {
        this.currentPageOffset = currentPageOffset;
    }


    public int getNumItemsPerPage() {
        return numItemsPerPage;
    }


    public void setNumItemsPerPage(int numItemsPerPage) {
        this.numItemsPerPage = numItemsPerPage;
    }


    public int getNumTotalItems() {
        return numTotalItems;
    }


    public void setNumTotalItems(int numTotalItems) {
        this.numTotalItems = numTotalItems;
    }
}
