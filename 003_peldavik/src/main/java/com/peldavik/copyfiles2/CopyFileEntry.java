package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes$Builder;
import com.peldavik.proto.MRCEXTENDED$Metadata;
import com.peldavik.proto.MRCEXTENDED$Metadata$Builder;
import com.peldavik.task.throttle.KeyedItem;

/**
 * One source entry found by a listing: its directory entry, its full path and the listing
 * position after it. Entries are processed in the order they were listed, so the oldest pending
 * entry gives the position to resume from.
 */
public class CopyFileEntry implements SourceFileInfo, KeyedItem, Comparable<CopyFileEntry> {
  private final DirEntry entry;
  private final ByteString path;
  private final byte[] payload;
  private final long sequence;

  public CopyFileEntry(DirEntry entry) {
    this(entry, null, null, 0);
  }

  public CopyFileEntry(DirEntry entry, ByteString path, byte[] payload, long sequence) {
    this.entry = entry;
    this.path = path;
    this.payload = payload;
    this.sequence = sequence;
  }

  public FileMetadataRecord getRecord() {
    return entry.getRecord();
  }

  public FileMetadataRecord getMetadata() {
    return entry.getRecord();
  }

  @Override
  public FileMetadataRecord getStat() {
    return entry.getRecord();
  }

  public ByteString getPath() {
    return path;
  }

  /** The listing position after this entry. */
  public byte[] getPayload() {
    return payload;
  }

  /** The entry itself, in listing order: the oldest pending one holds the position to resume from. */
  public Comparable getProcessingKey() {
    return this;
  }

  @Override
  public Comparable getKey() {
    return this;
  }

  @Override
  public int compareTo(CopyFileEntry other) {
    return Long.compare(sequence, other.sequence);
  }

  public FileType getFileType() {
    return getRecord().getFileType();
  }

  @Override
  public FileType getType() {
    return getRecord().getType();
  }

  public boolean isSpecialFile() {
    return getRecord().isSpecialFile();
  }

  @Override
  public boolean isRegularFile() {
    return getType() == FileType.FILE;
  }

  @Override
  public boolean isSymlink() {
    return getType() == FileType.SYMLINK;
  }

  @Override
  public boolean isTemporary() {
    return getRecord().isCopyFileTombstone();
  }

  @Override
  public long getFileId() {
    return getRecord().getId();
  }

  /** For a directory the id of the directory it sits in, which is mapped before it. */
  @Override
  public long getOwnerId() {
    return entry.getParentId();
  }

  @Override
  public long getParentId() {
    return entry.getParentId();
  }

  @Override
  public ByteString getName() {
    return entry.getName();
  }

  @Override
  public ByteString getNameBytes() {
    return entry.getName();
  }

  @Override
  public ByteString getTargetName() {
    return entry.getName();
  }

  @Override
  public long getCtime() {
    return getRecord().getCtimeS();
  }

  @Override
  public long size() {
    return getRecord().getSize();
  }

  /** Source entries carry no data checksum. */
  @Override
  public byte[] getChecksum() {
    return null;
  }

  @Override
  public MRCEXTENDED$Metadata$Builder getMetadataBuilder() {
    FileMetadataRecord record = getRecord();
    MRCDATAMODEL$PosixAttributes$Builder posix = MRCDATAMODEL$PosixAttributes.newBuilder()
        .setId(record.getId())
        .setOwner(record.getOwnerBytes().toStringUtf8())
        .setGroup(record.getGroupBytes().toStringUtf8())
        .setMode(record.getMode())
        .setAtime(record.getAtimeS())
        .setCtime(record.getCtimeS())
        .setMtime(record.getMtimeS())
        .setCrtime(record.getCrtimeS())
        .setSize(record.getSize())
        .setNlinks(record.getNlinks())
        .setRdev(record.getRdev());
    if (record.getSymlinkTarget() != null) {
      posix.setSymlinkTarget(record.getSymlinkTarget());
    }
    MRCEXTENDED$Metadata$Builder builder = MRCEXTENDED$Metadata.newBuilder().setPosixAttributes(posix);
    if (record.getXAttrs() != null) {
      builder.addAllXattr(record.getXAttrs());
    }
    if (record.getAcl() != null) {
      builder.setAcl(record.getAcl());
    }
    return builder;
  }

  @Override
  public String toString() {
    return path != null ? path.toStringUtf8() : String.valueOf(getName());
  }
}
