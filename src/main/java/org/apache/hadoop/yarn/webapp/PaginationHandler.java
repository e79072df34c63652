/*
 * Works out which slice of a row set makes up the current page, and builds the header text,
 * neighbour page numbers and jump-box markup for the page links. All results come from the page
 * size, the total row count and the requested page number fixed in the constructor. getSubList
 * expects a set whose size equals the totalCount that was passed in.
 */
package org.apache.hadoop.yarn.webapp;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Splits a sorted set of rows into pages of a fixed size. A page number that is empty or not a
 * number gives the first page; one out of range is moved to the nearest page.
 */
public class PaginationHandler<T> {

  private final int pageSize;
  private final int totalCount;
  private final int maxPage;
  private final int page;

  public PaginationHandler(int pageSize, int totalCount, String pageNumber) {
    this.pageSize = pageSize;
    this.totalCount = totalCount;
    // Ceiling division, kept at 1 or more so that zero rows still give one page. For example, 7
    // rows in pages of 3 gives (7 + 2) / 3 = 3.
    this.maxPage = Math.max(1, (totalCount + pageSize - 1) / pageSize);
    int requested = 1;
    try {
      // A null page number throws NullPointerException on trim, and text such as "x" throws
      // NumberFormatException; both leave page 1.
      requested = Integer.parseInt(pageNumber.trim());
    } catch (NullPointerException | NumberFormatException e) {
      // no page number given: first page
    }
    // Clamps to the range 1 to maxPage, so "9" with 3 pages shows page 3 and "0" shows page 1.
    this.page = Math.min(Math.max(requested, 1), maxPage);
  }

  public String setHeader(String prefix) {
    int first = (page - 1) * pageSize;
    // For page 2 of 7 rows in pages of 3, first is 3, giving "4 to 6 out of 7"; the last page ends
    // at totalCount instead of first + pageSize.
    return prefix + (first + 1) + " to " + Math.min(first + pageSize, totalCount)
        + " out of " + totalCount;
  }

  public int prevPage() {
    return Math.max(page - 1, 1);
  }

  public int nextPage() {
    return Math.min(page + 1, maxPage);
  }

  public int getMaxPage() {
    return maxPage;
  }

  public String getPageStyle() {
    return "width: 60px; margin-left: 8px; border: 1px solid #999";
  }

  public String getScript() {
    // Clicking an a.goto link appends the jump_to box's value to the link's href, so that href
    // must end just before the page number.
    return "$('a.goto').click(function() {"
        + " window.location.href = $(this).attr('href') + $('input.jump_to').val();"
        + " return false; });";
  }

  public List<T> getSubList(SortedSet<T> rows) {
    List<T> all = new ArrayList<T>(rows);
    int first = (page - 1) * pageSize;
    // With 7 rows on page 3, first is 6 and the slice is subList(6, 7). A rows set smaller than
    // totalCount could make first exceed its size and throw.
    return all.subList(first, Math.min(first + pageSize, all.size()));
  }
}
