/*
 * Get and set pairs for three paging values: the current page offset, the number of items per page
 * and the total item count.
 */
package com.quateren.report.util;

public interface IPaginable {

    public int getCurrentPageOffset();


    public void setCurrentPageOffset(int currentPageOffset);


    public int getNumItemsPerPage();


    public void setNumItemsPerPage(int numItemsPerPage);


    public int getNumTotalItems();


    public void setNumTotalItems(int numTotalItems);

}
