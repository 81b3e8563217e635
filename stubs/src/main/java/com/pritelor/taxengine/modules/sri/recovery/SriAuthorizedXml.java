/*
 * Stand-in for the host program's builder of authorized SRI documents: the host program is not in
 * this repository. It copies one SOAP autorizacion element into a standalone document whose root
 * is autorizacion, keeping the authorization fields and the voucher text.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SriAuthorizedXml {
    private SriAuthorizedXml() {}

    public static String fromSoapAuthorization(Element authorization) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("autorizacion");
        document.appendChild(root);
        for (String name : new String[]{"estado", "numeroAutorizacion", "fechaAutorizacion", "ambiente", "comprobante"}) {
            NodeList found = authorization.getElementsByTagNameNS("*", name);
            String text = found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
            if (text.isEmpty() && (name.equals("estado") || name.equals("comprobante"))) {
                throw new IllegalArgumentException("La autorización no contiene " + name);
            }
            Element child = document.createElement(name);
            child.appendChild(name.equals("comprobante") ? document.createCDATASection(text) : document.createTextNode(text));
            root.appendChild(child);
        }
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }
}
