package com.solsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A reader's Handler on a thread of its own, keeping each message for the test thread. */
public class RecordingHandler extends Handler {
	private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

	public RecordingHandler() {
		// The handler has a thread of its own, so messages keep arriving while the test thread
		// blocks in expect.
		super(started().getLooper());
	}

	private static HandlerThread started() {
		HandlerThread thread = new HandlerThread("reader messages");
		thread.start();
		return thread;
	}

	@Override
	public void handleMessage(Message msg) {
		// A copy is kept, since the Looper recycles msg once handleMessage returns.
		messages.add(Message.obtain(msg));
	}

	/** Asserts that the next messages are these, in order, and returns the last. */
	public Message expect(int... whats) throws InterruptedException {
		Message message = null;
		for (int what : whats) {
			// Each message gets 20 seconds; a missing one fails with the what that was expected.
			message = messages.poll(20, TimeUnit.SECONDS);
			assertNotNull("no message " + what, message);
			assertEquals(what, message.what);
		}
		return message;
	}
}
