/*
 * Shows an option item as an implicit LCDUI list and turns commands into navigation. showList
 * fills the list from the item's labels and refreshes the select and back commands. commandAction
 * asks the option item for the next menu item and hands it to the navigator.
 */
package com.prinono.menu.ui.lcdui;

import com.prinono.menu.MenuItem;
import com.prinono.menu.OptionItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class ListScreen extends List implements CommandListener {
	private ScreenNavigator owner;
	private OptionItem optionItem;
	private Command selectCommand;
	private Command backCommand;

	public ListScreen(ScreenNavigator screens) {
		super("", List.IMPLICIT);
		owner = screens;
		setCommandListener(this);
	}

	public final void showList(OptionItem options) {
		String[] labels;

		optionItem = options;
		setTitle(options.getText());
		deleteAll();
		labels = options.getOptions();
		for (int i = 0; i < labels.length; i++) {
			append(labels[i], null);
		}
		// Commands are rebuilt only when missing or when the localized label has changed, so
		// repeated calls keep the same Command objects.
		if (selectCommand == null
				|| !selectCommand.getLabel().equals(OptionItem.getDefaultLabel())) {
			if (selectCommand != null) {
				removeCommand(selectCommand);
			}
			selectCommand = new Command(OptionItem.getDefaultLabel(),
					Command.SCREEN, 0);
			setSelectCommand(selectCommand);
		}
		if (backCommand == null || !backCommand.getLabel().equals(options.getLabel())) {
			if (backCommand != null) {
				removeCommand(backCommand);
			}
			backCommand = new Command(options.getLabel(), Command.BACK, 1);
			addCommand(backCommand);
		}
	}

	public final void commandAction(Command cmd, Displayable source) {
		MenuItem next = null;

		if (cmd == backCommand) {
			next = optionItem.getNext();
		} else if (cmd == selectCommand) {
			int selected;

			// getSelectedIndex returns -1 on an empty list, and select then does nothing.
			if ((selected = getSelectedIndex()) >= 0) {
				next = optionItem.selectOption(selected);
			}
		}
		if (next != null) {
			owner.display(next);
		}
	}
}
