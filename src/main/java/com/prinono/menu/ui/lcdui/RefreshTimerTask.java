/*
 * Fires on the shared Timer thread when a notice times out and only queues the dismissal onto the
 * display's event thread through NoticeForm.postDismiss.
 */
package com.prinono.menu.ui.lcdui;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {

	private final NoticeForm notice;

	RefreshTimerTask(NoticeForm notice2) {
		notice = notice2;
	}

	public final void run() {
		NoticeForm.postDismiss(notice);
	}

}
