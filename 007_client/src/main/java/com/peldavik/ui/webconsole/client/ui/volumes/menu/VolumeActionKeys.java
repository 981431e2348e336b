/*
 * Groups the menu actions for volumes, buckets, snapshots and copy jobs into four enums, each
 * implementing MenuKey. Every constant reports its own declared name as its key, so the menu and
 * the code that handles a selection match on the same string.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class VolumeActionKeys {

    public enum OperationTypeVolume implements MenuKey {
        CREATE_VOLUME_FOR_TENANT,
        CREATE_VOLUME,
        DELETE_VOLUME,
        CANCEL_VOLUME_ERASURE,
        RENAME_VOLUME,
        ANALYZE_VOLUME_QUERY,
        SELECT_VOLUME_CONFIG,
        CREATE_MIRRORED_VOLUME,
        DISCONNECT_MIRRORED_VOLUME,
        EDIT_LABEL,
        EDIT_QUOTA,
        SET_VOLUME_ACCESS;

        @Override
        public String getKey() {
            // name() returns the constant's identifier exactly as declared, so renaming a constant
            // also changes its key string.
            return name();
        }
    }

    public enum OperationTypeBucket implements MenuKey {
        PUBLISH,
        UNPUBLISH,
        ;

        @Override
        public String getKey() {
            return name();
        }
    }

    public enum OperationTypeSnapshot implements MenuKey {
        CREATE_SNAPSHOT,
        DELETE_SNAPSHOT,
        ;

        @Override
        public String getKey() {
            return name();
        }
    }

    public enum OperationTypeCopyJob implements MenuKey {
        COPY,
        MOVE,
        RECODE,
        ;

        @Override
        public String getKey() {
            return name();
        }
    }
}
