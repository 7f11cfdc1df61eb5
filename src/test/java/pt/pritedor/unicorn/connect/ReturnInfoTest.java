/*
 * Checks how a reply string is classified: text starting with OK is ok, other text is an error
 * that was still sent, and null counts as unsent; getOriginal keeps the full text.
 */
package pt.pritedor.unicorn.connect;

import static org.junit.Assert.*;

import org.junit.Test;

public class ReturnInfoTest {

	@Test
	public void okErrorAndNoReply() {
		ReturnInfo ok = new ReturnInfo("OK R-0001");
		assertTrue(ok.isOk());
		assertFalse(ok.isUnsent());
		assertEquals("R-0001", ok.getOriginal().substring(3));

		ReturnInfo error = new ReturnInfo("NO ERRNOCONFIG");
		assertFalse(error.isOk());
		assertFalse(error.isUnsent());

		assertTrue(new ReturnInfo(null).isUnsent());
		assertFalse(new ReturnInfo(null).isOk());
	}
}
