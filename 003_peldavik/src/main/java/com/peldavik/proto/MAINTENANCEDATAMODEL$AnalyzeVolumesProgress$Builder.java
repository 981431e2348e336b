/*
 * Collects the fields of an AnalyzeVolumesProgress message (two optional longs, a repeated list of
 * HistogramBucket messages and an optional report path string) and turns them into a message
 * through build or buildPartial. Presence of the scalar fields and ownership of the bucket list
 * share one int of bit flags, which clear, buildPartial, mergeFrom and the setters all read and
 * update. The bucket list lives either in a plain list or, once a nested builder is requested, in
 * a RepeatedFieldBuilderV3, and every list method branches on which one is active. Setters,
 * merging from another message and parsing a coded stream all end up writing the same fields, with
 * parsing going through the typed mergeFrom.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder extends GeneratedMessageV3.Builder<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder> implements MAINTENANCEDATAMODEL$AnalyzeVolumesProgressOrBuilder
{
    /**
     * Bit 0x1 marks the total count as set, 0x2 the total size and 0x8 the report path. Bit 0x4 is
     * not a presence flag: it means oBSOLETESizeHistogramBucket_ is an ArrayList this builder owns
     * and may change in place.
     */
    private int bitField0_;


    /**
     * Static access to the message descriptor held by the outer MAINTENANCEDATAMODEL class, used
     * for reflective field access.
     */
    public static final Descriptors.Descriptor getDescriptor()
    {
        return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_AnalyzeVolumesProgress_descriptor;
    }


    /**
     * Binds the descriptor's fields to the message and builder classes so the reflective setField
     * and getField calls can reach the accessors below.
     */
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
        return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_AnalyzeVolumesProgress_fieldAccessorTable
                .ensureFieldAccessorsInitialized(MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.class,
                        MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder.class);
    }


    MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder()
    {
        maybeForceBuilderInitialization();
    }


    /**
     * Takes a parent so that changes made to this nested builder can be reported upward through
     * onChanged.
     */
    MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder(Object parent)
    {
        super(GeneratedAccess.parent(parent));
        maybeForceBuilderInitialization();
    }


    /**
     * When alwaysUseFieldBuilders is on, the repeated field builder is created up front, so the
     * plain-list branches of the list methods are skipped from then on.
     */
    private void maybeForceBuilderInitialization()
    {
        if(MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.alwaysUseFieldBuilders)
        {
            getOBSOLETESizeHistogramBucketFieldBuilder();
        }
    }


    /**
     * Resets every field to its default and drops its bit. An active bucket builder is cleared in
     * place rather than discarded, so builders handed out earlier stay attached.
     */
    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clear()
    {
        super.clear();
        oBSOLETETotalCount_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000001);
        oBSOLETETotalSize_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000002);
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            oBSOLETESizeHistogramBucket_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000004);
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.clear();
        }
        reportHtmlPath_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
    }


    @Override
    public Descriptors.Descriptor getDescriptorForType()
    {
        return MAINTENANCEDATAMODEL.internal_static_xtreemstorage_maintenance_db_AnalyzeVolumesProgress_descriptor;
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress getDefaultInstanceForType()
    {
        return MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.getDefaultInstance();
    }


    /**
     * isInitialized always returns true, so this check never throws here, and build gives the same
     * result as buildPartial.
     */
    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress build()
    {
        MAINTENANCEDATAMODEL$AnalyzeVolumesProgress result = buildPartial();
        if(!result.isInitialized())
        {
            throw newUninitializedMessageException(result);
        }
        return result;
    }


    /**
     * Copies each set scalar and its presence bit into a new message. Example: builder bits
     * 0x1|0x4|0x8 = 0xD yield message bits 0x1|0x4 = 0x5, because 0x4 here meant list ownership
     * and is not carried over.
     */
    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress buildPartial()
    {
        MAINTENANCEDATAMODEL$AnalyzeVolumesProgress result = new MAINTENANCEDATAMODEL$AnalyzeVolumesProgress(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if((from_bitField0_ & 0x00000001) != 0)
        {
            result.oBSOLETETotalCount_ = oBSOLETETotalCount_;
            to_bitField0_ |= 0x00000001;
        }
        if((from_bitField0_ & 0x00000002) != 0)
        {
            result.oBSOLETETotalSize_ = oBSOLETETotalSize_;
            to_bitField0_ |= 0x00000002;
        }
        // With no field builder, the owned list is wrapped as unmodifiable and handed to the
        // message, and bit 0x4 is dropped so that any later edit on this builder copies the list
        // first instead of changing the message's contents.
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            if((bitField0_ & 0x00000004) != 0)
            {
                oBSOLETESizeHistogramBucket_ = Collections.unmodifiableList(oBSOLETESizeHistogramBucket_);
                bitField0_ = (bitField0_ & ~0x00000004);
            }
            result.oBSOLETESizeHistogramBucket_ = oBSOLETESizeHistogramBucket_;
        }
        else
        {
            result.oBSOLETESizeHistogramBucket_ = oBSOLETESizeHistogramBucketBuilder_.build();
        }
        // the message keeps no bit for the repeated field, so the report path flag moves down to bit 3
        if((from_bitField0_ & 0x00000008) != 0)
        {
            to_bitField0_ |= 0x00000004;
        }
        // The report path is copied even when its bit is clear, in which case it still holds the
        // default value.
        result.reportHtmlPath_ = reportHtmlPath_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clone()
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.clone();
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setField(Descriptors.FieldDescriptor field, Object value)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.setField(field, value);
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clearField(Descriptors.FieldDescriptor field)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.clearField(field);
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clearOneof(Descriptors.OneofDescriptor oneof)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.clearOneof(oneof);
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.setRepeatedField(field, index, value);
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.addRepeatedField(field, value);
    }


    /**
     * Messages of the same type take the field-by-field merge below, and any other Message falls
     * back to the reflective merge of the base class.
     */
    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder mergeFrom(Message other)
    {
        if(other instanceof MAINTENANCEDATAMODEL$AnalyzeVolumesProgress)
        {
            return mergeFrom((MAINTENANCEDATAMODEL$AnalyzeVolumesProgress) other);
        }
        else
        {
            super.mergeFrom(other);
            return this;
        }
    }


    /**
     * Scalars set in other overwrite this builder's values. Buckets are appended, not replaced,
     * and the report path overwrites only when other has it.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder mergeFrom(MAINTENANCEDATAMODEL$AnalyzeVolumesProgress other)
    {
        // Merging the default instance cannot change anything, so it returns at once.
        if(other == MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.getDefaultInstance())
        {
            return this;
        }
        if(other.hasOBSOLETETotalCount())
        {
            setOBSOLETETotalCount(other.getOBSOLETETotalCount());
        }
        if(other.hasOBSOLETETotalSize())
        {
            setOBSOLETETotalSize(other.getOBSOLETETotalSize());
        }
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            if(!other.oBSOLETESizeHistogramBucket_.isEmpty())
            {
                // An empty local list simply adopts other's list by reference. Clearing bit 0x4
                // marks it as not owned, so the first edit afterwards copies it through
                // ensureOBSOLETESizeHistogramBucketIsMutable.
                if(oBSOLETESizeHistogramBucket_.isEmpty())
                {
                    oBSOLETESizeHistogramBucket_ = other.oBSOLETESizeHistogramBucket_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                else
                {
                    ensureOBSOLETESizeHistogramBucketIsMutable();
                    oBSOLETESizeHistogramBucket_.addAll(other.oBSOLETESizeHistogramBucket_);
                }
                onChanged();
            }
        }
        else
        {
            if(!other.oBSOLETESizeHistogramBucket_.isEmpty())
            {
                // An empty field builder is thrown away so the list can be shared with other by
                // reference, then rebuilt on top of that list only if alwaysUseFieldBuilders
                // requires it.
                if(oBSOLETESizeHistogramBucketBuilder_.isEmpty())
                {
                    oBSOLETESizeHistogramBucketBuilder_.dispose();
                    oBSOLETESizeHistogramBucketBuilder_ = null;
                    oBSOLETESizeHistogramBucket_ = other.oBSOLETESizeHistogramBucket_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                    oBSOLETESizeHistogramBucketBuilder_ = MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.alwaysUseFieldBuilders
                            ? getOBSOLETESizeHistogramBucketFieldBuilder() : null;
                }
                else
                {
                    oBSOLETESizeHistogramBucketBuilder_.addAllMessages(other.oBSOLETESizeHistogramBucket_);
                }
            }
        }
        if(other.hasReportHtmlPath())
        {
            bitField0_ |= 0x00000008;
            // The raw String or ByteString is taken as is, so no UTF-8 decoding happens during the
            // merge.
            reportHtmlPath_ = other.reportHtmlPath_;
            onChanged();
        }
        // Unknown fields from other are merged rather than replaced, so unknown fields already in
        // this builder stay.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
    }


    /**
     * AnalyzeVolumesProgress has no required fields to check, so any state of the builder counts
     * as complete.
     */
    @Override
    public final boolean isInitialized()
    {
        return true;
    }


    /**
     * Parses a whole message from the stream and then merges it into this builder with the typed
     * mergeFrom.
     */
    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
    {
        try
        {
            MAINTENANCEDATAMODEL$AnalyzeVolumesProgress parsedMessage = null;
            try
            {
                parsedMessage = (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress) MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.PARSER.parsePartialFrom(input, extensionRegistry);
            }
            catch(InvalidProtocolBufferException e)
            {
                // On a parse error, the partly read message is kept so the finally block still
                // merges the fields read before the failure, and only then does the underlying
                // IOException, or the parse exception itself, propagate.
                parsedMessage = (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            }
            finally
            {
                if(parsedMessage != null)
                {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        catch(Throwable thrown)
        {
            // This method declares no checked exception, so IOException and the others are
            // rethrown unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Meaningful only while bit 0x1 is set; otherwise it holds 0.
     */
    private long oBSOLETETotalCount_;


    @Override
    public boolean hasOBSOLETETotalCount()
    {
        return ((bitField0_ & 0x00000001) != 0);
    }


    @Override
    public long getOBSOLETETotalCount()
    {
        return oBSOLETETotalCount_;
    }


    /**
     * Setting 0 still sets bit 0x1, so hasOBSOLETETotalCount then reports true even though the
     * value equals the default.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setOBSOLETETotalCount(long value)
    {
        bitField0_ |= 0x00000001;
        oBSOLETETotalCount_ = value;
        onChanged();
        return this;
    }


    /**
     * Clears both the flag and the value, so the getter returns 0 afterwards.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clearOBSOLETETotalCount()
    {
        bitField0_ = (bitField0_ & ~0x00000001);
        oBSOLETETotalCount_ = 0L;
        onChanged();
        return this;
    }


    /**
     * Meaningful only while bit 0x2 is set; otherwise it holds 0.
     */
    private long oBSOLETETotalSize_;


    @Override
    public boolean hasOBSOLETETotalSize()
    {
        return ((bitField0_ & 0x00000002) != 0);
    }


    @Override
    public long getOBSOLETETotalSize()
    {
        return oBSOLETETotalSize_;
    }


    /**
     * As with the count, storing 0 still marks the field as present through bit 0x2.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setOBSOLETETotalSize(long value)
    {
        bitField0_ |= 0x00000002;
        oBSOLETETotalSize_ = value;
        onChanged();
        return this;
    }


    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clearOBSOLETETotalSize()
    {
        bitField0_ = (bitField0_ & ~0x00000002);
        oBSOLETETotalSize_ = 0L;
        onChanged();
        return this;
    }


    /**
     * Active only while oBSOLETESizeHistogramBucketBuilder_ is null. Once the field builder exists
     * this is set to null and must not be read.
     */
    private List<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket> oBSOLETESizeHistogramBucket_ = Collections.emptyList();
    /**
     * Created lazily by getOBSOLETESizeHistogramBucketFieldBuilder and, outside mergeFrom, never
     * set back to null, so once any nested builder is requested all later list access goes through
     * it.
     */
    private RepeatedFieldBuilderV3<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucketOrBuilder> oBSOLETESizeHistogramBucketBuilder_;


    /**
     * Copy on write: a list shared with a built message or with another message is copied into a
     * new ArrayList once, then bit 0x4 allows in-place edits until the next buildPartial.
     */
    private void ensureOBSOLETESizeHistogramBucketIsMutable()
    {
        if((bitField0_ & 0x00000004) == 0)
        {
            oBSOLETESizeHistogramBucket_ = new ArrayList<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket>(oBSOLETESizeHistogramBucket_);
            bitField0_ |= 0x00000004;
        }
    }


    /**
     * The plain list is returned as an unmodifiable view, so callers cannot change the builder's
     * contents through it.
     */
    @Override
    public List<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket> getOBSOLETESizeHistogramBucketList()
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            return Collections.unmodifiableList(oBSOLETESizeHistogramBucket_);
        }
        else
        {
            return oBSOLETESizeHistogramBucketBuilder_.getMessageList();
        }
    }


    @Override
    public int getOBSOLETESizeHistogramBucketCount()
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            return oBSOLETESizeHistogramBucket_.size();
        }
        else
        {
            return oBSOLETESizeHistogramBucketBuilder_.getCount();
        }
    }


    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket getOBSOLETESizeHistogramBucket(int index)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            return oBSOLETESizeHistogramBucket_.get(index);
        }
        else
        {
            return oBSOLETESizeHistogramBucketBuilder_.getMessage(index);
        }
    }


    /**
     * Throws IndexOutOfBoundsException for an index outside the current list, since the call goes
     * straight to List.set.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setOBSOLETESizeHistogramBucket(int index, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket value)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            if(value == null)
            {
                throw new NullPointerException();
            }
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.set(index, value);
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.setMessage(index, value);
        }
        return this;
    }


    /**
     * The nested builder is built at call time, so later changes to builderForValue do not reach
     * this list.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setOBSOLETESizeHistogramBucket(int index, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder builderForValue)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.set(index, builderForValue.build());
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
    }


    /**
     * Appends at the end. The plain-list branch rejects null explicitly before copying the list.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder addOBSOLETESizeHistogramBucket(MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket value)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            if(value == null)
            {
                throw new NullPointerException();
            }
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.add(value);
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.addMessage(value);
        }
        return this;
    }


    /**
     * Inserts before the given index, shifting later buckets up by one. Index equal to the current
     * count appends.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder addOBSOLETESizeHistogramBucket(int index, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket value)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            if(value == null)
            {
                throw new NullPointerException();
            }
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.add(index, value);
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.addMessage(index, value);
        }
        return this;
    }


    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder addOBSOLETESizeHistogramBucket(MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder builderForValue)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.add(builderForValue.build());
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.addMessage(builderForValue.build());
        }
        return this;
    }


    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder addOBSOLETESizeHistogramBucket(int index, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder builderForValue)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.add(index, builderForValue.build());
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
    }


    /**
     * The plain-list branch takes ownership of the list first, then lets the protobuf helper
     * append each element from values.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder addAllOBSOLETESizeHistogramBucket(Iterable<? extends MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket> values)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            ensureOBSOLETESizeHistogramBucketIsMutable();
            AbstractMessageLite.Builder.addAll(values, oBSOLETESizeHistogramBucket_);
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.addAllMessages(values);
        }
        return this;
    }


    /**
     * With no field builder, the list is reset to the shared empty list and loses ownership, so
     * the next add copies it into a fresh ArrayList.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clearOBSOLETESizeHistogramBucket()
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            oBSOLETESizeHistogramBucket_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.clear();
        }
        return this;
    }


    /**
     * Removes the bucket at index and shifts later ones down. An out-of-range index throws from
     * the underlying list or builder.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder removeOBSOLETESizeHistogramBucket(int index)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            ensureOBSOLETESizeHistogramBucketIsMutable();
            oBSOLETESizeHistogramBucket_.remove(index);
            onChanged();
        }
        else
        {
            oBSOLETESizeHistogramBucketBuilder_.remove(index);
        }
        return this;
    }


    /**
     * Switches the field permanently to builder mode and returns a live builder whose edits appear
     * in the next build.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder getOBSOLETESizeHistogramBucketBuilder(int index)
    {
        return getOBSOLETESizeHistogramBucketFieldBuilder().getBuilder(index);
    }


    /**
     * Avoids switching to builder mode: with no field builder, the stored message itself is
     * returned as the read-only view.
     */
    @Override
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucketOrBuilder getOBSOLETESizeHistogramBucketOrBuilder(int index)
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            return oBSOLETESizeHistogramBucket_.get(index);
        }
        else
        {
            return oBSOLETESizeHistogramBucketBuilder_.getMessageOrBuilder(index);
        }
    }


    @Override
    public List<? extends MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucketOrBuilder> getOBSOLETESizeHistogramBucketOrBuilderList()
    {
        if(oBSOLETESizeHistogramBucketBuilder_ != null)
        {
            return oBSOLETESizeHistogramBucketBuilder_.getMessageOrBuilderList();
        }
        else
        {
            return Collections.unmodifiableList(oBSOLETESizeHistogramBucket_);
        }
    }


    /**
     * Appends a new bucket that starts from the default instance, and returns its builder for
     * filling in.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder addOBSOLETESizeHistogramBucketBuilder()
    {
        return getOBSOLETESizeHistogramBucketFieldBuilder().addBuilder(MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket.getDefaultInstance());
    }


    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder addOBSOLETESizeHistogramBucketBuilder(int index)
    {
        return getOBSOLETESizeHistogramBucketFieldBuilder().addBuilder(index, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket.getDefaultInstance());
    }


    /**
     * Like getOBSOLETESizeHistogramBucketBuilder, this forces builder mode for the field.
     */
    public List<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder> getOBSOLETESizeHistogramBucketBuilderList()
    {
        return getOBSOLETESizeHistogramBucketFieldBuilder().getBuilderList();
    }


    /**
     * Hands the current list to the new field builder together with bit 0x4, telling it whether
     * that list may be changed in place or must be copied. Passing the parent lets nested changes
     * reach onChanged.
     */
    private RepeatedFieldBuilderV3<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucketOrBuilder> getOBSOLETESizeHistogramBucketFieldBuilder()
    {
        if(oBSOLETESizeHistogramBucketBuilder_ == null)
        {
            oBSOLETESizeHistogramBucketBuilder_ = new RepeatedFieldBuilderV3<MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucket$Builder, MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$HistogramBucketOrBuilder>(
                    oBSOLETESizeHistogramBucket_, ((bitField0_ & 0x00000004) != 0),
                    getParentForChildren(), isClean());
            // Nulling the list keeps exactly one of the two representations active.
            oBSOLETESizeHistogramBucket_ = null;
        }
        return oBSOLETESizeHistogramBucketBuilder_;
    }


    /**
     * Holds either a String or a ByteString, and the two getters convert between them and cache
     * the result.
     */
    private Object reportHtmlPath_ = "";


    @Override
    public boolean hasReportHtmlPath()
    {
        return ((bitField0_ & 0x00000008) != 0);
    }


    /**
     * A ByteString value is decoded on each call, and the decoded String replaces it only when the
     * bytes are valid UTF-8, so invalid bytes stay stored unchanged and are decoded again next
     * time.
     */
    @Override
    public String getReportHtmlPath()
    {
        Object ref = reportHtmlPath_;
        if(!(ref instanceof String))
        {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if(bs.isValidUtf8())
            {
                reportHtmlPath_ = s;
            }
            return s;
        }
        else
        {
            return (String) ref;
        }
    }


    /**
     * A String value is encoded once and the ByteString replaces it, so repeated calls return the
     * same cached bytes.
     */
    @Override
    public ByteString getReportHtmlPathBytes()
    {
        Object ref = reportHtmlPath_;
        if(ref instanceof String)
        {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            reportHtmlPath_ = b;
            return b;
        }
        else
        {
            return (ByteString) ref;
        }
    }


    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setReportHtmlPath(String value)
    {
        if(value == null)
        {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        reportHtmlPath_ = value;
        onChanged();
        return this;
    }


    /**
     * Restores the default instance's path and drops bit 0x8, so hasReportHtmlPath turns false.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder clearReportHtmlPath()
    {
        bitField0_ = (bitField0_ & ~0x00000008);
        reportHtmlPath_ = MAINTENANCEDATAMODEL$AnalyzeVolumesProgress.getDefaultInstance().getReportHtmlPath();
        onChanged();
        return this;
    }


    /**
     * Stores the bytes as given with no UTF-8 check. Decoding happens only later, in
     * getReportHtmlPath.
     */
    public MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setReportHtmlPathBytes(ByteString value)
    {
        if(value == null)
        {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        reportHtmlPath_ = value;
        onChanged();
        return this;
    }


    /**
     * Overridden only to return this builder's own type for chained calls.
     */
    @Override
    public final MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder setUnknownFields(final UnknownFieldSet unknownFields)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.setUnknownFields(unknownFields);
    }


    @Override
    public final MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder mergeUnknownFields(final UnknownFieldSet unknownFields)
    {
        return (MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder) super.mergeUnknownFields(unknownFields);
    }


    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
