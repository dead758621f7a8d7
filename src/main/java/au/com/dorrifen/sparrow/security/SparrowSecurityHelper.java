package au.com.dorrifen.sparrow.security;

import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Static lookups for the caller's subject, SAML token and groups.
 */
public class SparrowSecurityHelper {
	/**
	 * Get current SAML Token for the current User from the current subject
	 * @return the SAMLToken, null if there isn't one
	 */
	public static SAMLToken getSAMLToken(){
		Subject s=getSubject();
		if(s==null){
			return null;
		}
		Set<SAMLToken> credentials=s.getPrivateCredentials(SAMLToken.class);

		Iterator<SAMLToken> i = credentials.iterator();
		// With several tokens, whichever the set's iterator yields first is returned.
		return i.hasNext() ? i.next() : null;
	}

	/**
	 * Get current Subject, falling back to the WebSphere caller subject
	 */
	public static Subject getSubject(){
		// The subject bound to the access control context wins. Only when there is none is the
		// WebSphere caller subject used, and a failure there leaves null.
		Subject s=Subject.getSubject(AccessController.getContext());
		if(s==null){
			try {
				s=WSSubject.getCallerSubject();
			} 
			catch (Exception e){
			}
		}
		return s;
	}

	/**
	 * Get the group ID's for the current User
	 * 
	 * @return List of Group ID's for current User
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getGroups(){
		Subject s=getSubject();
		try {
			// A null subject or a missing WSCredential throws here and is caught, giving an empty
			// list.
			WSCredential credential=s.getPublicCredentials(WSCredential.class).iterator().next();
			if(credential!=null){
				return Collections.unmodifiableList(credential.getGroupIds());
			}
		} catch (Exception e){
		}
		// Callers always get a list, never null.
		return new ArrayList<String>();
	}
}
