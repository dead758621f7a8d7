/*
 * Checks how WebSphereJ2CAccessor picks the J2C alias to read. With no websphere.cell system
 * property, as on a stand-alone server, it reads the node-qualified alias; with one set, as under
 * a deployment manager, it reads the cell-qualified alias. An unknown alias gives null unless
 * raiseExceptionIfMissing is set, in which case a RuntimeException is thrown.
 */
package au.com.dorrifen.sparrow.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebSphereJ2CAccessorTest {

	private static WebSphereJ2CAccessor accessor(String alias) {
		WebSphereJ2CAccessor accessor = new WebSphereJ2CAccessor();
		accessor.setAuthenticationAliasName(alias);
		return accessor;
	}

	/**
	 * System properties are shared by the whole JVM, so the cell set by one test is cleared to
	 * keep the next test stand-alone.
	 */
	@AfterEach
	void leaveTheDeploymentManager() {
		System.clearProperty("websphere.cell");
	}

	@Test
	void standAloneServerReadsTheNodeQualifiedAlias() {
		WebSphereJ2CAccessor accessor = accessor("sparrowDb");
		assertEquals("dbuser", accessor.getUsername());
		assertEquals("s3cret", accessor.getPassword());
	}

	@Test
	void deploymentManagerReadsTheCellQualifiedAlias() {
		System.setProperty("websphere.cell", "Cell01");
		assertEquals("celluser", accessor("sparrowDb").getUsername());
	}

	@Test
	void unknownAliasGivesNullOrRaises() {
		WebSphereJ2CAccessor accessor = accessor("unknownDb");
		assertNull(accessor.getUsername());
		accessor.setRaiseExceptionIfMissing(true);
		assertThrows(RuntimeException.class, accessor::getPassword);
	}
}
