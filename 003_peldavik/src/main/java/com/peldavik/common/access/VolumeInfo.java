package com.peldavik.common.access;

/** A volume as access checks see it: its UUID and its tenant. */
public interface VolumeInfo extends TenantIdentity {
}
