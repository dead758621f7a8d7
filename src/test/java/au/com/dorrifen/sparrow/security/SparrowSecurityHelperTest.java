/*
 * Shows that SparrowSecurityHelper reads the caller from the subject bound by Subject.doAs.
 * getSAMLToken returns the SAMLToken among that subject's private credentials, and getGroups
 * returns the group ids of the WSCredential among its public ones. Under a subject with neither,
 * the token is null and the groups are an empty list, not null.
 */
package au.com.dorrifen.sparrow.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class SparrowSecurityHelperTest {

	@Test
	void callersTokenAndGroupsComeFromItsSubject() throws Exception {
		SAMLToken samlToken = mock(SAMLToken.class);
		WSCredential credential = mock(WSCredential.class);
		when(credential.getGroupIds()).thenReturn(new ArrayList<String>(Arrays.asList("admins", "staff")));
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(samlToken);
		subject.getPublicCredentials().add(credential);
		// The cast selects the PrivilegedExceptionAction overload of doAs, which a bare lambda
		// cannot choose. A failed assertion inside is an Error, so it still escapes doAs and fails
		// the test.
		Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
			assertSame(samlToken, SparrowSecurityHelper.getSAMLToken());
			assertEquals(Arrays.asList("admins", "staff"), SparrowSecurityHelper.getGroups());
			return null;
		});
		Subject.doAs(new Subject(), (PrivilegedExceptionAction<Void>) () -> {
			assertNull(SparrowSecurityHelper.getSAMLToken());
			assertTrue(SparrowSecurityHelper.getGroups().isEmpty());
			return null;
		});
	}
}
