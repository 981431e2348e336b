/*
 * Turns an AccessPolicy into an AccessControlPolicy XML document with the DOM API, serializes it
 * to UTF-8 and wraps the bytes in a Response2 for the GET_ACL operation. Content-Length and
 * Content-Type are added to the headers map it is given. The object variant passes the stored
 * object's permissions to the same builder. Any failure is recorded on the timer as a GET_ACL
 * failure, logged and rethrown unchecked.
 */
package com.peldavik.s3.request2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.Grantee;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds AccessControlPolicy documents for GET ?acl on objects and buckets.
 */
public abstract class AclResponses {

    private AclResponses() {
    }

    public static Response2 buildObjectAclResponse(Map headers, GetObjectRequest request,
                                                   StoredObject object, LatencyTimer timer) {
        return buildAclResponse(headers, object.getPermissions(), timer);
    }

    @SuppressWarnings("unchecked")
    public static Response2 buildAclResponse(Map headers, AccessPolicy policy, LatencyTimer timer) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element root = doc.createElement(XmlElement.ACCESS_CONTROL_POLICY.toString());
            root.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            // A policy without an owner gets no Owner element at all.
            if (policy.getOwner() != null) {
                Element owner = doc.createElement(XmlElement.OWNER.toString());
                append(doc, owner, XmlElement.ID.toString(), policy.getOwner().getValue());
                // DisplayName carries the same owner value as ID.
                append(doc, owner, XmlElement.DISPLAY_NAME.toString(), policy.getOwner().getValue());
                root.appendChild(owner);
            }
            Element list = doc.createElement(XmlElement.ACCESS_CONTROL_LIST.toString());
            // Each grantee of each permission becomes a Grant of its own, ordered by permission
            // and then by the order the grantees were added; a grantee holding two permissions
            // appears in two Grants.
            for (Map.Entry<Permission, Set<Grantee>> e : policy.getGrants().entrySet()) {
                for (Grantee g : e.getValue()) {
                    Element grant = doc.createElement(XmlElement.GRANT.toString());
                    Element grantee = doc.createElement(XmlElement.GRANTEE.toString());
                    // Each Grantee declares the xsi namespace itself, which its xsi:type attribute
                    // relies on.
                    grantee.setAttribute(XmlElement.XMLNS_XSI.toString(), XmlElement.SCHEMA.toString());
                    grantee.setAttribute(XmlElement.XSI_TYPE.toString(), g.getXsiType());
                    append(doc, grantee, g.getTypeName(), g.getQualifiedValue());
                    grant.appendChild(grantee);
                    append(doc, grant, XmlElement.PERMISSION.toString(), e.getKey().name());
                    list.appendChild(grant);
                }
            }
            root.appendChild(list);
            doc.appendChild(root);
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            byte[] content = writer.toString().getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, which exceeds the character count when
            // values hold non-ASCII characters; the caller's headers map is changed in place and
            // becomes the response's headers.
            headers.put("Content-Length", String.valueOf(content.length));
            headers.put("Content-Type", ContentTypes.XML);
            return new Response2(headers, new ByteArrayInputStream(content), timer, S3Operation.GET_ACL.toString());
        } catch (Throwable t) {
            timer.recordFailure(S3Operation.GET_ACL.toString());
            Logging.logError(Logging.LEVEL_ERROR, null, t, "Message could not be created.");
            // Callers get an unchecked exception, not an S3Exception, after the failure has
            // already been counted and logged.
            throw new RuntimeException(t);
        }
    }

    private static void append(Document doc, Element parent, String name, String text) {
        Element e = doc.createElement(name);
        // A null text still produces the element, left empty, rather than omitting it.
        e.appendChild(doc.createTextNode(text == null ? "" : text));
        parent.appendChild(e);
    }
}
