/*
 * Converts monitoring qualifier strings into a TopInfo and turns a TopInfo back into a short
 * readable phrase. extractTopInfo scans each "name=value" qualifier for known prefixes and passes
 * the matches, plus the metric value, into a TopInfo.Builder.
 * getFormattedMetaInformationFromTopInfo joins user, process, volume and client into one phrase,
 * and can resolve the volume UUID to a name. The class keeps no state between calls.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

import java.util.List;

public class TopInfoUtil {

    private static final String CLIENT_QUALIFIER_PREFIX = "client-uuid=";
    /**
     * Two spellings of the volume qualifier, with a hyphen and with an underscore, are accepted,
     * and both feed the same volumeUuid builder field.
     */
    private static final String VOLUME_QUALIFIER_PREFIX_1 = "volume-uuid=";
    private static final String VOLUME_QUALIFIER_PREFIX_2 = "volume_uuid=";
    private static final String USER_QUALIFIER_PREFIX = "user=";
    private static final String PROCESS_QUALIFIER_PREFIX = "process=";
    private static final String DIRECTORY_QUALIFIER_PREFIX = "directory=";
    private static final String FILE_QUALIFIER_PREFIX = "file=";

    private TopInfoUtil() {
    }

    public static String getFormattedMetaInformationFromTopInfo(TopInfo topInfo, VolumeResolver volumeResolver) {
        if (topInfo == null) {
            return "";
        }
        // The first non-empty part starts the phrase with its bare label, and each later part adds
        // a linking word. For example, user "bob " and client "c1" give "user [bob] via client
        // [c1]". Only the user value is trimmed.
        String meta = "";
        if (!Strings.isNullOrEmpty(topInfo.getUser())) {
            meta = "user [" + topInfo.getUser().trim() + "]";
        }
        if (!Strings.isNullOrEmpty(topInfo.getProcess())) {
            meta += meta.isEmpty() ? "process [" + topInfo.getProcess() + "]" : " with process [" + topInfo.getProcess() + "]";
        }
        if (!Strings.isNullOrEmpty(topInfo.getVolumeUuid())) {
            // With a resolver, the text shown is whatever getVolumeName returns for the UUID;
            // without one, the raw UUID is shown.
            String volumeUuid = volumeResolver != null ? volumeResolver.getVolumeName(topInfo.getVolumeUuid()) : topInfo.getVolumeUuid();
            meta += meta.isEmpty() ? "volume [" + volumeUuid + "]" : " on volume [" + volumeUuid + "]";
        }
        if (!Strings.isNullOrEmpty(topInfo.getClientUuid())) {
            meta += meta.isEmpty() ? "client [" + topInfo.getClientUuid() + "]" : " via client [" + topInfo.getClientUuid() + "]";
        }
        return meta;
    }

    /**
     * qualifiersValue must be non-null. A null qualifier list yields a TopInfo that carries only
     * the value.
     */
    public static TopInfo extractTopInfo(QualifiersValue qualifiersValue) {
        TopInfo.Builder topInfoBuilder = new TopInfo.Builder();
        List<String> qualifiers = qualifiersValue.getQualifiers();
        if (qualifiers != null) {
            // Each qualifier is tested against every prefix independently, and the prefix may
            // appear anywhere in the string, not only at its start.
            for (String qualifier : qualifiers) {
                if (qualifier.contains(VOLUME_QUALIFIER_PREFIX_1)) {
                    // A limit of -1 keeps trailing empty strings, so params always has a second
                    // element. "volume-uuid=abc" gives ["", "abc"], while "volume-uuid=" gives
                    // ["", ""], and that empty value is skipped. Text before the prefix lands in
                    // params[0] and is ignored.
                    String[] params = qualifier.split(VOLUME_QUALIFIER_PREFIX_1, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.volumeUuid(value);
                    }
                }
                if (qualifier.contains(VOLUME_QUALIFIER_PREFIX_2)) {
                    String[] params = qualifier.split(VOLUME_QUALIFIER_PREFIX_2, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.volumeUuid(value);
                    }
                }

                if (qualifier.contains(CLIENT_QUALIFIER_PREFIX)) {
                    String[] params = qualifier.split(CLIENT_QUALIFIER_PREFIX, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.clientUuid(value);
                    }
                }

                if (qualifier.contains(USER_QUALIFIER_PREFIX)) {
                    String[] params = qualifier.split(USER_QUALIFIER_PREFIX, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.user(value);
                    }
                }

                if (qualifier.contains(PROCESS_QUALIFIER_PREFIX)) {
                    String[] params = qualifier.split(PROCESS_QUALIFIER_PREFIX, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.process(value);
                    }
                }

                if (qualifier.contains(DIRECTORY_QUALIFIER_PREFIX)) {
                    String[] params = qualifier.split(DIRECTORY_QUALIFIER_PREFIX, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.directory(value);
                    }
                }

                if (qualifier.contains(FILE_QUALIFIER_PREFIX)) {
                    String[] params = qualifier.split(FILE_QUALIFIER_PREFIX, -1);
                    String value = params[1];
                    if (!Strings.isNullOrEmpty(value)) {
                        topInfoBuilder.file(value);
                    }
                }
            }
        }
        // The value is copied whether or not any qualifier matched.
        topInfoBuilder.value(qualifiersValue.getValue());
        return topInfoBuilder.build();
    }
}
