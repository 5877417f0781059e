/*
 * Queued through callSerially by ProgressForm.onItem, it asks the form's navigator to display the
 * item chosen as the result, so the screen switch happens on the display's event thread.
 */
package com.prinono.menu.ui.lcdui;

import com.prinono.menu.MenuItem;

final class ShowResultTask implements Runnable {

	private final MenuItem result;
	private final ProgressForm owner;

	ShowResultTask(ProgressForm owner, MenuItem result2) {
		this.owner = owner;
		result = result2;
	}

	public final void run() {
		ProgressForm.getOwner(owner).display(result);
	}

}
