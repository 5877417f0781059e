/*
 * Runs one of four slow Bluetooth menu steps on a worker thread. onSelected sets a placeholder
 * title, a progress message and a fallback result, clears done, then starts a thread running run.
 * run replaces that result according to the outcome and marks the item done in a finally block.
 * For connect, setTarget and setCaller must be called before selection, because onSelected reads
 * the target's name and passes caller to the error item. Cancel and disconnect swallow failures,
 * while connect and search turn each caught exception into an error or failure item.
 */
package com.prinono.menu;

import com.i18n.Localization;
import com.prinono.DiscoveryListener;
import com.prinono.ServiceConnection;
import com.prinono.device.DeviceSearch;
import com.prinono.device.Record;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

/**
 * Menu item that runs one slow step (cancel search, connect, disconnect, search) on its own thread; the
 * mode picks the step and must be 0 to 3, otherwise the constructor throws.
 */
final class DiscoveryTask extends ResultItem implements DiscoveryListener, Runnable {

	// 0 = cancel search, 1 = connect, 2 = disconnect, 3 = search
	private int mode;
	/**
	 * Device used by mode 1 only; it must be set through setTarget before selection, or
	 * target.getName() in onSelected throws a NullPointerException.
	 */
	private Record target;
	/**
	 * Item handed to every error item that mode 1 creates.
	 */
	private MenuItem caller;

	public DiscoveryTask(MenuManager manager, int mode) {
		super(manager);
		this.mode = mode;
		switch (mode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			// Only the search step has a follow-on item, the cancel-search item.
			setNext(getManager().getCancelSearchItem());
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Prepares the item on the calling thread before the worker starts, so run only has to
	 * overwrite the result when it finds a better outcome.
	 */
	protected final void onSelected() {
		switch (mode) {
		case 0:
			// The item returned to after a cancel depends on the manager: the root item while it
			// is active, otherwise the back options.
			if (getManager().isActive()) {
				setResult(getManager().getRootItem());
			} else {
				setResult(getManager().getBackOptions());
			}
			setText(Localization.getInstance().get(0));
			setMessage(Localization.getInstance().get(8));
			setDone(false);
			new Thread(this).start();
			break;
		case 1:
			setDone(false);
			setText(Localization.getInstance().get(0));
			setMessage(Localization.getInstance().get(10,
					new String[] { target.getName() }));
			// This null-cause error item remains the result unless run catches a specific
			// exception or the link ends up connected.
			setResult(getManager().createErrorItem(null, caller));
			(new Thread(this)).start();
			break;
		case 2: {
			Record stored;

			setDone(false);
			setText(Localization.getInstance().get(0));
			stored = getManager().getStoredItem();
			setMessage(Localization.getInstance().get(13,
					new String[] { stored.getName() }));
			// Kept as the result when the link still reports connected after close; replaced by
			// the disconnected item once it reports closed.
			setResult(getManager().createDisconnectFailedItem());
			(new Thread(this)).start();
			break;
		}
		case 3:
			setDone(false);
			setText(Localization.getInstance().get(0));
			setMessage(Localization.getInstance().get(5));
			// Not-found stays the result when search returns null or an empty vector.
			setResult(getManager().createNotFoundItem());
			(new Thread(this)).start();
			break;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Executes the step picked by mode on the worker thread; for each of the four modes
	 * setDone(true) sits in a finally block, so the item is marked done even when an unexpected
	 * Throwable escapes.
	 */
	public final void run() {
		switch (mode) {
		case 0:
			try {
				final DeviceSearch searching;

				(searching = getManager().getDeviceSearch()).cancel();
				while (searching.isRunning()) {
					try {
						Thread.sleep(250L);
					} catch (InterruptedException e) {
						// Do nothing.
					}
				}
			} catch (Throwable t) {
				// Do nothing.
			} finally {
				setDone(true);
			}
			break;
		case 1:
			try {
				final ServiceConnection connection;

				connection = getManager().getConnection();
				try {
					// The target is recorded as current before connecting, so it stays set even if
					// connect throws.
					getManager().setCurrent(target);
					connection.connect(target);
				} catch (SecurityException e) {
					setResult(getManager().createErrorItem(e, caller));
				} catch (BluetoothStateException e) {
					setResult(getManager().createErrorItem(e, caller));
				} catch (IOException ioe) {
					setResult(getManager().createErrorItem(ioe, caller));
				}
				// The connected check comes after the catches, so a link that reports connected
				// overrides any error item set by a caught exception.
				if (connection.isConnected()) {
					getManager().storeItem(target);
					setResult(getManager().createConnectItem());
				}
			} catch (Throwable t) {
				setResult(getManager().createErrorItem(null, caller));
			} finally {
				setDone(true);
			}
			break;
		case 2:
			try {
				final ServiceConnection connection;

				connection = getManager().getConnection();
				try {
					// A failed close is ignored here; only the connected state checked next
					// decides the result.
					connection.close();
				} catch (IOException e) {
					// Do nothing.
				}

				if (!connection.isConnected()) {
					setResult(getManager().createDisconnectedItem());
				}
			} catch (Throwable t) {
				// Do nothing.
			} finally {
				setDone(true);
			}
			break;
		case 3:
			try {
				final DeviceSearch searching;

				searching = getManager().getDeviceSearch();
				try {
					Vector results;

					searching.addListener(this);
					// A non-empty vector switches to the device options; null or size 0 leaves
					// not-found in place.
					if ((results = searching.search()) != null
							&& results.size() > 0) {
						setResult(getManager().getDeviceOptions());
					}
				} catch (SecurityException e) {
					setResult(getManager().createFailureItem(e));
				} catch (BluetoothStateException e) {
					setResult(getManager().createFailureItem(e));
				} catch (IOException ioe) {
					setResult(getManager().createFailureItem(ioe));
				}
			} catch (Throwable t) {
				// Unlike cancel and disconnect, any other Throwable here also becomes a failure
				// item.
				setResult(getManager().createFailureItem(t));
			} finally {
				setDone(true);
			}
			break;
		default:
			throw new IllegalStateException();
		}
	}

	final void setTarget(Record target) {
		this.target = target;
	}

	final void setCaller(MenuItem caller) {
		this.caller = caller;
	}

	/**
	 * Declared public here and only delegates to ResultItem.
	 */
	public final void setMessage(String message) {
		super.setMessage(message);
	}

}
