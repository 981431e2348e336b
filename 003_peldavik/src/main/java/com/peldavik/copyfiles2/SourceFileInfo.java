package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCEXTENDED$Metadata$Builder;

/**
 * Read access to one source entry for the copy code: its ids, names, owner, stat record, checksum,
 * size and type tests. CopyFilesTask relies on getStat for link counts and timestamps, and on
 * isSymlink and size.
 */
public interface SourceFileInfo {
	FileType getType();

	public long getFileId();

	public long getCtime();

	public ByteString getNameBytes();

	public long getParentId();

	public ByteString getName();

	public long getOwnerId();

	public ByteString getTargetName();

	public FileMetadataRecord getStat();

	public MRCEXTENDED$Metadata$Builder getMetadataBuilder();

	public byte[] getChecksum();

	public boolean isRegularFile();

	public long size();

	public boolean isSymlink();

	public boolean isTemporary();
}
