package com.welderex.api;

public abstract class PagedRequestBase {
	protected String requestTag = PagedRequestBase.class.getSimpleName();
	
	
	public int pageSize = 20;
	public int startId = 0;
	public int pageCursor = pageSize;
	public int loadMode = 0;

	/** Extra attempts after a failed request before onError is called. */
	public int maxRetries = 0;
	
	private Object[] extras = null;
	
	protected abstract void hideLoading();
	protected abstract void showLoading();
	public abstract void onError();
	
	public PagedRequestBase(String requestTag)
	{
		this.requestTag = requestTag;
	}
	
	// A load mode of 1 advances to the next page; any other value restarts from the first page.
	protected void updatePaging(int loadMode)
	{
		if (loadMode == 1)
		{
			startId = pageCursor;
			pageCursor += pageSize;
		} else {
			startId = 0;
			pageCursor = pageSize;
		}
		
		this.loadMode = loadMode;
	}
	
	public abstract void onDataLoaded(Object container);

	public void setExtras(Object[] extras) {
		this.extras = extras;
	}

	public Object[] getExtras() {
		return extras;
	}
}
