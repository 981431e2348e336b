/*
 * Converts between S3 error records and the XML error body, an <Error> element with Code, Message,
 * Resource and RequestId children. It also maps POSIX errno values from RPC replies to S3 error
 * codes. toXml builds a DOM document whose message is the code's description followed by a
 * configurable suffix, then serializes it with a default Transformer into UTF-8 bytes. parseError
 * reads such a body back, strips newlines and indentation, and rebuilds a record with the resource
 * path taken from the Resource text. requireValid is a shared guard that turns a false condition
 * into an InvalidArgument S3 exception.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ErrorXml
{
    /**
     * Text appended after the code's description in each generated Message element, read through
     * StringConstant under the named key.
     */
    private static final StringConstant userErrorMessage =
            new StringConstant("peldavik.s3.userErrorMessage", "");

    @SuppressWarnings("unused")
    private static final int unusedCounter = 0;

    @SneakyThrows
    public static void requireValid(final boolean condition)
    {
        // Thrown via SneakyThrows, so callers need no throws clause for the checked S3Exception.
        if (!condition) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
    }

    /**
     * Parses the error's information out of the error response content.
     * @param content must be of a valid format
     * @return the error code, the request id, and the key
     * @throws IOException thrown in case the content is not in the expected format
     */
    public static S3ErrorRecord parseError(final byte[] content) throws IOException
    {
        String requestId = null;
        String key = null;
        S3ErrorCode errorCode = null;

        try
        {
            // The regex removes each newline and the whitespace after it, e.g. "<Error>\n  <Code>"
            // becomes "<Error><Code>", so that child indexing sees only element nodes.
            final Document doc = XmlUtil.parse(new StringReader(new String(content, "UTF-8").replaceAll("\n\\s*", "")));
            // These asserts run only when assertions are enabled; otherwise the structure is
            // checked only by the switch and the Preconditions below.
            assert(doc.getChildNodes().getLength() == 1);
            Node node = doc.getChildNodes().item(0);
            assert(node.getNodeName().equals("Error"));
            assert(node.getChildNodes().getLength() == 4);

            for (int a = 0; a < node.getChildNodes().getLength(); a++) {
                Node child = node.getChildNodes().item(a);
                // Element names are matched ignoring case. Message is skipped, and any other
                // element aborts parsing.
                switch (child.getNodeName().toLowerCase()) {
                    case "code":
                        assert(child.getChildNodes().getLength() == 1);
                        // valueOf throws IllegalArgumentException for an unknown code name, which
                        // is wrapped into the IOException below.
                        errorCode = S3ErrorCode.valueOf(child.getChildNodes().item(0).getNodeValue());
                        break;
                    case "message":
                        break;
                    case "resource":
                        assert(child.getChildNodes().getLength() == 1);
                        key = child.getChildNodes().item(0).getNodeValue();
                        break;
                    case "requestid":
                        assert(child.getChildNodes().getLength() == 1);
                        requestId = child.getChildNodes().item(0).getNodeValue();
                        break;
                    default:
                        throw new UnsupportedOperationException("Unexpected node detected: " + child.getNodeName());
                }
            }

            // Code, request id and resource must all be present, or parsing fails through the
            // catch below.
            Preconditions.checkArgument(errorCode != null);
            Preconditions.checkArgument(!Strings.isNullOrEmpty(requestId));
            Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
            return new S3ErrorRecord(errorCode, requestId, new ResourcePath(key, null));
        }
        catch (Throwable t)
        {
            // Every failure, including runtime and assertion errors, is rethrown as an IOException
            // that carries the raw content.
            throw new IOException("Error content could not be parsed [" + new String(content, "UTF-8") + "]", t);
        }
    }

    private ErrorXml()
    {
        // hidden constructor
    }

    public static byte[] toXml(final S3ErrorRecord errorRecord)
    {
        assert(errorRecord != null);

        try
        {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);

            final Element rootElement = doc.createElement("Error");

            final Element codeElement = doc.createElement("Code");
            // The enum constant's name is written as the code, which lets parseError map it back
            // with valueOf.
            codeElement.appendChild(doc.createTextNode(errorRecord.code.name()));
            rootElement.appendChild(codeElement);

            final Element messageElement = doc.createElement("Message");
            messageElement.appendChild(doc.createTextNode(errorRecord.code.description + userErrorMessage.get()));
            rootElement.appendChild(messageElement);

            final Element resourceElement = doc.createElement("Resource");
            // Written with ResourcePath.toString; parseError later passes this text to new
            // ResourcePath(key, null).
            resourceElement.appendChild(doc.createTextNode(errorRecord.resource.toString()));
            rootElement.appendChild(resourceElement);

            final Element requestIdElement = doc.createElement("RequestId");
            requestIdElement.appendChild(doc.createTextNode(errorRecord.requestId));
            rootElement.appendChild(requestIdElement);

            doc.appendChild(rootElement);

            // serialize the document into a string
            final DOMSource source = new DOMSource(doc);
            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            // A default transformer with no output properties set, so the elements are written
            // without added indentation.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);

            return sw.toString().getBytes("UTF-8");
        }
        catch (Throwable t)
        {
            Logging.log(Logging.LEVEL_ERROR, Logging.Category.misc, errorRecord, t,
                    "Error content for record (%s) could not been created.", errorRecord);
            // Logs the record, then wraps the failure unchecked so that callers need not handle
            // serialization errors.
            throw new RuntimeException(t);
        }
    }

    static S3ErrorCode toErrorCode(final RPC$POSIXErrno errno)
    {
        // Only EINVAL, EPERM, EACCES and EDQUOT have specific mappings; every other errno becomes
        // InternalError.
        switch (errno)
        {
            case POSIX_ERROR_EINVAL:
                return S3ErrorCode.InvalidArgument;
            case POSIX_ERROR_EPERM:
            case POSIX_ERROR_EACCES:
                return S3ErrorCode.AccessDenied;
            case POSIX_ERROR_EDQUOT:
                return S3ErrorCode.AccountProblem;
            default:
                return S3ErrorCode.InternalError;
        }
    }
}
