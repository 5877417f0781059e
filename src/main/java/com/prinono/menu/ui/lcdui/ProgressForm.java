/*
 * Shows a running ResultItem as a form with a status text and an endless gauge, and registers
 * itself as that item's listener. onText and onItem do not change the screen themselves; they
 * queue SetTextTask and ShowResultTask through callSerially, so the change happens on the
 * display's event thread. The cancel command, added only when the item has a next item, navigates
 * to current's continueItem.
 */
package com.prinono.menu.ui.lcdui;

import com.prinono.menu.MenuItem;
import com.prinono.menu.MenuListener;
import com.prinono.menu.ResultItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class ProgressForm extends Form implements MenuListener, CommandListener {
	private ScreenNavigator owner;
	private StringItem statusItem;
	private Gauge gauge;
	private Command command;
	private ResultItem current;

	public ProgressForm(ScreenNavigator screens) {
		super("");
		owner = screens;
		statusItem = new StringItem(null, null);
		statusItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
				| Item.LAYOUT_LEFT);
		append(statusItem);
		gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
				| Item.LAYOUT_BOTTOM | Item.LAYOUT_CENTER);
		append(gauge);
		setCommandListener(this);
	}

	public final void showDetail(ResultItem item) {
		current = item;
		setTitle(item.getText());
		if (command != null) {
			removeCommand(command);
		}
		// The command is rebuilt only when missing or when the localized label changed, and it is
		// removed first, so an item without a next item shows no cancel.
		if (command == null || !command.getLabel().equals(ResultItem.getLabel())) {
			command = new Command(ResultItem.getLabel(), Command.CANCEL, 1);
		}
		if (item.hasNext()) {
			addCommand(command);
		}
		// current, set above, is the item that onItem and commandAction later read.
		item.setListener(this);
	}

	public final void onText(String message) {
		owner.getDisplay().callSerially(new SetTextTask(this, message));
	}

	public final void onItem(ResultItem item) {
		MenuItem result;

		// The screen shown comes from current's switchToResult(), queued for the event thread.
		result = current.switchToResult();
		owner.getDisplay().callSerially(new ShowResultTask(this, result));
	}

	public final void commandAction(Command cmd, Displayable source) {
		MenuItem next = null;

		if (cmd == this.command) {
			// continueItem may return null, and the form then stays on screen.
			next = current.continueItem();
		}
		if (next != null) {
			owner.display(next);
		}
	}

	/**
	 * These static accessors let SetTextTask and ShowResultTask reach the private fields.
	 */
	static StringItem getStatusItem(ProgressForm form) {
		return form.statusItem;
	}

	static ScreenNavigator getOwner(ProgressForm form) {
		return form.owner;
	}
}
