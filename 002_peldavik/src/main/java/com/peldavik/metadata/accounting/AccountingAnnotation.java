/*
 * Wraps one protobuf record annotation that tags accounting writes with a type, stored as the
 * ordinal of AccountingAnnotationType, and with either a long value or a byte-string value. Which
 * of the two value fields a type uses is decided by membership in volumeDeltaTypes, and the
 * factories and getters assert that rule. Static helpers build annotation lists for an accounting
 * operation or for nonzero usage deltas, map volume accounting keys to delta types, and parse an
 * operation back out of a list. addDirectoryCountDelta combines these to queue a directory-count
 * write, with its annotations, on a WriteBatch.
 */
package com.peldavik.metadata.accounting;

import static com.peldavik.metadata.database.AccountingKeys.ALLOCATED_VOLUME_SIZE_KEYS;
import static com.peldavik.metadata.database.AccountingKeys.LOGICAL_VOLUME_SIZE_KEY;
import static com.peldavik.metadata.database.AccountingKeys.PHYSICAL_VOLUME_SIZE_KEYS;
import static com.peldavik.metadata.database.AccountingKeys.UPDATE_CATCH_UP_REQUIRED_KEY;
import static com.peldavik.metadata.database.AccountingKeys.VOLUME_DIRECTORY_COUNT_KEY;
import static com.peldavik.metadata.database.AccountingKeys.VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_KEY;
import static com.peldavik.metadata.database.AccountingKeys.VOLUME_FILES_WITH_ERRORS_COUNT_KEY;
import static com.peldavik.metadata.database.AccountingKeys.VOLUME_FILE_COUNT_KEY;
import static com.peldavik.metadata.database.AccountingKeys.VOLUME_SPECIAL_FILE_COUNT_KEY;
import static com.peldavik.metadata.accounting.AccountingAnnotationType.*;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.AccountingOperation;
import com.peldavik.metadata.database.AccountingOperationType;
import com.peldavik.proto.DBDATAMODEL$Record$RecordAnnotation;
import com.peldavik.storage.transaction.WriteBatch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class AccountingAnnotation {

    /**
     * Types in this set keep their value in the long field, and every other type keeps it in the
     * byte-string field. fromLong, fromString and both getters assert on membership, so a new
     * numeric type must be added here or those asserts fail.
     */
    private static final Set<AccountingAnnotationType> volumeDeltaTypes = Collections.unmodifiableSet(EnumSet.of(
                    VOLUME_FILE_COUNT_DELTA,
                    VOLUME_FILES_WITH_ERRORS_COUNT_DELTA,
                    VOLUME_DIRECTORY_COUNT_DELTA,
                    VOLUME_SPECIAL_FILE_COUNT_DELTA,
                    VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_DELTA,
                    LOGICAL_VOLUME_SIZE_DELTA,
                    HDD_PHYSICAL_VOLUME_SIZE_DELTA,
                    HDD_ALLOCATED_VOLUME_SIZE_DELTA,
                    SSD_PHYSICAL_VOLUME_SIZE_DELTA,
                    SSD_ALLOCATED_VOLUME_SIZE_DELTA,
                    NVME_PHYSICAL_VOLUME_SIZE_DELTA,
                    NVME_ALLOCATED_VOLUME_SIZE_DELTA,
                    UPDATE_CATCH_UP_REQUIRED,
                    ACCOUNTING_USAGE_FILE_COUNT_DELTA,
                    ACCOUNTING_USAGE_ERROR_COUNT_DELTA,
                    ACCOUNTING_USAGE_LOGICAL_DELTA,
                    ACCOUNTING_USAGE_HDD_PHYSICAL_DELTA,
                    ACCOUNTING_USAGE_HDD_ALLOCATED_DELTA,
                    ACCOUNTING_USAGE_SSD_PHYSICAL_DELTA,
                    ACCOUNTING_USAGE_SSD_ALLOCATED_DELTA,
                    ACCOUNTING_USAGE_NVME_PHYSICAL_DELTA,
                    ACCOUNTING_USAGE_NVME_ALLOCATED_DELTA,
                    ACCOUNTING_OPERATION_ID,
                    ACCOUNTING_OPERATION_TARGET_FILE_ID
    ));

    /** type one of accounting annotation types represented by long values */
    static AccountingAnnotation fromLong(AccountingAnnotationType type, long value) {
        // The assert only runs with assertions enabled. Without them, a non-numeric type is still
        // stored in the long field.
        assert volumeDeltaTypes.contains(type);
        return new AccountingAnnotation(type, value);
    }

    /** type one of accounting annotation types represented by a (possibly zero) serialized strings */
    static AccountingAnnotation fromString(AccountingAnnotationType type, String value) {
        assert !volumeDeltaTypes.contains(type);
        return new AccountingAnnotation(type, ByteString.copyFromUtf8(value));
    }

    private final DBDATAMODEL$Record$RecordAnnotation annotation;

    private AccountingAnnotation(AccountingAnnotationType type, ByteString value) {
        // The type is stored as its enum ordinal, so reordering AccountingAnnotationType constants
        // changes how annotations that are already stored are read back.
        this(DBDATAMODEL$Record$RecordAnnotation.newBuilder().setType(type.ordinal()).setValue(value).build());
    }

    private AccountingAnnotation(AccountingAnnotationType type, long value) {
        this(DBDATAMODEL$Record$RecordAnnotation.newBuilder().setType(type.ordinal()).setLongValue(value).build());
    }

    AccountingAnnotation(DBDATAMODEL$Record$RecordAnnotation annotation) {
        this.annotation = annotation;
    }

    AccountingAnnotationType getType() {
        // Indexes values() by the stored ordinal. An ordinal past the end of the enum throws
        // ArrayIndexOutOfBoundsException.
        return AccountingAnnotationType.values()[annotation.getType()];
    }

    long getLongValue() {
        assert volumeDeltaTypes.contains(AccountingAnnotationType.values()[annotation.getType()]);
        return annotation.getLongValue();
    }

    ByteString getValue() {
        assert !volumeDeltaTypes.contains(AccountingAnnotationType.values()[annotation.getType()]);
        return annotation.getValue();
    }

    DBDATAMODEL$Record$RecordAnnotation toProto() {
        return annotation;
    }

    /**
     * @return the annotation type matching the given volume accounting key
     */
    static AccountingAnnotationType typeFromKey(byte[] key) {
        // Keys are compared by content with Arrays.equals. Entries 0, 1 and 2 of
        // PHYSICAL_VOLUME_SIZE_KEYS and ALLOCATED_VOLUME_SIZE_KEYS map to HDD, SSD and NVME in
        // that order.
        assert AccountingKeyValidator.isValidKey(key);
        if (Arrays.equals(key, VOLUME_FILE_COUNT_KEY)) {
            return VOLUME_FILE_COUNT_DELTA;
        }
        if (Arrays.equals(key, VOLUME_FILES_WITH_ERRORS_COUNT_KEY)) {
            return VOLUME_FILES_WITH_ERRORS_COUNT_DELTA;
        }
        if (Arrays.equals(key, VOLUME_DIRECTORY_COUNT_KEY)) {
            return VOLUME_DIRECTORY_COUNT_DELTA;
        }
        if (Arrays.equals(key, VOLUME_SPECIAL_FILE_COUNT_KEY)) {
            return VOLUME_SPECIAL_FILE_COUNT_DELTA;
        }
        if (Arrays.equals(key, VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_KEY)) {
            return VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_DELTA;
        }
        if (Arrays.equals(key, LOGICAL_VOLUME_SIZE_KEY)) {
            return LOGICAL_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, PHYSICAL_VOLUME_SIZE_KEYS[0])) {
            return HDD_PHYSICAL_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, PHYSICAL_VOLUME_SIZE_KEYS[1])) {
            return SSD_PHYSICAL_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, PHYSICAL_VOLUME_SIZE_KEYS[2])) {
            return NVME_PHYSICAL_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, ALLOCATED_VOLUME_SIZE_KEYS[0])) {
            return HDD_ALLOCATED_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, ALLOCATED_VOLUME_SIZE_KEYS[1])) {
            return SSD_ALLOCATED_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, ALLOCATED_VOLUME_SIZE_KEYS[2])) {
            return NVME_ALLOCATED_VOLUME_SIZE_DELTA;
        }
        if (Arrays.equals(key, UPDATE_CATCH_UP_REQUIRED_KEY)) {
            return UPDATE_CATCH_UP_REQUIRED;
        }
        // Reached by any key that matches none of the checks above, even one that passes the
        // validator. The bytes are decoded as UTF-8 only to build the message.
        throw new UnsupportedOperationException(
                "VolumeIndexAccountingKey '" + new String(key, StandardCharsets.UTF_8) +
                "' is not supported yet");
    }

    /**
     * Produces exactly two protos: the operation type's ordinal as a long value, then the target
     * file id. parseOperation reads this pair back.
     */
    public static Collection operationAnnotations(AccountingOperation operation) {
        Collection result = new ArrayList(2);
        result.add(fromLong(ACCOUNTING_OPERATION_ID, operation.getType().ordinal()).toProto());
        result.add(fromLong(ACCOUNTING_OPERATION_TARGET_FILE_ID,
                            operation.getFileId()).toProto());
        return result;
    }

    /**
     * Looks at annotations in any order and ignores types other than the two operation types. It
     * returns null unless it finds both an operation type that forOrdinal resolves and a positive
     * target. For example, a list that holds only an operation id yields null. With assertions
     * off, a duplicated annotation simply overwrites the earlier value.
     */
    public static AccountingOperation parseOperation(Collection annotations) {
        AccountingOperationType type = null;
        long target = 0;

        for (DBDATAMODEL$Record$RecordAnnotation a : (Collection<DBDATAMODEL$Record$RecordAnnotation>) annotations) {
            if (a.getType() == ACCOUNTING_OPERATION_ID.ordinal()) {
                assert type == null : "ambiguous accounting operation id annotation";
                type = AccountingOperationType.forOrdinal((int) a.getLongValue());
                assert type != null : "unsupported accounting operation id annotation: " + a;
            } else if (a.getType() == ACCOUNTING_OPERATION_TARGET_FILE_ID.ordinal()) {
                assert target == 0 : "ambiguous accounting operation target file id";
                target = a.getLongValue();
                // A target of zero or below makes the method return null once assertions are
                // disabled.
                assert target > 0 : "unsupported accounting operation target file id: " + target;
            }
        }

        return type != null && target > 0 ? new AccountingOperation(type, target) :
                null;
    }

    /**
     * Adds an annotation only for a nonzero field, so a usage whose fields are all zero gives an
     * empty list. A reader must treat a missing usage type as a zero delta.
     */
    static Collection usageAnnotations(AccountingUsage usage) {
        Collection result = new ArrayList();
        if (usage.getFileCount() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_FILE_COUNT_DELTA, usage.getFileCount()).toProto());
        }
        if (usage.getErrorCount() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_ERROR_COUNT_DELTA, usage.getErrorCount()).toProto());
        }
        if (usage.getLogicalDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_LOGICAL_DELTA, usage.getLogicalDelta()).toProto());
        }
        if (usage.getHddPhysicalDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_HDD_PHYSICAL_DELTA, usage.getHddPhysicalDelta()).toProto());
        }
        if (usage.getHddAllocatedDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_HDD_ALLOCATED_DELTA, usage.getHddAllocatedDelta()).toProto());
        }
        if (usage.getSsdPhysicalDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_SSD_PHYSICAL_DELTA, usage.getSsdPhysicalDelta()).toProto());
        }
        if (usage.getSsdAllocatedDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_SSD_ALLOCATED_DELTA, usage.getSsdAllocatedDelta()).toProto());
        }
        if (usage.getNvmePhysicalDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_NVME_PHYSICAL_DELTA, usage.getNvmePhysicalDelta()).toProto());
        }
        if (usage.getNvmeAllocatedDelta() != 0) {
            result.add(fromLong(ACCOUNTING_USAGE_NVME_ALLOCATED_DELTA, usage.getNvmeAllocatedDelta()).toProto());
        }

        return result;
    }

    public static void addDirectoryCountDelta(long count, WriteBatch batch) {
        // The annotations name an operation on file id 1 plus a VOLUME_DIRECTORY_COUNT_DELTA
        // holding count. The stored value is count as 8 big-endian bytes in index 0, so count -1
        // is written as eight 0xFF bytes.
        Collection ann = operationAnnotations(AccountingOperation.forFileId(1));
        ann.add(fromLong(typeFromKey(VOLUME_DIRECTORY_COUNT_KEY), count).toProto());
        batch.putWithAnnotations(0, VOLUME_DIRECTORY_COUNT_KEY, Longs.toByteArray(count),
                null, ann);
    }
}
