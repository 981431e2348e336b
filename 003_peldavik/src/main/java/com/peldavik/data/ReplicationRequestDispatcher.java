/*
 * Reads just enough of a serialized replication request to fill in a ResponseBuilder. dispatch
 * picks a case by procedure number, registers field queries on a MessageParser built over the
 * body, and parses once. It then sets the operation name and a status, which is the default, a
 * fixed code or a value read from the body. Procedures 3, 5, 14 and 17 also set a result from the
 * StorageTarget for the device id in field 444, and every supported case ends by setting the
 * result string from the file id field.
 */
package com.peldavik.data;

import com.peldavik.data.ondisk.StorageTarget;
import com.peldavik.foundation.concurrent.ProcedureHandler;
import com.peldavik.foundation.concurrent.ResponseBuilder;
import com.peldavik.proto.MessageParser;
import com.peldavik.proto.MessageParser$ByteStringValue;
import com.peldavik.proto.MessageParser$HasTag;
import com.peldavik.proto.MessageParser$LongValue;

import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Parses storage replication requests to prepare their response.
 */
class ReplicationRequestDispatcher
        implements ProcedureHandler {

    ReplicationRequestDispatcher(final StorageTarget store) {
        this.store = store;
    }

    @Override
    @SneakyThrows
    public void dispatch(final int proc, final ByteBuffer body,
                         final long xid, final ResponseBuilder respBuilder) {
        // Every case registers its queries before calling parse() and reads the value holders only
        // afterwards.
        MessageParser parser = MessageParser.createForSerializedProtoMessage(body);
        // Every case that does not throw assigns this variable, and the default case throws, so
        // the variable is definitely assigned after the switch.
        MessageParser$ByteStringValue fileIdBytes;
        switch (proc) {
            case 1: {
                respBuilder.setOperationName("getReplicaStatus");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(12);
                parser.parse();
                break;
            }
            case 2: {
                respBuilder.setOperationName("forceBackupReset");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(12);
                parser.parse();
                break;
            }
            case 3: {
                respBuilder.setOperationName("readObject");
                fileIdBytes = parser.addByteStringQuery(12);
                MessageParser$LongValue deviceIdValue = parser.addLongQuery(444);
                MessageParser$LongValue statusValue = parser.addLongQuery(3);
                MessageParser$LongValue fileTypeValue = parser.addLongQuery(11, 2);
                parser.parse();
                // The result comes from the device named in field 444, with field 11 passed to
                // forRead. The status is field 3, narrowed to int by the cast, which keeps only
                // the low 32 bits.
                respBuilder.setResult(this.store.forDevice(deviceIdValue.getLongValue()).forRead(fileTypeValue.getLongValue()));
                respBuilder.setStatusCode((int) statusValue.getLongValue());
                break;
            }
            case 4: {
                respBuilder.setOperationName("backupTruncateShrink");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(12);
                parser.parse();
                break;
            }
            // The operation name and status depend on whether field 20 is present. If it is
            // present, the name is backupTruncateAndWrite with the default status; if it is
            // absent, the name is backupWrite with the status taken from field 2.
            case 5: {
                MessageParser$HasTag replyValue;
                MessageParser$LongValue statusValue;
                MessageParser$LongValue deviceIdValue = parser.addLongQuery(444);
                fileIdBytes = parser.addByteStringQuery(12);
                replyValue = parser.addHasMessageQuery(20);
                statusValue = parser.addLongQuery(2);
                parser.parse();
                // forWrite receives the call's xid here and in case 14, while case 17 passes 0.
                respBuilder.setResult(this.store.forDevice(deviceIdValue.getLongValue()).forWrite(xid));
                if (replyValue.hasResult()) {
                    respBuilder.setOperationName("backupTruncateAndWrite");
                    respBuilder.setDefaultStatus();
                } else {
                    respBuilder.setOperationName("backupWrite");
                    respBuilder.setStatusCode((int) statusValue.getLongValue());
                }
                break;
            }
            case 9: {
                respBuilder.setOperationName("setFileLockList");
                // This case and cases 10 and 16 set a fixed status code (-10 or -1) instead of
                // reading one from the body or using the default.
                respBuilder.setStatusCode(-10);
                fileIdBytes = parser.addByteStringQuery(12);
                parser.parse();
                break;
            }
            case 10: {
                respBuilder.setOperationName("getTruncateLog");
                respBuilder.setStatusCode(-1);
                fileIdBytes = parser.addByteStringQuery(12);
                parser.parse();
                break;
            }
            case 11: {
                respBuilder.setOperationName("initializeBackup");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(12);
                parser.parse();
                break;
            }
            case 12: {
                respBuilder.setOperationName("setTruncateLog");
                respBuilder.setDefaultStatus();
                // Cases 12, 13, 16 and 17 read the file id from field 3, and cases 15 and 18 read
                // it from field 1; all other cases read it from field 12.
                fileIdBytes = parser.addByteStringQuery(3);
                parser.parse();
                break;
            }
            case 13: {
                respBuilder.setOperationName("backupECCommit");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(3);
                parser.parse();
                break;
            }
            case 14: {
                respBuilder.setOperationName("backupInitialFastWrite");
                MessageParser$LongValue deviceIdValue = parser.addLongQuery(444);
                fileIdBytes = parser.addByteStringQuery(12);
                MessageParser$LongValue statusValue = parser.addLongQuery(2);
                parser.parse();
                respBuilder.setResult(this.store.forDevice(deviceIdValue.getLongValue()).forWrite(xid));
                respBuilder.setStatusCode((int) statusValue.getLongValue());
                break;
            }
            case 15: {
                respBuilder.setOperationName("backupSyncFile");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(1);
                parser.parse();
                break;
            }
            case 16: {
                respBuilder.setOperationName("getBackupResetState");
                respBuilder.setStatusCode(-1);
                fileIdBytes = parser.addByteStringQuery(3);
                parser.parse();
                break;
            }
            case 17: {
                respBuilder.setOperationName("backupUpdateEcObjectCommitId");
                MessageParser$LongValue deviceIdValue = parser.addLongQuery(444);
                fileIdBytes = parser.addByteStringQuery(3);
                MessageParser$LongValue statusValue = parser.addLongQuery(4);
                parser.parse();
                respBuilder.setResult(this.store.forDevice(deviceIdValue.getLongValue()).forWrite(0L));
                respBuilder.setStatusCode((int) statusValue.getLongValue());
                break;
            }
            case 18: {
                respBuilder.setOperationName("backupfreezeFile");
                respBuilder.setDefaultStatus();
                fileIdBytes = parser.addByteStringQuery(1);
                parser.parse();
                break;
            }
            default:
                // Procedure numbers not listed, including 6 to 8, end here. Lombok's @SneakyThrows
                // lets this checked IOException leave dispatch without a throws clause.
                throw new IOException("STORAGESERVICEREPLICATION proc " + proc + " is not supported");
        }
        // An empty file id yields a null result string instead of ""; otherwise the bytes are
        // decoded as UTF-8.
        String header = (fileIdBytes == null) || fileIdBytes.getByteStringValue().isEmpty() ? null :
                fileIdBytes.getByteStringValue().toStringUtf8();
        respBuilder.setResultString(header);
    }

    final StorageTarget store;
}
