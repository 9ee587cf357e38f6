/*
 * Turns the combo box element into an editable auto-complete field whose proposals come from a
 * server URL. The constructor makes it editable and enables clearing of all items before a value
 * is set. createComboBoxComponent installs a CC_AutoComplete fed by the inner provider. When the
 * control asks for proposals, the provider builds a query URL from the typed text and an optional
 * reference and loads XML through DataTransfer within the page's session. A SAX handler turns
 * every proposal element into a TextId, and any failure yields an empty list.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_AutoComplete;
import org.daltenia.fxclient.cccontrols.impl.IAutoCompleteProvider;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Works on top of COMBOBOX: simply COMBOBOX with editable = true
 */
public class AUTOCOMPLETEElement extends COMBOBOXElement {	
	
	AUTOCOMPLETEElement m_this = this;
	
	public AUTOCOMPLETEElement()
	{
		super();
		// This is set in the constructor, so the inherited combo box behaviour is in place before
		// any attribute is applied.
		m_clearAllItemsBeforeSettingValue = true;
		setEditable( "true" );
	}
	
	@Override
	public void setMaxrowcount(String maxrowcount) {
		m_maxrowcount = ValueManager.decodeInt( maxrowcount, 0 );
		m_changeMaxrowcount = true;
	}

	@Override
	public String getMaxrowcount() {
		return "" + m_maxrowcount;
	}

	@Override
	public void setValue(String value) {
		// The value is stored as given and flagged on every call, with no comparison against the
		// previous value.
		m_value = value;
		m_changeValue = true;
	}

	@Override
	public String getValue() {
		return m_value;
	}
	
	String m_valuesurl;

	public void setValuesurl(String valuesurl) {
		m_valuesurl = valuesurl;
	}

	public String getValuesurl() {
		return m_valuesurl;
	}

	int m_autocompletetimer = 1000;
	boolean m_changeAutocompletetimer = false;
	
	public void setAutocompletetimer(String autocompletetimer) {
		m_autocompletetimer = ValueManager.decodeInt( autocompletetimer, 1000 );
		m_changeAutocompletetimer = true;
	}

	public String getAutocompletetimer() {
		return "" + m_autocompletetimer;
	}
	
	@Override
	protected void createComboBoxComponent() {
		// The provider is an inner class, so each lookup reads the current m_valuesurl and
		// reference rather than values copied at creation.
		m_comboBox = new CC_AutoComplete( getPage(), new MyAutoCompleteProvider() );
	}
	
	@Override
	public void applyComponentData() {
		super.applyComponentData();
		
		if( m_changeAutocompletetimer )
		{
			m_changeAutocompletetimer= false;
			( (CC_AutoComplete) m_comboBox).setAutoCompleteTimer( m_autocompletetimer );
		}
	}

	public class MyAutoCompleteProvider implements IAutoCompleteProvider
	{
		@Override
		public List<TextId> readProposals(String currentContent) {
			try
			{
				// The search string is taken from the combo box's text at the time of the lookup.
				String textContent = m_comboBox.getTextContent();
				String url = m_valuesurl;
				// URLEncoder with UTF-8 encodes a space as "+", so typing "new york" sends
				// SEARCHSTRING=new+york.
				url += "?SEARCHSTRING=" + URLEncoder.encode( textContent, "UTF-8" );
				// REFERENCE is appended with "&" only when a reference exists, because
				// SEARCHSTRING already opened the query with "?".
				if( ( getReference() != null ) )
				{
					String reference = "REFERENCE=" + URLEncoder.encode( getReference(), "UTF-8" );
					url += "&" + reference;
				}
				url = getPage().convertWebappReferenceToURL( url );
				// The session id and session check id are passed so the request runs within the
				// page's server session.
				DataTransfer dt = new DataTransfer( null, getPage().getJSessionId(), getPage().getCcSessionCheckId() );
				dt.readXMLFromURL( url );
				if( dt.getDataTransferException() != null )
				{
					// Transfer errors are rethrown so they reach the catch below, which logs them
					// and returns no proposals.
					throw dt.getDataTransferException();
				}
				String xml = dt.getResponse();
				SAXParser parser = SAXParserCreator.createSAXParser();
				InputSource is = new InputSource( new StringReader( xml ) );
				ProposalsParser pp = new ProposalsParser();
				parser.parse( is, pp );
				return pp.i_proposals;
			}
			catch(Throwable t )
			{
				CLog.L.log(CLog.LL_ERR, "Problems when calling URL " + m_valuesurl, t );
			}
			// Any failure, whether in the URL, the transfer or the parsing, ends here with an
			// empty list, so the control simply shows no proposals.
			return new ArrayList<TextId>();
		}
	}
	
	public class ProposalsParser extends DefaultHandler
	{
		List<IAutoCompleteProvider.TextId> i_proposals = new ArrayList<IAutoCompleteProvider.TextId>();
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Only elements whose qualified name is "proposal" count. Absent attributes come back
			// from SAX as null, so text, id, comment and image may each be null in a TextId.
			if( name.equals( "proposal" ))
			{
				i_proposals.add( new IAutoCompleteProvider.TextId( attributes.getValue( "text" ), attributes.getValue( "id" ), attributes.getValue( "comment" ), attributes.getValue( "image" ) ));
			}
		}
	}

}
