/*
 * Queued through callSerially by ProgressForm.onText, it writes the given text into the form's
 * status item on the display's event thread.
 */
package com.prinono.menu.ui.lcdui;

final class SetTextTask implements Runnable {

	private final String text;
	private final ProgressForm owner;

	SetTextTask(ProgressForm owner, String text) {
		this.owner = owner;
		this.text = text;
	}

	public final void run() {
		ProgressForm.getStatusItem(owner).setText(text);
	}

}
