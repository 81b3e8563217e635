/*
 * Stand-in for the SRI offline authorization web service, which these machines cannot reach: a
 * small HTTP server on 127.0.0.1 that answers the SOAP autorizacionComprobante request. A key
 * whose signed voucher <folder>/<key>.xml exists is answered with one AUTORIZADO autorizacion
 * carrying that voucher's text; any other key with numeroComprobantes 0; a body it cannot read
 * with a SOAP Fault. Start: main(port, folder).
 */
package com.pritelor.taxengine.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SriAuthorizationServer {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private final HttpServer server;
    private final Path vouchers;

    public SriAuthorizationServer(int port, Path vouchers) throws Exception {
        this.vouchers = vouchers;
        // This stub binds to the loopback address only and speaks plain HTTP, whereas the SRI
        // service is reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every request path is routed to answer here, unlike the SRI service, which answers only
        // at its own endpoint.
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        SriAuthorizationServer server = new SriAuthorizationServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Servicio SRI de prueba en http://127.0.0.1:" + server.port() + "/ · comprobantes en " + args[1]);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            Document document = newDocument(exchange.getRequestBody().readAllBytes());
            NodeList keys = document.getElementsByTagNameNS("*", "claveAccesoComprobante");
            if (keys.getLength() == 0) throw new IllegalArgumentException("Falta claveAccesoComprobante");
            body = authorizationResponse(keys.item(0).getTextContent().trim());
        } catch (Exception ex) {
            status = 500;
            body = fault(ex.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String authorizationResponse(String key) throws Exception {
        Path voucher = key.matches("\\d+") ? vouchers.resolve(key + ".xml") : null;
        boolean found = voucher != null && Files.isRegularFile(voucher);
        Document document = newDocument(null);
        Element response = document.createElementNS("http://ec.gob.sri.ws.autorizacion", "ns2:autorizacionComprobanteResponse");
        Element answer = child(document, response, "RespuestaAutorizacionComprobante", null);
        child(document, answer, "claveAccesoConsultada", key);
        child(document, answer, "numeroComprobantes", found ? "1" : "0");
        Element authorizations = child(document, answer, "autorizaciones", null);
        if (found) {
            Element authorization = child(document, authorizations, "autorizacion", null);
            child(document, authorization, "estado", "AUTORIZADO");
            child(document, authorization, "numeroAutorizacion", key);
            // The authorization date is the time of each query in this stub, so it changes on
            // every call, while the SRI service reports the date the voucher was authorized.
            child(document, authorization, "fechaAutorizacion", OffsetDateTime.now().toString());
            // The environment is always PRODUCCIÓN here, whatever the voucher's own environment
            // is, while the SRI service reports the voucher's environment, test or production.
            child(document, authorization, "ambiente", "PRODUCCIÓN");
            child(document, authorization, "comprobante", Files.readString(voucher, StandardCharsets.UTF_8));
            child(document, authorization, "mensajes", null);
        }
        return envelope(document, response);
    }

    private static String fault(String message) {
        try {
            Document document = newDocument(null);
            Element fault = document.createElementNS(SOAP, "soap:Fault");
            child(document, fault, "faultcode", "soap:Client");
            child(document, fault, "faultstring", message == null ? "Solicitud no válida" : message);
            return envelope(document, fault);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Element child(Document document, Element parent, String name, String text) {
        Element element = document.createElement(name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    private static String envelope(Document document, Element content) throws Exception {
        Element envelope = document.createElementNS(SOAP, "soap:Envelope");
        document.appendChild(envelope);
        child(document, envelope, "soap:Body", null).appendChild(content);
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static Document newDocument(byte[] content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        var builder = factory.newDocumentBuilder();
        return content == null ? builder.newDocument() : builder.parse(new ByteArrayInputStream(content));
    }
}
