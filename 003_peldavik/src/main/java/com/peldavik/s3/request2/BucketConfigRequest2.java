/*
 * Turns a bucket request into one configuration kind plus the data that kind needs. The
 * constructor tests the request's subresources in a fixed order, acl first and website last, and
 * the first match decides the kind, so a request naming both acl and cors is treated as acl. Each
 * branch assigns every final field: the access policy is always set, the region list is non-null
 * only for the plain create case, and the CORS configuration only for the cors case. XML bodies
 * are read through the static helpers below, which report bad documents as MalformedXML and stream
 * failures as InternalError.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration$Builder;
import com.peldavik.proto.DIRBUCKETS$CORSRule;
import com.peldavik.proto.DIRBUCKETS$CORSRule$Builder;
import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.auth.UserStore2;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BucketConfigRequest2 extends BaseRequest {
    private final Bucket bucket;
    private final BucketConfigType2 configType;
    /**
     * Locations named in a CreateBucketConfiguration body; null for every kind except none, and
     * empty when that body has zero length.
     */
    private final List regions;
    /**
     * For acl with a body this policy is read from the body; in every other case it is built from
     * the principal and the request.
     */
    private final AccessPolicy context;
    private final DIRBUCKETS$CORSConfiguration corsConfiguration;

    public BucketConfigRequest2(AuthContext authContext, UserStore2 userStore) throws S3Exception {
        super(authContext);

        bucket = authContext.getResource().getBucket();

        if (authContext.hasSubResource(SubResource.ACL)) {
            configType = BucketConfigType2.acl;
            regions = null;

            // A body of positive length is parsed as the new ACL and its grantees are resolved
            // against the user store; a zero-length request falls back to a policy built from the
            // principal and request, with no grantee resolution.
            if (authContext.getContentLength() > 0) {
                context = new AccessPolicy(authContext);
                context.resolveGrantees(userStore);
            } else {
                context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            }
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.CORS)) {
            configType = BucketConfigType2.cors;
            regions = null;
            // The CORS body is parsed in the constructor, so a malformed document fails the
            // request with MalformedXML before any getter is called.
            corsConfiguration = parseCorsConfig(authContext);
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
        } else if (authContext.hasSubResource(SubResource.LIFECYCLE)) {
            configType = BucketConfigType2.lifecycle;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.POLICY)) {
            configType = BucketConfigType2.policy;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.LOGGING)) {
            configType = BucketConfigType2.logging;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.NOTIFICATION)) {
            configType = BucketConfigType2.notification;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.TAGGING)) {
            configType = BucketConfigType2.tagging;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.REQUESTPAYMENT)) {
            configType = BucketConfigType2.requestpayment;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.VERSIONING)) {
            configType = BucketConfigType2.versioning;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else if (authContext.hasSubResource(SubResource.WEBSITE)) {
            configType = BucketConfigType2.website;
            regions = null;
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            corsConfiguration = null;
        } else {
            // No known subresource means bucket creation; the body, if any, may name regions, and
            // the policy's grantees are resolved against the user store.
            configType = BucketConfigType2.none;
            regions = readRegions(authContext);
            context = new AccessPolicy(authContext.getPrincipal(), authContext.getRequest());
            context.resolveGrantees(userStore);
            corsConfiguration = null;
        }

        // Regions are only logged as a warning; nothing else in this class reads them.
        if (regions != null && !regions.isEmpty()) {
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Regions are not supported yet. Requested regions %s for bucket %s not effective.",
                    Arrays.toString(regions.toArray()),
                    bucket);
        }
    }

    public BucketConfigType2 getConfigType() {
        return configType;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public AccessPolicy getAccessPolicy() {
        return context;
    }

    /**
     * Returns an empty list without touching the stream when the content length is exactly zero;
     * otherwise the body is parsed and closed by try-with-resources, with XML errors reported as
     * MalformedXML and read or close failures as InternalError.
     */
    private static List readRegions(AuthContext authContext) throws S3Exception {
        if (authContext.getContentLength() == 0) {
            return Lists.newArrayList();
        }

        try (InputStream body = authContext.getBody()) {
            return parseRegions(body);

        } catch (ParseException t) {
            throw new S3Exception(S3ErrorCode.MalformedXML, t);
        } catch (IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Expects exactly one top-level node named CreateBucketConfiguration and collects the text of
     * each direct LocationConstraint child in document order; other children, including whitespace
     * text, are skipped by name. A LocationConstraint must hold exactly one child node, so an
     * empty one fails. For example, two LocationConstraint children holding a and b yield [a, b].
     * Any exception, including the IllegalArgumentException from a failed check, becomes a
     * ParseException at offset 0.
     */
    static List parseRegions(InputStream requestBody) throws ParseException {
        List<String> regions = Lists.newArrayList();
        try {
            Document document = XmlUtil.parse(requestBody);
            // A comment or processing instruction beside the root also counts as a document child
            // and makes this check fail.
            Preconditions.checkArgument(document.getChildNodes().getLength() == 1);

            Node root = document.getChildNodes().item(0);
            Preconditions.checkArgument(root.getNodeName().equals("CreateBucketConfiguration"));

            for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                Node child = root.getChildNodes().item(i);
                if (child.getNodeName().equals("LocationConstraint")) {
                    Preconditions.checkArgument(child.getChildNodes().getLength() == 1);
                    regions.add(child.getChildNodes().item(0).getNodeValue());
                }
            }
        } catch (Throwable t) {
            throw new ParseException(t.getMessage(), 0);
        }
        return regions;
    }

    /**
     * IOException is caught first so stream failures map to InternalError; every other throwable,
     * such as a failed rule check or a non-numeric MaxAgeSeconds, maps to MalformedXML.
     */
    private static DIRBUCKETS$CORSConfiguration parseCorsConfig(AuthContext authContext) throws S3Exception {
        try (InputStream body = authContext.getBody()) {
            Document document = XmlUtil.parse(authContext.getBody());
            return buildCorsConfiguration(document);

        } catch (IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        } catch (Throwable t) {
            throw new S3Exception(S3ErrorCode.MalformedXML, t);
        }
    }

    /**
     * Collects every CORSRule element at any depth of the document, in document order, into one
     * configuration. Each rule takes only the first AllowedOrigin, all AllowedMethod,
     * AllowedHeader and ExposeHeader texts, and an optional MaxAgeSeconds. A rule without a
     * non-blank origin or without any method text fails with IllegalArgumentException.
     */
    static DIRBUCKETS$CORSConfiguration buildCorsConfiguration(Document document) {
        NodeList corsRules = document.getElementsByTagName("CORSRule");
        DIRBUCKETS$CORSConfiguration$Builder corsConfigBuilder = DIRBUCKETS$CORSConfiguration.newBuilder();

        for (int i = 0; i < corsRules.getLength(); i++) {
            Node corsRule = corsRules.item(i);

            if (corsRule.getNodeType() == Node.ELEMENT_NODE) {
                Element corsRuleElem = (Element) corsRules.item(i);
                // getElementText does not trim, so the origin is stored as written; trimming
                // happens only inside the check below.
                String allowedOrigin = getElementText(corsRuleElem, "AllowedOrigin", 0);
                List<String> allowedMethods = getElementTexts(corsRuleElem, "AllowedMethod");

                Preconditions.checkArgument(allowedOrigin != null && allowedMethods != null
                        && allowedOrigin.trim().length() > 0 && allowedMethods.size() > 0,
                        "CORSRule must contain at least one allowed origin and one allowed method");

                String maxAgeSeconds = getElementText(corsRuleElem, "MaxAgeSeconds", 0);
                List<String> exposeHeaders = getElementTexts(corsRuleElem, "ExposeHeader");
                List<String> allowHeaders = getElementTexts(corsRuleElem, "AllowedHeader");

                DIRBUCKETS$CORSRule$Builder corsBuilder = DIRBUCKETS$CORSRule.newBuilder()
                        .setAllowedOrigin(allowedOrigin)
                        .addAllAllowedMethod(allowedMethods)
                        .addAllAllowedHeader(allowHeaders)
                        .addAllExposeHeader(exposeHeaders);
                // Integer.valueOf rejects non-numeric text, including surrounding spaces, with
                // NumberFormatException; the text 600 sets a max age of 600.
                if (maxAgeSeconds != null) {
                    corsBuilder.setMaxAgeSeconds(Integer
                            .valueOf(maxAgeSeconds));
                }
                corsBuilder.build();

                corsConfigBuilder.addCorsRule(corsBuilder);
            }
        }
        return corsConfigBuilder.build();
    }

    /**
     * Searches descendants at any depth, not only direct children, so a nested element with the
     * same name is also collected; elements with empty text are skipped and the rest are trimmed.
     */
    private static List<String> getElementTexts(Element element, String name) {
        NodeList nodeList = element.getElementsByTagName(name);

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String text = nodeList.item(i).getTextContent();
            if (text != null && text.length() > 0) {
                texts.add(text.trim());
            }
        }
        return texts;
    }

    /**
     * Returns the untrimmed text of the index-th descendant with the given name, or null when the
     * index is negative or past the last match; callers pass 0, so a missing element yields null.
     */
    private static String getElementText(Element element, String childElemName, int index) {
        NodeList nodeList = element.getElementsByTagName(childElemName);
        if (index < 0 || nodeList.getLength() == 0 || index > nodeList.getLength() - 1) {
            return null;
        }

        return nodeList.item(index).getTextContent();
    }

    /**
     * Null unless the request named the cors subresource.
     */
    public DIRBUCKETS$CORSConfiguration getCorsConfiguration() {
        return corsConfiguration;
    }
}
