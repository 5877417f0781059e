package com.prinono.menu.ui.lcdui;

import com.prinono.ServiceConnection;
import com.prinono.config.AppConfig;
import com.prinono.menu.MenuItem;
import com.prinono.menu.MenuManager;
import com.prinono.menu.Notice;
import com.prinono.menu.OptionItem;
import com.prinono.menu.ResultItem;
import com.prinono.menu.RootMenuItem;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenNavigator {

	private MenuManager controller;

	private ListScreen list;

	private ProgressForm form;

	private NoticeForm notice;

	private Displayable current;

	private MIDlet midlet;

	public ScreenNavigator(ServiceConnection listener, MIDlet midlet2) {
		this(listener, midlet2, AppConfig.load(midlet2));
	}

	private ScreenNavigator(ServiceConnection listener, MIDlet midlet2,
			AppConfig config) {
		midlet = midlet2;
		controller = MenuManager.forListener(listener, config);
		list = new ListScreen(this);
		form = new ProgressForm(this);
		notice = new NoticeForm(this);
	}

	final Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	public final void showMain(Displayable main) {
		MenuItem command;

		current = main;
		// Root item (id 0) is stepped forward before showing.
		if ((command = controller.getActiveItem()).getId() == 0) {
			command = ((RootMenuItem) command).advance();
		}
		display(command);
	}

	/**
	 * Acts only when the active item is the root; otherwise nothing changes, including current.
	 */
	public final void showRetry(Displayable main) {
		MenuItem command;

		if ((command = controller.getActiveItem()).getId() == 0) {
			current = main;
			display(((RootMenuItem) command).goBack());
		}
	}

	/**
	 * Like showMain, except the root item is reset rather than advanced.
	 */
	public final void showSecondary(Displayable secondary) {
		MenuItem command;

		current = secondary;
		if ((command = controller.getActiveItem()).getId() == 0) {
			command = ((RootMenuItem) command).reset();
		}
		display(command);
	}

	// Item ids: 0 = root, 1 = option list, 2 = progress, 3 = notice
	final void display(MenuItem command) {
		Displayable next = null;

		if (command.getId() == 0) {
			next = current;
		} else {
			if (command.getId() == 3) {
				Notice notice2 = (Notice) command;

				// show() has to come before scheduleTimeout(), because show() creates the task
				// that gets scheduled.
				notice.show(notice2);
				next = notice;
				notice.scheduleTimeout();

				if (notice2.getLevel() == 0) {
					AlertType.INFO.playSound(Display.getDisplay(midlet));
				} else if (notice2.getLevel() == 1) {
					AlertType.WARNING.playSound(Display.getDisplay(midlet));
				}
			} else if (command.getId() == 2) {
				ResultItem result = (ResultItem) command;

				form.showDetail(result);
				next = form;
			} else if (command.getId() == 1) {
				OptionItem options = (OptionItem) command;

				list.showList(options);
				next = list;
			} else {
				throw new IllegalArgumentException();
			}
		}
		Display.getDisplay(midlet).setCurrent(next);
	}
}
