/*
 * Provides a password input that swaps the combo field's control for a CC_PasswordField and masks
 * what is sent and received. When an encryption algorithm name is set, outgoing content is
 * replaced by a Base64 message digest of the text, and incoming content is shown as a fixed mask
 * instead of the server's value.
 */
package org.daltenia.fxclient.elements.impl;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_PasswordField;

/**
 * Password field. If an encryption is set, the content is sent to the server
 * as BASE64 encoded message digest of the entered text.
 */
public class PASSWORDElement extends COMBOFIELDElement {

  String m_encryption;
  boolean m_changeEncryption;

  boolean m_withshowtexticon;
  boolean m_changeWithshowtexticon;

  boolean m_clearonchange = true;
  boolean m_changeClearonchange = false;
  

  // Encryption: name of the MessageDigest algorithm
  public void setEncryption(String value) {
    m_encryption = value;
    m_changeEncryption = true;
  }

  public String getEncryption() {
    return m_encryption;
  }

  public void setWithshowtexticon(String value) {
    // Unparseable input falls back to true, which shows the icon.
    m_withshowtexticon = ValueManager.decodeBoolean(value, true);
    m_changeWithshowtexticon = true;
  }

  public String getWithshowtexticon() {
    return "" + m_withshowtexticon;
  }

  
  @Override
  protected void createFieldComponent(Map<String,String> attributes) {
    m_field = new CC_PasswordField(getPage());
  }

  @Override
  public void applyComponentData() {
    super.applyComponentData();

    if (m_changeEncryption) {
      m_changeEncryption = false;
    }
    if (m_changeWithshowtexticon) {
      m_changeWithshowtexticon = false;
      ((CC_PasswordField) m_field).setWithShowTextIcon(m_withshowtexticon);
    }
    
    
    
  }

  @Override
  protected String convertContentForSend(String content) {
    // Without an encryption the content is sent unchanged.
    return encrypt(content);
  }

  @Override
  protected String convertContentForReceive(String content) {
    content = super.convertContentForReceive(content);
    if (content == null)
      return null;
    String result = content;
    // With an encryption the server holds only a digest, so a fixed five-character mask stands in
    // for the received value.
    if (m_encryption != null)
      result = "*****";
    // Every '*' becomes the character with code 248, whether it came from the mask or from the
    // content itself.
    result = result.replace('*', (char) 248); // replace '*' characters
    return result;
  }
  
  @Override
  public void setText(String text) {
    super.setText(text);
  }

  private String encrypt(String value) {
    if (m_encryption == null)
      return value;
    if (value == null)
      return null;
    try {
      // An unknown algorithm name throws here and ends in the catch below, so the method returns
      // null.
      MessageDigest md = MessageDigest.getInstance(m_encryption);
      md.update(value.getBytes("UTF-8"));
      byte[] raw = md.digest();
      // BASE64
      // as the former JDK encoder: lines of 76 characters (SHA-512 gives two)
      return Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(raw);
    } catch (Throwable t) {
      CLog.L.log(CLog.LL_ERR, "Error in encryption occurred: " + t.toString(), t);
    }
    return null;
  }

}
