package com.garrotor.capi;

/**
 * Task that records a page view in the content model.
 */
class ReportPageViewTask extends AbstractVerveTask<Void> {
	private final PageView pageView;

	public ReportPageViewTask(final PageView pageView) {
		this.pageView = pageView;
	}

	@Override
	public Void call() throws Exception {
		getContentModel().addPageView(pageView);
		return null;
	}

	@Override
	public void finishedSuccessfully(Void result) {

	}

	@Override
	public void failed(Exception e) {

	}
}
