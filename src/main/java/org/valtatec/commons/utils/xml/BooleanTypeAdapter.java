/*
 * JAXB adapter that maps XML text to Boolean: only "true", in any case, gives true, and a null
 * Boolean marshals to null.
 */
package org.valtatec.commons.utils.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BooleanTypeAdapter extends XmlAdapter<String, Boolean> {
    @Override
    public Boolean unmarshal(String v) throws Exception {
        return Boolean.parseBoolean(v.toLowerCase());
    }
    
    @Override
    public String marshal(Boolean v) throws Exception {
        return (v == null) ? null : v.toString();
    }
}
