/*
 * Checks BooleanTypeAdapter through a real JAXB round trip: a Settings element whose enabled field
 * uses the adapter is unmarshalled from XML text and marshalled back. The context is built once
 * per test instance, and each read or write makes a fresh unmarshaller or marshaller.
 */
package org.valtatec.commons.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.junit.Test;

public class BooleanTypeAdapterTest
{
    @XmlRootElement(name = "settings")
    public static class Settings
    {
        @XmlJavaTypeAdapter(BooleanTypeAdapter.class)
        public Boolean enabled;
    }
    
    private final JAXBContext context;
    
    public BooleanTypeAdapterTest() throws Exception
    {
        context = JAXBContext.newInstance(Settings.class);
    }
    
    private Boolean read(String text) throws Exception
    {
        String xml = "<settings><enabled>" + text + "</enabled></settings>";
        // The given text becomes the enabled element's content unchanged, so only the adapter
        // decides the Boolean.
        return ((Settings) context.createUnmarshaller().unmarshal(new StringReader(xml))).enabled;
    }
    
    private String write(Boolean value) throws Exception
    {
        Settings settings = new Settings();
        settings.enabled = value;
        StringWriter out = new StringWriter();
        context.createMarshaller().marshal(settings, out);
        return out.toString();
    }
    
    @Test
    public void readsAndWritesBooleanText() throws Exception
    {
        // true matches in any case, and other text such as yes reads as false; writing gives
        // lower-case true or false.
        assertEquals(Boolean.TRUE, read("TRUE"));
        assertEquals(Boolean.TRUE, read("true"));
        assertEquals(Boolean.FALSE, read("yes"));
        assertTrue(write(true).contains("<enabled>true</enabled>"));
        assertTrue(write(false).contains("<enabled>false</enabled>"));
    }
}
