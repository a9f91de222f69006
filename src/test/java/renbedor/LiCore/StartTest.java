package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renbedor.LiCore.promotion.sessions.LiSessionManager;

import testsupport.SdkTest;

public class StartTest extends SdkTest {

	@Test
	public void firstRunRegistersTheDeviceAndSecondRunReusesIt() throws Exception {
		assertEquals("complete", startSdk());
		assertTrue(Renbedor.isInitialized());
		assertTrue(LiSessionManager.isDurignSession());
		String device = Renbedor.getDeviceUID();
		String user = Renbedor.getRenbedorUserID();
		assertNotNull(backend.get("User", user));
		assertEquals("TestGame", Renbedor.getApplicationID());

		Renbedor.onDestroy();
		assertEquals("complete", startSdk());
		assertEquals(device, Renbedor.getDeviceUID());
		assertEquals(user, Renbedor.getRenbedorUserID());
		assertEquals(1, backend.all("User").size());
	}

	@Test
	public void withTheBackendStoppedTheStartFails() throws Exception {
		backend.stop();
		assertEquals("COMMUNICATION_ERROR", startSdk());
		assertFalse(Renbedor.isInitialized());
	}
}
