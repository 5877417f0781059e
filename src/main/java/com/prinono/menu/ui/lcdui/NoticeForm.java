/*
 * Shows a Notice as a form with a close command and closes it either on that command or after the
 * notice's timeout. On timeout, RefreshTimerTask calls postDismiss, which queues a RefreshTask on
 * the event thread through callSerially; that task calls dismiss. show must run before
 * scheduleTimeout, because it creates the task that scheduleTimeout hands to the shared timer.
 */
package com.prinono.menu.ui.lcdui;

import com.prinono.menu.MenuItem;
import com.prinono.menu.Notice;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class NoticeForm extends Form implements CommandListener {
	private ScreenNavigator owner;
	private StringItem textItem;
	private Notice notice;
	private Command closeCommand = null;
	/**
	 * One Timer is shared by all forms, so a single background thread serves every timeout.
	 */
	private static Timer timer = new Timer();
	private TimerTask timeoutTask;

	public NoticeForm(ScreenNavigator screens) {
		super("");
		owner = screens;
		textItem = new StringItem(null, null);
		textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
				| Item.LAYOUT_LEFT);
		append(textItem);
		setCommandListener(this);
	}

	public final void show(Notice notice2) {
		notice = notice2;
		if (closeCommand != null) {
			removeCommand(closeCommand);
		}
		if (closeCommand == null
				|| !closeCommand.getLabel().equals(Notice.getAlertLabel())) {
			closeCommand = new Command(Notice.getAlertLabel(),
					Command.OK, 0);
		}
		// A fresh task each time, because a TimerTask that has been scheduled once cannot be
		// scheduled again. The task of the notice shown before is cancelled, so only one fires.
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		timeoutTask = new RefreshTimerTask(this);
		addCommand(closeCommand);
		setTitle(notice2.getText());
		textItem.setText(notice2.getMessage());
	}

	public final void commandAction(Command command, Displayable source) {
		if (source == this && command.getCommandType() == Command.OK) {
			// With a -1 timeout the task is never scheduled and cancel would return false, so that
			// case is checked first. Otherwise cancel returns false once the timer has fired, and
			// the close command then leaves dismissal to the queued RefreshTask, so it happens
			// once.
			if (notice.getTimeout() == -1L || timeoutTask.cancel()) {
				dismiss();
			}
		}
	}

	public final void scheduleTimeout() {
		long timeout;
		if ((timeout = notice.getTimeout()) != -1L) {
			timer.schedule(timeoutTask, timeout);
		}
	}

	private void dismiss() {
		MenuItem next = notice.proceed();
		owner.display(next);
	}

	static void postDismiss(NoticeForm form) {
		form.owner.getDisplay().callSerially(new RefreshTask(form));
	}

	static void dismissNow(NoticeForm form) {
		form.dismiss();
	}
}
