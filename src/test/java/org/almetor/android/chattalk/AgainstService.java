package org.almetor.android.chattalk;

import org.junit.After;
import org.junit.Before;

import example.service.ChatService;

/** Tests that run the app against the service's replacement, started afresh for each test. */
abstract class AgainstService {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own service with no users
	 * left over.
	 */
	final ChatService service = new ChatService();

	@Before
	public void startService() throws Exception {
		service.start();
	}

	@After
	public void stopService() {
		service.stop();
	}
}
