package com.norteksoft.product.orm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's page of query results: page number (from 1), page size, the rows and
 * the total count.
 */
public class Page<T> {
	private int pageNo = 1;
	private int pageSize = 20;
	private List<T> result = new ArrayList<T>();
	private long totalCount;

	public Page() {
	}

	public Page(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public List<T> getResult() {
		return result;
	}

	public void setResult(List<T> result) {
		this.result = result;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
