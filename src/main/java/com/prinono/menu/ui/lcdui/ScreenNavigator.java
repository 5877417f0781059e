/*
 * Maps menu items to LCDUI screens. One list, one progress form and one notice form are built once
 * and reused; display picks among them by item kind and makes the choice current. The three show
 * methods record the application's own screen in current, which display shows for root items, and
 * first let the active root item advance, report a lost connection or reset. Notices also get a
 * sound by level and start their timeout.
 */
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

	private MenuManager manager;

	private ListScreen list;

	private ProgressForm form;

	private NoticeForm noticeForm;

	private Displayable current;

	private MIDlet midlet;

	public ScreenNavigator(ServiceConnection listener, MIDlet midlet2) {
		this(listener, midlet2, AppConfig.load(midlet2));
	}

	private ScreenNavigator(ServiceConnection listener, MIDlet midlet2,
			AppConfig config) {
		midlet = midlet2;
		manager = MenuManager.forConnection(listener, config);
		list = new ListScreen(this);
		form = new ProgressForm(this);
		noticeForm = new NoticeForm(this);
	}

	final Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	public final void showMain(Displayable main) {
		MenuItem item;

		current = main;
		// A root item is asked to advance; any other active item is shown as it is.
		if ((item = manager.getActiveItem()).getKind() == 0) {
			item = ((RootMenuItem) item).advance();
		}
		display(item);
	}

	public final void showRetry(Displayable main) {
		MenuItem item;

		// Only a root item reacts; otherwise nothing is shown, and current keeps its old screen.
		if ((item = manager.getActiveItem()).getKind() == 0) {
			current = main;
			display(((RootMenuItem) item).reportConnectionLost());
		}
	}

	public final void showSecondary(Displayable secondary) {
		MenuItem item;

		current = secondary;
		if ((item = manager.getActiveItem()).getKind() == 0) {
			item = ((RootMenuItem) item).reset();
		}
		display(item);
	}

	// Item kinds: 0 = root, 1 = option list, 2 = progress, 3 = notice
	final void display(MenuItem item) {
		Displayable next = null;

		if (item.getKind() == 0) {
			next = current;
		} else {
			if (item.getKind() == 3) {
				Notice noticeItem = (Notice) item;

				noticeForm.show(noticeItem);
				next = noticeForm;
				noticeForm.scheduleTimeout();

				// Levels other than 0 and 1 play no sound.
				if (noticeItem.getLevel() == 0) {
					AlertType.INFO.playSound(Display.getDisplay(midlet));
				} else if (noticeItem.getLevel() == 1) {
					AlertType.WARNING.playSound(Display.getDisplay(midlet));
				}
			} else if (item.getKind() == 2) {
				ResultItem result = (ResultItem) item;

				form.showDetail(result);
				next = form;
			} else if (item.getKind() == 1) {
				OptionItem options = (OptionItem) item;

				list.showList(options);
				next = list;
			} else {
				throw new IllegalArgumentException();
			}
		}
		Display.getDisplay(midlet).setCurrent(next);
	}
}
