/*
 * Adapts a raw file id index iterator to EntryIterator. Each row becomes a map entry whose key is
 * the file id read from the row key and whose value is resolved through the accessor's
 * metadataReader at parentKey. next delegates to nextEntry, close closes the wrapped iterator, and
 * getKey is not supported.
 */
package com.peldavik.metadata.attributes.storage;

import com.google.common.primitives.Longs;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

import java.util.AbstractMap;
import java.util.Map;

class FileIdEntryIterator implements EntryIterator
{
    final DatabaseAccessor owner;
    final LogSequenceNumber parentKey;
    final DirectoryTreeIterator iterator;

    FileIdEntryIterator(DatabaseAccessor owner, DirectoryTreeIterator iterator, LogSequenceNumber parentKey)
    {
        this.owner = owner;
        this.iterator = iterator;
        this.parentKey = parentKey;
    }

    @Override
    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    public Map.Entry nextEntry()
    {
        final DirectoryTreeRow entry = iterator.nextRow();
        // Longs.fromByteArray reads the first eight key bytes as a big-endian long and throws on
        // keys shorter than eight bytes.
        return new AbstractMap.SimpleEntry<>(Longs.fromByteArray(entry.getKey()),
                owner.metadataReader.resolveFileEntry(
                        entry.parseValue(MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance()),
                        entry.getKey(), parentKey, null, true));
    }

    @Override
    public void close() {
        iterator.close();
    }

    @Override
    public byte[] getKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}
