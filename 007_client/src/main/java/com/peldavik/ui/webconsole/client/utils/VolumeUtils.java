/*
 * Helpers for volume views that pick the most-used quota resource and show it on a status bar,
 * build display names from tenant and volume IDs, and build encoded download URLs for file lists.
 * getMaxQuotaUsage produces the input for setQuotaUsageBarByMaxQuotaUsage. The name helpers fall
 * back to the raw ID when a resolver returns null or an empty string. All methods are static, and
 * the only shared state is one percent formatter.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.NumberFormat;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.volumes.MaxQuotaUsage;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.shared.DownloadURL;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import javax.annotation.Nullable;

public class VolumeUtils {

    /**
     * A percent format multiplies by 100, so a usage factor of 0.42 is rendered as 42 percent.
     */
    private static final NumberFormat PERCENTAGE = NumberFormat.getPercentFormat();

    private VolumeUtils() {
    }

    @Nullable
    public static final MaxQuotaUsage getMaxQuotaUsage(Quota quota) {
        if (quota == null) {
            return null;
        }

        Double maxQuotaUsage = null;
        QuotaResource.Type maxResourceType = null;
        for (QuotaResource.Type supportedQuotaResourceType : QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES) {
            QuotaResource quotaResource = quota.getQuota(supportedQuotaResourceType);
            // Resource types without a configured quota take no part in choosing the maximum.
            if (quotaResource == null) {
                continue;
            }

            Double usageValue = quota.getCurrentUsageValue(supportedQuotaResourceType);

            Double quotaUsage = QuotaUtils.calculateUsageFactor(usageValue, quotaResource.getValue());

            // While the maximum is still null, any factor is taken, including null. After that, a
            // factor replaces the maximum only when it is non-null and strictly greater. Example:
            // the factors null, 0.3, 0.8 end with 0.8. With the factors 0.5, 0.5, the first type
            // is kept.
            if (maxQuotaUsage == null || (quotaUsage != null && quotaUsage > maxQuotaUsage)) {
                maxQuotaUsage = quotaUsage;
                maxResourceType = supportedQuotaResourceType;
            }
        }

        // Null here means every configured resource produced a null factor.
        if (maxQuotaUsage == null) {
            return null;
        } else {
            return new MaxQuotaUsage(maxQuotaUsage, maxResourceType);
        }
    }

    /**
     * When maxQuotaUsage is null, only the colour is reset through QuotaUtils; the value text and
     * the right-side text are left as they were.
     */
    public static void setQuotaUsageBarByMaxQuotaUsage(StatusBarWidget widget, @Nullable MaxQuotaUsage maxQuotaUsage) {
        if (maxQuotaUsage != null) {
            QuotaUtils.checkUsageAndApplyColor(widget, maxQuotaUsage.getMaxQuotaUsage());
            widget.setValueText(QuotaUtils.convertResourceTypeToHumanReadable(maxQuotaUsage.getResourceType()));
            // Factors above 1.0 read "> 100%" instead of a figure such as 130%. A factor of
            // exactly 1.0 is formatted as 100%.
            widget.setRightSideValue(maxQuotaUsage.getMaxQuotaUsage() > 1.0 ? "> 100%" : PERCENTAGE.format(maxQuotaUsage.getMaxQuotaUsage()));
        } else {
            QuotaUtils.checkUsageAndApplyColor(widget, null);
        }
    }

    /**
     * Returns "" for a null or empty UUID. Example: when the tenant resolves to "acme" and the
     * volume to "data", the result is "acme/data". An unresolved tenant shows its ID, and when
     * that ID is also empty, only the volume name is returned.
     */
    public static final String getFullyQualifiedVolumeName(String volumeUuid, TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        if (Strings.isNullOrEmpty(volumeUuid)) {
            return "";
        }

        String tenantId = volumeResolver.getTenantIdByVolumeUuid(volumeUuid);
        String tenantName = determineTenantNameOrReturnId(tenantId, tenantResolver);
        String volumeName = determineVolumeNameOrReturnUuid(volumeUuid, volumeResolver);

        if (!Strings.isNullOrEmpty(tenantName)) {
            return tenantName + "/" + volumeName;
        }

        return volumeName;
    }

    @Nullable
    public static final String determineVolumeNameOrReturnUuid(@Nullable String volumeUuid, VolumeResolver volumeResolver) {
        // The UUID is passed to the resolver even when it is null. The result can therefore be
        // null if the resolver returns nothing and the UUID itself was null.
        String volumeName = volumeResolver.getVolumeName(volumeUuid);
        if (Strings.isNullOrEmpty(volumeName)) {
            volumeName = volumeUuid;
        }
        return volumeName;
    }

    @Nullable
    public static final String determineTenantNameOrReturnId(@Nullable String tenantId, TenantResolver tenantResolver) {
        // Same fallback as the volume lookup: the ID is returned when the resolver yields null or
        // an empty name.
        String tenantName = tenantResolver.getTenantName(tenantId);

        if (Strings.isNullOrEmpty(tenantName)) {
            tenantName = tenantId;
        }

        return tenantName;
    }

    public static String generateVolumeFilesErrorListDownloadUrl(String volumeUuid) {
        // The request type and UUID go into the URL's query, and URL.encode then escapes the whole
        // assembled string for use as a link.
        DownloadURL url = new DownloadURL.Builder()
                .addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_ERROR_LIST_FOR_VOLUME.name())
                .addUuidQuery(volumeUuid).build();
        return URL.encode(url.getURL());
    }

    public static String generateTenantFilesErrorListDownloadUrl(String tenantId) {
        DownloadURL url = new DownloadURL.Builder()
                .addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_ERROR_LIST_FOR_TENANT.name())
                .addUuidQuery(tenantId).build();
        return URL.encode(url.getURL());
    }

    public static String generateVolumeFilesByFailureDomainDownloadUrl(String volumeUuid, @Nullable String failureDomain) {
        DownloadURL.Builder builder = new DownloadURL.Builder()
                .addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_LIST_FOR_VOLUME_BY_FAILURE_DOMAIN.name())
                .addUuidQuery(volumeUuid);
        // The target query is added only for a non-empty failure domain, so null or "" requests
        // the list without that parameter. The tenant variant below behaves the same way, using
        // the tenant ID as the UUID.
        if (!Strings.isNullOrEmpty(failureDomain)) {
            builder.addTargetQuery(failureDomain);
        }
        return URL.encode(builder.build().getURL());
    }

    public static String generateTenantFilesByFailureDomainDownloadUrl(String tenantId, @Nullable String failureDomain) {
        DownloadURL.Builder builder = new DownloadURL.Builder()
                .addRequestQuery(DownloadURL.RequestType.DOWNLOAD_FILE_LIST_FOR_TENANT_BY_FAILURE_DOMAIN.name())
                .addUuidQuery(tenantId);
        if (!Strings.isNullOrEmpty(failureDomain)) {
            builder.addTargetQuery(failureDomain);
        }
        return URL.encode(builder.build().getURL());
    }
}
