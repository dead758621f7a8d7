/*
 * Authenticates web requests for WebSphere from a SAML assertion carried in a configured request
 * header. initialize must run first, since it builds the helper that every other method uses.
 * isTargetInterceptor claims only requests whose header starts with "<saml:".
 * negotiateValidateandEstablishTrust then validates that assertion and returns a subject holding
 * the derived details and the token, or 401 when validation fails.
 */
package au.com.dorrifen.sparrow.security;

import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.websphere.wssecurity.wssapi.WSSException;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorrifenSAMLTokenTAI implements TrustAssociationInterceptor {
  /**
   * Set only in initialize and left null until then.
   */
  private DorrifenSAMLTokenHelper dorrifenSAMLTokenHelper;

  @Override
  public int initialize(Properties props) {
    Map<String,String> propertiesMap = new HashMap<String,String>();
    for (String propertyName : props.stringPropertyNames()) {
      propertiesMap.put(propertyName, props.getProperty(propertyName));
    }
    // The helper constructor throws a RuntimeException on an unreadable certificate file or a bad
    // trust store, so a failed setup surfaces as an exception rather than a nonzero return.
    dorrifenSAMLTokenHelper = new DorrifenSAMLTokenHelper(propertiesMap);
    return 0;
  }

  @Override
  public boolean isTargetInterceptor(HttpServletRequest httpServletRequest) {
    return dorrifenSAMLTokenHelper.getSAMLTokenText(httpServletRequest) != null;
  }

  @Override
  public TAIResult negotiateValidateandEstablishTrust(HttpServletRequest request, HttpServletResponse response) throws WebTrustAssociationFailedException {
    try {
      SAMLToken samlToken = dorrifenSAMLTokenHelper.validateSAMLAssertion(dorrifenSAMLTokenHelper.getSAMLTokenTextAsInputStream(request));
      Hashtable subjectHashtable = dorrifenSAMLTokenHelper.generateSubjectDetails(samlToken);
      Subject subject = new Subject();
      subject.getPublicCredentials().add(subjectHashtable);
      subject.getPrivateCredentials().add(samlToken);
      // The principal string passed here is fixed; the identity details travel in the subject's
      // hashtable.
      return TAIResult.create(HttpServletResponse.SC_OK,"ignored", subject);
    } catch (WSSException wsse) {
      System.out.println(wsse.toString());
      wsse.printStackTrace();
      // A token that fails validation yields 401 rather than an exception; runtime errors still
      // propagate.
      return TAIResult.create(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  @Override
  public void cleanup() {
  }

  @Override
  public String getType() {
    return "Acme JCX "+ getClass().getName();
  }

  @Override
  public String getVersion() {
    return "1.0";
  }
}
