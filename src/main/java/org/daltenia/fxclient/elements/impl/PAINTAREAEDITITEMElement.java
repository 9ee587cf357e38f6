/*
 * Adds a moving-enabled flag to a paint area item, decoded as a boolean with a false fallback and
 * read back as "true" or "false".
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Implementation of the corresponding CCGlassControl
 * 
 *
 */
public class PAINTAREAEDITITEMElement extends PAINTAREAITEMElement
{
  boolean m_movingenabled;

  public void setMovingenabled(String value)
  {
    m_movingenabled = ValueManager.decodeBoolean(value, false);
  }

  public String getMovingenabled()
  {
    return m_movingenabled + "";
  }

}
