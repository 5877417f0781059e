/*
 * Runs on the display's event thread, via callSerially, and dismisses the notice form there,
 * moving on to its next item.
 */
package com.prinono.menu.ui.lcdui;

final class RefreshTask implements Runnable {

	private final NoticeForm notice;

	RefreshTask(NoticeForm notice2) {
		notice = notice2;
	}

	public final void run() {
		NoticeForm.dismissNow(notice);
	}

}
