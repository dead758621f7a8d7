/*
 * Holds the message-info key for the container's mandatory flag and builds a hashtable of
 * WebSphere credential properties describing a user.
 */
package au.com.dorrifen.sparrow.security;

import java.util.ArrayList;
import java.util.Hashtable;

public class WebSphereSecurityHelper {

	public static final String IS_MANDATORY_INFO_KEY = "javax.security.auth.message.MessagePolicy.isMandatory";

	
	/**
	 * The user ID is stored as both the security name and the unique ID; realm, groups and long
	 * name are added only when non-null, because Hashtable throws on null values.
	 */
	public static Hashtable generateSubjectDetails(String userId,String realm,ArrayList<String> groupList,String longName) {
		
		
		Hashtable<String,Object> subjectHashtable = new Hashtable<String,Object>();
		
		subjectHashtable.put("com.ibm.wsspi.security.cred.securityName",userId);
		
		if(realm!=null) {
			subjectHashtable.put("com.ibm.wsspi.security.cred.realm",realm);
		}
					
		subjectHashtable.put("com.ibm.wsspi.security.cred.uniqueId",userId);
					
		if(groupList!=null) {
			subjectHashtable.put("com.ibm.wsspi.security.cred.groups",groupList);
		}
			
		if(longName!=null) {
			subjectHashtable.put("com.ibm.wsspi.security.cred.longSecurityName",longName);
		}
		
		return subjectHashtable;
	
	}
	
}
