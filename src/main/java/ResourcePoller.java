import java.util.Timer;
import java.util.Vector;

public class ResourcePoller  {

	private int attempts = 0;
	private long intervalMs = 3000;
	private static Timer timer = null;
	// pipe-separated entries that fill the queue when polling starts
	private String rawList = null;
	
	private Vector queue = new Vector();
	private String source = "";
	private static boolean started = false;
	private static Timer sharedTimer = new Timer();

	/**
	 * Each construction flips the shared started flag, so a second construction stops the timer a
	 * first one started, and a third starts it again.
	 */
	public ResourcePoller(final String interval, final String source, final String rawList) {
		// Integer.parseInt throws NumberFormatException on a non-numeric interval such as "3s".
		this.intervalMs = Integer.parseInt(interval);
		this.source = source;
		this.rawList = rawList;
		
		started = !started;
		if (started) {
			startLoading();
		} else {
			stopTimer();
		}
	}
	
	/**
	 * Sends the first source entry at once and the rest one per interval. An empty source goes
	 * straight to the repeating timer.
	 */
	public void startLoading() {
		if (this.source.trim().length() > 0) {
			final String[] items = split(this.source.trim(), "|");
			final Vector queue = new Vector();
			for (int i=0; i < items.length; i++) {
				queue.addElement(items[i]);
			}
			// split always returns at least one element, so index 0 exists for any non-blank
			// source.
			GameScreen.sendCommand(queue.elementAt(0).toString());
			queue.removeElementAt(0);
			
			scheduleNext(queue);
		} else {
			startTimer();
		}
	} 
	
	/**
	 * Once the queue drains, startTimer takes over.
	 */
	private void scheduleNext(final Vector queue) {
		if (queue.isEmpty()) {
			startTimer();
		} else {
			runLater(new QueueTask(this, queue), this.intervalMs);
		}
	}
	
	protected void startTimer() {
		if (rawList == null || rawList.length() < 1) {
			return;
		}
		
		// The timer is static, so only the first poller to start builds it. Later pollers return
		// here without filling their own queue.
		if (timer == null) {
			queue.removeAllElements();
			// Literal backslash-n pairs in the list become real newlines before splitting.
			rawList = unescapeNewlines(rawList);
			String[] keys = split(rawList, "|");
			
			for (int i = 0; i < keys.length; i++) {
				queue.addElement(keys[i]);
			}
			
			if (queue.size() < 1) {
				return;
			}
			timer = new Timer();
			// First run after 500 ms, then every intervalMs.
			timer.schedule(new PollTask(this), 500, intervalMs);
		}
	}
	
	public void stopTimer() {
		if (timer == null) {
			return;
		}
		// reset tries
		attempts = 0;

		timer.cancel();
		timer = null;
	}
	
	/**
	 * Keeps empty pieces and always returns at least one element. For example "a||b" gives
	 * {"a","","b"} and "" gives {""}. An empty separator never ends the loop.
	 */
	public String[] split(final String str, final String s) {
		final Vector v = new Vector();
		String str2 = str;
		for (int i = str2.indexOf(s); i >= 0; i = str2.indexOf(s)) {
			final String value = str2.substring(0, i);
			v.addElement(value);
			str2 = str2.substring(i + s.length());
		}
		v.addElement(str2);
		final String[] values = new String[v.size()];
		if (v.size() > 0) {
			for (int j = 0; j < v.size(); j++) {
				values[j] = (String) v.elementAt(j);
			}
		}
		return values;
	}
	
	public String unescapeNewlines(final String s) {
		if (s == null) {
			return null;
		}
		final StringBuffer buffer = new StringBuffer();
		String workingString = s;
		int substrStart;
		while ((substrStart = workingString.indexOf("\\n")) != -1) {
			buffer.append(workingString.substring(0, substrStart)).append("\n");
			workingString = workingString.substring(substrStart + 2);
		}
		buffer.append(workingString);
		return buffer.toString();
	}
	
	public static void runLater(Runnable runnable, long delayMs) {
		sharedTimer.schedule(new RunnableTask(runnable), delayMs);
	}

	static void delegateSchedule(ResourcePoller poller, Vector queue) {
		poller.scheduleNext(queue);
	}

	static int takeAttempt(ResourcePoller poller) {
		// Returns the count before the increment, so the first call returns 0.
		return poller.attempts++;
	}

	static Vector queueOf(ResourcePoller poller) {
		return poller.queue;
	}
}
