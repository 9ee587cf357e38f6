package org.daltenia.client.util.parse;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.daltenia.client.context.impl.CCStaticContext;

/**
 * Creates the SAX parsers used for page XML, configuration files and other XML the client reads.
 */
public class SAXParserCreator
{
    /**
     * Returns a new non-validating parser that reports qualified names. The factory class is the one
     * the static context prefers; its answer SAXParserFactory itself means the platform default.
     */
    public static SAXParser createSAXParser() throws Exception
    {
        String factoryClassName = CCStaticContext.getInstance().getPreferredSAXParserFactoryClassName();
        SAXParserFactory factory;
        if (factoryClassName == null || SAXParserFactory.class.getName().equals(factoryClassName))
            factory = SAXParserFactory.newInstance();
        else
            factory = SAXParserFactory.newInstance(factoryClassName, SAXParserCreator.class.getClassLoader());
        // do not resolve external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // An Apache-specific feature; a factory that does not know it throws here, so the method
        // fails instead of returning a parser.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Namespace awareness and validation stay at their defaults, both off, which is why
        // qualified names are reported.
        return factory.newSAXParser();
    }
}
