/*
 * Static checks on list-query parameters that throw InvalidParameterException with a
 * CommonErrorCode at the first broken rule. Sort clauses are capped at three, filter clauses at
 * ten, and paging needs a page size between 0 and a caller-given maximum plus a non-negative start
 * index.
 */
package com.elverel.domain.shared;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

import java.util.List;

public class SharedParameterValidator
{
    private static final int MAX_NUMBER_SORT_ORDER_CLAUSES = 3;
    private static final int MAX_NUMBER_FILTER_CLAUSES = 10;

    public static void validateSortOrderClauses(List<SortOrderClause> sortOrderClauses)
    {
        // Exactly three clauses pass; a fourth fails.
        if (sortOrderClauses.size() > MAX_NUMBER_SORT_ORDER_CLAUSES)
        {
            throw new InvalidParameterException(CommonErrorCode.INVALID_NUMBER_ORDER_CLAUSES, "There can be at most " + MAX_NUMBER_SORT_ORDER_CLAUSES + " order clauses.");
        }
    }

    public static void validateFilterParams(FilterParams filterParams)
    {
        // Reads clauses directly, so filterParams and its list must be non-null.
        if (filterParams.clauses.size() > MAX_NUMBER_FILTER_CLAUSES)
        {
            throw new InvalidParameterException(CommonErrorCode.INVALID_NUMBER_FILTER_CLAUSES, "There can be at most " + MAX_NUMBER_FILTER_CLAUSES + " filter clauses");
        }
    }

    public static void validatePagingParams(PagingParams pagingParams, int maxPageSize)
    {
        // A null maxItems is rejected; with maxPageSize 50, values 0 through 50 pass and 51 fails.
        if (pagingParams.maxItems == null || (pagingParams.maxItems.intValue() < 0 || pagingParams.maxItems.intValue() > maxPageSize))
        {
            throw new InvalidParameterException(CommonErrorCode.INVALID_PAGE_SIZE, "There must be 0 or more, and at most " + maxPageSize + " items in a page.");
        }

        // A missing start index counts as 0, which passes the check below.
        int startIndex = pagingParams.startIndex == null ? 0 : pagingParams.startIndex.intValue();

        if (startIndex < 0)
        {
            throw new InvalidParameterException(CommonErrorCode.INVALID_START_INDEX, "The start index must be greater than zero.");
        }
    }
}
