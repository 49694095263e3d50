/*
 * Serializes and parses two protocol buffer messages, RCRTCPBIdentityChangeRequest and
 * RCRTCPBIdentityChangeResponse, plus the IdentityChangeType enum the request carries. Bytes come
 * in through each message's PARSER, which runs a private stream constructor that fills the fields
 * and records presence in a bitmask. Bytes go out through writeTo, which first memoizes
 * getSerializedSize. Each message is immutable once made; a nested Builder collects fields with
 * its own presence bits, can switch lazily to nested field builders for sub-messages, and produces
 * a message through buildPartial. The static block at the end assigns the descriptors and accessor
 * tables, and every descriptor lookup and reflective accessor depends on it.
 */
package cn.rongcloud.rtc.proto;

import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom.RCRTCPBKV;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom.RCRTCPBKVOrBuilder;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom.RCRTCPBUserInfo;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom.RCRTCPBUserInfoOrBuilder;
import cn.rongcloud.rtc.proto.RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType;
import cn.rongcloud.rtc.proto.RcRtcPbViewerJoinRoom.RCRTCPBRoomType;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder class: it only groups the enum, the two message types and the file-level descriptor
 * state, and the private constructor keeps it from being instantiated.
 */
public  final class RcRtcPbIdentityChange {
  private RcRtcPbIdentityChange() {}
  /**
   * The body is empty, so the registry passed in is left exactly as it was; the assigner further
   * down likewise returns null for extensions.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Protobuf enum {@code IdentityChangeType}
   */
  public enum IdentityChangeType
      implements ProtocolMessageEnum {
    /**
     * <code>AnchorToViewer = 1;</code>
     */
    AnchorToViewer(0, 1),
    /**
     * <code>ViewerToAnchor = 2;</code>
     */
    ViewerToAnchor(1, 2),
    ;

    /**
     * <code>AnchorToViewer = 1;</code>
     */
    public static final int AnchorToViewer_VALUE = 1;
    /**
     * <code>ViewerToAnchor = 2;</code>
     */
    public static final int ViewerToAnchor_VALUE = 2;

    /**
     * Returns the wire number, not the declaration position: ViewerToAnchor gives 2 even though
     * its index is 1.
     */
    public final int getNumber() { return value; }

    /**
     * Maps a wire number back to a constant. Any number other than 1 or 2, including 0 and
     * negatives, gives null, and both parsers below treat that null as "keep the raw value as an
     * unknown field".
     */
    public static IdentityChangeType valueOf(int value) {
      switch (value) {
        case 1: return AnchorToViewer;
        case 2: return ViewerToAnchor;
        default: return null;
      }
    }

    /**
     * Exposes the number-to-constant lookup that library code uses when it only has an int.
     */
    public static Internal.EnumLiteMap<IdentityChangeType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Delegates to valueOf(int), so the lookup follows the same rule of returning null for
     * unrecognized numbers.
     */
    private static Internal.EnumLiteMap<IdentityChangeType>
        internalValueMap =
          new Internal.EnumLiteMap<IdentityChangeType>() {
            public IdentityChangeType findValueByNumber(int number) {
              return IdentityChangeType.valueOf(number);
            }
          };

    /**
     * Selects by index, the position in the descriptor's value list, not by wire number.
     * AnchorToViewer has index 0, so it maps to the first value descriptor even though its number
     * is 1.
     */
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Fetches the enum at position 0 of the file descriptor's enum types, so it only works after
      // the outer static block has assigned that descriptor.
      return RcRtcPbIdentityChange.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh array copy on every call, and
     * valueOf(descriptor) below indexes into this array.
     */
    private static final IdentityChangeType[] VALUES = values();

    public static IdentityChangeType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Rejects a value descriptor that belongs to any other enum type, so the index used next
      // always refers to this enum's value list.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // The descriptor's index and the constant's declaration order line up, so index 1 yields
      // ViewerToAnchor.
      return VALUES[desc.getIndex()];
    }

    /**
     * Position among the declared values, used only for descriptor lookups; it differs from the
     * wire number by one for both constants here.
     */
    private final int index;
    /**
     * Wire number written and read on the stream; getNumber returns it.
     */
    private final int value;

    private IdentityChangeType(int index, int value) {
      this.index = index;
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:IdentityChangeType)
  }

  /**
   * Read-only view shared by the message and its Builder, so code that only reads fields can
   * accept either one.
   */
  public interface RCRTCPBIdentityChangeRequestOrBuilder
      extends MessageOrBuilder {

    /**
     * <pre>
     * 房间类型
     * </pre>
     */
    boolean hasRoomType();
    /**
     * <pre>
     * 房间类型
     * </pre>
     */
    RCRTCPBRoomType getRoomType();

    /**
     * For every optional field here, has* reports whether the field was explicitly present, while
     * get* still returns the default value when it was not.
     */
    boolean hasBroadcastType();
    RCRTCPBBroadcastType getBroadcastType();

    /**
     * getExtraInnerData returns a finished RCRTCPBKV, while the OrBuilder variant below can also
     * hand back a live nested builder when called on a Builder.
     */
    boolean hasExtraInnerData();
    RCRTCPBKV getExtraInnerData();
    /**
     * <code>optional .RCRTCPBKV extraInnerData = 3;</code>
     */
    RCRTCPBKVOrBuilder getExtraInnerDataOrBuilder();

    /**
     * needSysChatroom reads as false when absent, so only hasNeedSysChatroom tells an explicit
     * false apart from a missing value.
     */
    boolean hasNeedSysChatroom();
    boolean getNeedSysChatroom();

    /**
     * <pre>
     * 身份变更类型
     * </pre>
     */
    boolean hasIdentitychangeType();
    /**
     * <pre>
     * 身份变更类型
     * </pre>
     */
    IdentityChangeType getIdentitychangeType();
  }
  /**
   * Protobuf type {@code RCRTCPBIdentityChangeRequest}
   */
  public  static final class RCRTCPBIdentityChangeRequest extends
      GeneratedMessage
      implements RCRTCPBIdentityChangeRequestOrBuilder {
    // Use RCRTCPBIdentityChangeRequest.newBuilder() to construct.
    private RCRTCPBIdentityChangeRequest(GeneratedMessage.Builder<?> builder) {
      // Field values are copied in by buildPartial after this constructor runs; only the unknown
      // fields are taken from the builder here.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block to create the default instance; it skips initFields, which the
     * static block then calls itself.
     */
    private RCRTCPBIdentityChangeRequest(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared instance with every field absent and set to its default; mergeFrom compares against
     * it by identity to skip work.
     */
    private static final RCRTCPBIdentityChangeRequest defaultInstance;
    public static RCRTCPBIdentityChangeRequest getDefaultInstance() {
      return defaultInstance;
    }

    public RCRTCPBIdentityChangeRequest getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Holds tags this schema does not recognize and enum numbers outside the known range, so
     * writeTo can send them back out unchanged.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tag after tag until end of input or an end-group tag. Each tag is the field number
     * shifted left by three, OR-ed with the wire type, which is why field 1 as a varint arrives as
     * 8 and field 3 as a length-delimited value arrives as 26.
     */
    private RCRTCPBIdentityChangeRequest(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Sets every field to its default before reading, so fields missing from the stream still
      // read as defaults and not as null.
      initFields();
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop through case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Unrecognized tags are kept in the unknown field set; a false return means an
              // end-group tag was reached, which also stops the loop.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Field 1, varint. The enum is read as a raw int first so that values this build does
            // not know can still be kept.
            case 8: {
              int rawValue = input.readEnum();
              RCRTCPBRoomType value = RCRTCPBRoomType.valueOf(rawValue);
              // An unknown number, for example 99, goes into the unknown fields under field 1 and
              // the presence bit stays clear, so hasRoomType is false but the value still comes
              // out again through writeTo.
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                roomType_ = value;
              }
              break;
            }
            // Field 2, varint, with the same unknown-value handling as field 1.
            case 16: {
              int rawValue = input.readEnum();
              RCRTCPBBroadcastType value = RCRTCPBBroadcastType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(2, rawValue);
              } else {
                bitField0_ |= 0x00000002;
                broadcastType_ = value;
              }
              break;
            }
            // Field 3, length-delimited nested RCRTCPBKV.
            case 26: {
              RCRTCPBKV.Builder subBuilder = null;
              // If field 3 has already appeared earlier in the same stream, the new occurrence is
              // merged into the earlier one instead of replacing it, following protobuf rules for
              // repeated occurrences of a singular message.
              if (((bitField0_ & 0x00000004) == 0x00000004)) {
                subBuilder = extraInnerData_.toBuilder();
              }
              extraInnerData_ = input.readMessage(RCRTCPBKV.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(extraInnerData_);
                extraInnerData_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000004;
              break;
            }
            // Field 4, varint boolean; the presence bit is set even when the value read is false.
            case 32: {
              bitField0_ |= 0x00000008;
              needSysChatroom_ = input.readBool();
              break;
            }
            // Field 5, varint. A raw value of 3 makes IdentityChangeType.valueOf return null, so
            // it is stored as unknown varint field 5 and hasIdentitychangeType stays false.
            case 40: {
              int rawValue = input.readEnum();
              IdentityChangeType value = IdentityChangeType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(5, rawValue);
              } else {
                bitField0_ |= 0x00000010;
                identitychangeType_ = value;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partially filled message to the exception, so Builder.mergeFrom can still
        // merge the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Any other I/O failure is rewrapped as a protocol exception that carries the same partial
        // message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even a partial message handed out through an
        // exception has its unknown fields set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeRequest_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective accessors on first use; the table itself is created in the outer
      // static block.
      return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RCRTCPBIdentityChangeRequest.class, Builder.class);
    }

    /**
     * Every static parseFrom and parseDelimitedFrom overload goes through this parser, which
     * builds the message with the stream constructor above.
     */
    public static Parser<RCRTCPBIdentityChangeRequest> PARSER =
        new AbstractParser<RCRTCPBIdentityChangeRequest>() {
      public RCRTCPBIdentityChangeRequest parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new RCRTCPBIdentityChangeRequest(input, extensionRegistry);
      }
    };

    @Override
    public Parser<RCRTCPBIdentityChangeRequest> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits: 0x1 roomType, 0x2 broadcastType, 0x4 extraInnerData, 0x8 needSysChatroom,
     * 0x10 identitychangeType. For example 0x11 means only roomType and identitychangeType were
     * set.
     */
    private int bitField0_;
    /**
     * Each field number combines with its wire type to form the tag matched in the parser: 1 times
     * 8 plus 0 gives 8.
     */
    public static final int ROOMTYPE_FIELD_NUMBER = 1;
    private RCRTCPBRoomType roomType_;
    /**
     * <pre>
     * 房间类型
     * </pre>
     */
    public boolean hasRoomType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <pre>
     * 房间类型
     * </pre>
     */
    public RCRTCPBRoomType getRoomType() {
      // Returns MANY_PERSON when the field is absent, because initFields and the builder both
      // start from that value.
      return roomType_;
    }

    public static final int BROADCASTTYPE_FIELD_NUMBER = 2;
    private RCRTCPBBroadcastType broadcastType_;
    public boolean hasBroadcastType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public RCRTCPBBroadcastType getBroadcastType() {
      return broadcastType_;
    }

    public static final int EXTRAINNERDATA_FIELD_NUMBER = 3;
    private RCRTCPBKV extraInnerData_;
    public boolean hasExtraInnerData() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public RCRTCPBKV getExtraInnerData() {
      return extraInnerData_;
    }
    /**
     * <code>optional .RCRTCPBKV extraInnerData = 3;</code>
     */
    public RCRTCPBKVOrBuilder getExtraInnerDataOrBuilder() {
      // A built message is its own OrBuilder, so the stored sub-message is returned directly.
      return extraInnerData_;
    }

    public static final int NEEDSYSCHATROOM_FIELD_NUMBER = 4;
    private boolean needSysChatroom_;
    public boolean hasNeedSysChatroom() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public boolean getNeedSysChatroom() {
      return needSysChatroom_;
    }

    public static final int IDENTITYCHANGETYPE_FIELD_NUMBER = 5;
    private IdentityChangeType identitychangeType_;
    /**
     * <pre>
     * 身份变更类型
     * </pre>
     */
    public boolean hasIdentitychangeType() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <pre>
     * 身份变更类型
     * </pre>
     */
    public IdentityChangeType getIdentitychangeType() {
      return identitychangeType_;
    }

    /**
     * Defaults used both by the stream constructor and by the default instance; the builder's
     * clear and field initializers repeat the same values, so all three must change together.
     */
    private void initFields() {
      roomType_ = RCRTCPBRoomType.MANY_PERSON;
      broadcastType_ = RCRTCPBBroadcastType.VIDEO;
      extraInnerData_ = RCRTCPBKV.getDefaultInstance();
      needSysChatroom_ = false;
      identitychangeType_ = IdentityChangeType.AnchorToViewer;
    }
    /**
     * Cache for isInitialized: -1 means not computed yet, 0 means false, 1 means true. It is safe
     * to cache because the message never changes.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      // Only the nested RCRTCPBKV can make this message incomplete, and only when it is present;
      // the scalar and enum fields have no such check.
      if (hasExtraInnerData()) {
        if (!getExtraInnerData().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Computes and memoizes the size before writing, so nested length prefixes come from cached
      // sizes.
      getSerializedSize();
      // Writes only fields whose presence bit is set, in field-number order. A field explicitly
      // set to its default value is still written, because presence and value are tracked
      // separately.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, roomType_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, broadcastType_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeMessage(3, extraInnerData_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBool(4, needSysChatroom_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeEnum(5, identitychangeType_.getNumber());
      }
      // Unknown fields go last, including enum numbers that were out of range when parsed.
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Worked size: with needSysChatroom set to true and identitychangeType set to
      // ViewerToAnchor, computeBoolSize(4, true) is 2 (one tag byte plus one value byte) and
      // computeEnumSize(5, 2) is 2, giving 4 bytes when there are no unknown fields.
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeEnumSize(1, roomType_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeEnumSize(2, broadcastType_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeMessageSize(3, extraInnerData_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeBoolSize(4, needSysChatroom_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeEnumSize(5, identitychangeType_.getNumber());
      }
      size += getUnknownFields().getSerializedSize();
      // The memo never needs resetting because none of the fields change after construction.
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      // Defers to the superclass replacement used by Java serialization, so the serialized object
      // form is produced there.
      return super.writeReplace();
    }

    /**
     * These parseFrom overloads fail if the result is not initialized, that is, if a present
     * extraInnerData is incomplete; parsePartialFrom on PARSER skips that check.
     */
    public static RCRTCPBIdentityChangeRequest parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix before the message body, so several messages can follow one
     * another on one stream.
     */
    public static RCRTCPBIdentityChangeRequest parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static RCRTCPBIdentityChangeRequest parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static RCRTCPBIdentityChangeRequest parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from an empty builder and merges the prototype in, so only fields present in the
     * prototype become present in the builder.
     */
    public static Builder newBuilder(RCRTCPBIdentityChangeRequest prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Creates a builder tied to a parent builder, so edits here are reported to the parent through
     * onChanged.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code RCRTCPBIdentityChangeRequest}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements RCRTCPBIdentityChangeRequestOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeRequest_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeRequest_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RCRTCPBIdentityChangeRequest.class, Builder.class);
      }

      // Construct using RcRtcPbIdentityChange.RCRTCPBIdentityChangeRequest.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library flag forcing field builders is set, the nested builder for extraInnerData
       * is created right away instead of on first request.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getExtraInnerDataFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets each field to its default and clears its bit. extraInnerData is reset through its
       * nested builder when one exists, because extraInnerData_ is null in that mode.
       */
      public Builder clear() {
        super.clear();
        roomType_ = RCRTCPBRoomType.MANY_PERSON;
        bitField0_ = (bitField0_ & ~0x00000001);
        broadcastType_ = RCRTCPBBroadcastType.VIDEO;
        bitField0_ = (bitField0_ & ~0x00000002);
        if (extraInnerDataBuilder_ == null) {
          extraInnerData_ = RCRTCPBKV.getDefaultInstance();
        } else {
          extraInnerDataBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        needSysChatroom_ = false;
        bitField0_ = (bitField0_ & ~0x00000008);
        identitychangeType_ = IdentityChangeType.AnchorToViewer;
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      /**
       * Copies by building a partial message and merging it into a fresh builder, so the clone
       * shares no mutable state with this builder.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeRequest_descriptor;
      }

      public RCRTCPBIdentityChangeRequest getDefaultInstanceForType() {
        return RCRTCPBIdentityChangeRequest.getDefaultInstance();
      }

      /**
       * Same as buildPartial, but throws when a present extraInnerData is incomplete.
       */
      public RCRTCPBIdentityChangeRequest build() {
        RCRTCPBIdentityChangeRequest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies every value into the result whether or not it is present, but sets only the
       * presence bits that are set here. The builder and the message use the same bit layout, so a
       * builder bitField0_ of 0x5 gives a message bitField0_ of 0x5.
       */
      public RCRTCPBIdentityChangeRequest buildPartial() {
        RCRTCPBIdentityChangeRequest result = new RCRTCPBIdentityChangeRequest(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.roomType_ = roomType_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.broadcastType_ = broadcastType_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        // When a nested builder is active, the sub-message is produced by building it, since
        // extraInnerData_ is null in that mode.
        if (extraInnerDataBuilder_ == null) {
          result.extraInnerData_ = extraInnerData_;
        } else {
          result.extraInnerData_ = extraInnerDataBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.needSysChatroom_ = needSysChatroom_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.identitychangeType_ = identitychangeType_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * Messages of any other type fall back to the superclass's reflective merge.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof RCRTCPBIdentityChangeRequest) {
          return mergeFrom((RCRTCPBIdentityChangeRequest)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(RCRTCPBIdentityChangeRequest other) {
        // The default instance has nothing present, so merging it would change nothing.
        if (other == RCRTCPBIdentityChangeRequest.getDefaultInstance()) return this;
        // Only fields present in other overwrite this builder; absent fields in other leave the
        // current values alone.
        if (other.hasRoomType()) {
          setRoomType(other.getRoomType());
        }
        if (other.hasBroadcastType()) {
          setBroadcastType(other.getBroadcastType());
        }
        // The nested message is merged, not replaced, so keys already in this builder's
        // extraInnerData are kept unless other overrides them.
        if (other.hasExtraInnerData()) {
          mergeExtraInnerData(other.getExtraInnerData());
        }
        if (other.hasNeedSysChatroom()) {
          setNeedSysChatroom(other.getNeedSysChatroom());
        }
        if (other.hasIdentitychangeType()) {
          setIdentitychangeType(other.getIdentitychangeType());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Not cached, unlike the message version, because builder contents can change between calls.
       */
      public final boolean isInitialized() {
        if (hasExtraInnerData()) {
          if (!getExtraInnerData().isInitialized()) {
            
            return false;
          }
        }
        return true;
      }

      /**
       * Parses a whole message from the stream and merges it into this builder.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        RCRTCPBIdentityChangeRequest parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse failure the partial message is taken from the exception, merged by the
          // finally block, and the exception is then rethrown, so the builder keeps every field
          // read before the error.
          parsedMessage = (RCRTCPBIdentityChangeRequest) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits, with the same layout as the message: 0x1 roomType through 0x10
       * identitychangeType.
       */
      private int bitField0_;

      private RCRTCPBRoomType roomType_ = RCRTCPBRoomType.MANY_PERSON;
      /**
       * <pre>
       * 房间类型
       * </pre>
       */
      public boolean hasRoomType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <pre>
       * 房间类型
       * </pre>
       */
      public RCRTCPBRoomType getRoomType() {
        return roomType_;
      }
      /**
       * <pre>
       * 房间类型
       * </pre>
       */
      public Builder setRoomType(RCRTCPBRoomType value) {
        // Null is rejected; clearRoomType is the way to unset the field.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        roomType_ = value;
        // Marks this builder dirty and tells any parent builder that it changed.
        onChanged();
        return this;
      }
      /**
       * <pre>
       * 房间类型
       * </pre>
       */
      public Builder clearRoomType() {
        // Clearing drops the presence bit and restores MANY_PERSON, so getRoomType still returns a
        // value.
        bitField0_ = (bitField0_ & ~0x00000001);
        roomType_ = RCRTCPBRoomType.MANY_PERSON;
        onChanged();
        return this;
      }

      private RCRTCPBBroadcastType broadcastType_ = RCRTCPBBroadcastType.VIDEO;
      public boolean hasBroadcastType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public RCRTCPBBroadcastType getBroadcastType() {
        return broadcastType_;
      }
      public Builder setBroadcastType(RCRTCPBBroadcastType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        broadcastType_ = value;
        onChanged();
        return this;
      }
      public Builder clearBroadcastType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        broadcastType_ = RCRTCPBBroadcastType.VIDEO;
        onChanged();
        return this;
      }

      /**
       * Only one of extraInnerData_ and extraInnerDataBuilder_ holds the value at any time: once
       * the nested builder exists, extraInnerData_ is null and every accessor goes through the
       * builder.
       */
      private RCRTCPBKV extraInnerData_ = RCRTCPBKV.getDefaultInstance();
      private SingleFieldBuilderV3<
          RCRTCPBKV, RCRTCPBKV.Builder, RCRTCPBKVOrBuilder> extraInnerDataBuilder_;
      public boolean hasExtraInnerData() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Reads from whichever holder is active, following the rule on the field above.
       */
      public RCRTCPBKV getExtraInnerData() {
        if (extraInnerDataBuilder_ == null) {
          return extraInnerData_;
        } else {
          return extraInnerDataBuilder_.getMessage();
        }
      }
      /**
       * In plain mode null throws right here; in nested-builder mode the value is passed to
       * setMessage, which handles it there.
       */
      public Builder setExtraInnerData(RCRTCPBKV value) {
        if (extraInnerDataBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          extraInnerData_ = value;
          onChanged();
        } else {
          extraInnerDataBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Calls build on the given builder, which throws if the nested message is incomplete, before
       * anything in this builder changes.
       */
      public Builder setExtraInnerData(
          RCRTCPBKV.Builder builderForValue) {
        if (extraInnerDataBuilder_ == null) {
          extraInnerData_ = builderForValue.build();
          onChanged();
        } else {
          extraInnerDataBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * If the field is absent or still holds the shared default instance, value replaces it
       * outright; otherwise the two are merged through a fresh RCRTCPBKV builder, so keys from
       * value override matching keys already present.
       */
      public Builder mergeExtraInnerData(RCRTCPBKV value) {
        if (extraInnerDataBuilder_ == null) {
          if (((bitField0_ & 0x00000004) == 0x00000004) &&
              extraInnerData_ != RCRTCPBKV.getDefaultInstance()) {
            extraInnerData_ =
              RCRTCPBKV.newBuilder(extraInnerData_).mergeFrom(value).buildPartial();
          } else {
            extraInnerData_ = value;
          }
          onChanged();
        } else {
          extraInnerDataBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Resets to the default RCRTCPBKV, or clears the nested builder when one is active, and
       * clears bit 0x4.
       */
      public Builder clearExtraInnerData() {
        if (extraInnerDataBuilder_ == null) {
          extraInnerData_ = RCRTCPBKV.getDefaultInstance();
          onChanged();
        } else {
          extraInnerDataBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      /**
       * Marks the field present before returning, so even a sub-builder the caller never touches
       * causes writeTo to emit field 3, holding an empty message if the value is still the
       * default.
       */
      public RCRTCPBKV.Builder getExtraInnerDataBuilder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return getExtraInnerDataFieldBuilder().getBuilder();
      }
      /**
       * Returns the live nested builder when one exists, so reads see edits made through
       * getExtraInnerDataBuilder.
       */
      public RCRTCPBKVOrBuilder getExtraInnerDataOrBuilder() {
        if (extraInnerDataBuilder_ != null) {
          return extraInnerDataBuilder_.getMessageOrBuilder();
        } else {
          return extraInnerData_;
        }
      }
      /**
       * Created once from the current value, with this builder as parent for change notices;
       * extraInnerData_ is then set to null, which switches every accessor to the builder.
       */
      private SingleFieldBuilderV3<
          RCRTCPBKV, RCRTCPBKV.Builder, RCRTCPBKVOrBuilder>
          getExtraInnerDataFieldBuilder() {
        if (extraInnerDataBuilder_ == null) {
          extraInnerDataBuilder_ = new SingleFieldBuilderV3<
              RCRTCPBKV, RCRTCPBKV.Builder, RCRTCPBKVOrBuilder>(
                  extraInnerData_,
                  getParentForChildren(),
                  isClean());
          extraInnerData_ = null;
        }
        return extraInnerDataBuilder_;
      }

      private boolean needSysChatroom_ ;
      public boolean hasNeedSysChatroom() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public boolean getNeedSysChatroom() {
        return needSysChatroom_;
      }
      /**
       * Sets presence even for false, so an explicit false is written on the wire while an unset
       * field is not.
       */
      public Builder setNeedSysChatroom(boolean value) {
        bitField0_ |= 0x00000008;
        needSysChatroom_ = value;
        onChanged();
        return this;
      }
      /**
       * Clearing drops bit 0x8 and resets the value to false.
       */
      public Builder clearNeedSysChatroom() {
        bitField0_ = (bitField0_ & ~0x00000008);
        needSysChatroom_ = false;
        onChanged();
        return this;
      }

      /**
       * Starts at AnchorToViewer, the same default as the message's initFields.
       */
      private IdentityChangeType identitychangeType_ = IdentityChangeType.AnchorToViewer;
      /**
       * <pre>
       * 身份变更类型
       * </pre>
       */
      public boolean hasIdentitychangeType() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <pre>
       * 身份变更类型
       * </pre>
       */
      public IdentityChangeType getIdentitychangeType() {
        return identitychangeType_;
      }
      /**
       * <pre>
       * 身份变更类型
       * </pre>
       */
      public Builder setIdentitychangeType(IdentityChangeType value) {
        // Null is rejected; clearIdentitychangeType restores AnchorToViewer and drops the presence
        // bit.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        identitychangeType_ = value;
        onChanged();
        return this;
      }
      /**
       * <pre>
       * 身份变更类型
       * </pre>
       */
      public Builder clearIdentitychangeType() {
        // Clears bit 0x10 and restores AnchorToViewer.
        bitField0_ = (bitField0_ & ~0x00000010);
        identitychangeType_ = IdentityChangeType.AnchorToViewer;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:RCRTCPBIdentityChangeRequest)
    }

    static {
      defaultInstance = new RCRTCPBIdentityChangeRequest(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:RCRTCPBIdentityChangeRequest)
  }

  /**
   * Read-only view shared by the response and its Builder. The two repeated fields expose lists,
   * counts and indexed access, and the string fields can be read as String or as raw ByteString.
   */
  public interface RCRTCPBIdentityChangeResponseOrBuilder
      extends MessageOrBuilder {

    List<RCRTCPBUserInfo> 
        getUsersList();
    RCRTCPBUserInfo getUsers(int index);
    int getUsersCount();
    List<? extends RCRTCPBUserInfoOrBuilder> 
        getUsersOrBuilderList();
    RCRTCPBUserInfoOrBuilder getUsersOrBuilder(
        int index);

    boolean hasToken();
    String getToken();
    ByteString
        getTokenBytes();

    boolean hasSessionId();
    String getSessionId();
    ByteString
        getSessionIdBytes();

    List<RCRTCPBKV> 
        getRoomInfoList();
    RCRTCPBKV getRoomInfo(int index);
    int getRoomInfoCount();
    List<? extends RCRTCPBKVOrBuilder> 
        getRoomInfoOrBuilderList();
    RCRTCPBKVOrBuilder getRoomInfoOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code RCRTCPBIdentityChangeResponse}
   */
  public  static final class RCRTCPBIdentityChangeResponse extends
      GeneratedMessage
      implements RCRTCPBIdentityChangeResponseOrBuilder {
    // Use RCRTCPBIdentityChangeResponse.newBuilder() to construct.
    private RCRTCPBIdentityChangeResponse(GeneratedMessage.Builder<?> builder) {
      // Field values arrive from buildPartial; only the unknown fields are taken from the builder
      // here.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block to create the default instance, which then gets its fields
     * from initFields.
     */
    private RCRTCPBIdentityChangeResponse(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final RCRTCPBIdentityChangeResponse defaultInstance;
    public static RCRTCPBIdentityChangeResponse getDefaultInstance() {
      return defaultInstance;
    }

    public RCRTCPBIdentityChangeResponse getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads fields until end of input. The repeated fields start as shared empty lists and become
     * real lists only when their first element arrives.
     */
    private RCRTCPBIdentityChangeResponse(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      // Local flags saying whether each list has been created during this parse: 0x1 for users and
      // 0x8 for roomInfo. They are separate from the message's bitField0_.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Field 1, length-delimited. Each occurrence appends one user, so the list keeps the
            // order in which users appear on the wire.
            case 10: {
              // The first user replaces the immutable empty list from initFields with an ArrayList
              // that can be added to.
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                users_ = new ArrayList<RCRTCPBUserInfo>();
                mutable_bitField0_ |= 0x00000001;
              }
              users_.add(input.readMessage(RCRTCPBUserInfo.PARSER, extensionRegistry));
              break;
            }
            // Field 2 is stored as raw bytes with no UTF-8 check; decoding is deferred to
            // getToken.
            case 18: {
              bitField0_ |= 0x00000001;
              token_ = input.readBytes();
              break;
            }
            // Field 3, handled the same way as the token.
            case 26: {
              bitField0_ |= 0x00000002;
              sessionId_ = input.readBytes();
              break;
            }
            // Field 4, length-delimited; each occurrence appends one RCRTCPBKV, just as users
            // does.
            case 34: {
              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                roomInfo_ = new ArrayList<RCRTCPBKV>();
                mutable_bitField0_ |= 0x00000008;
              }
              roomInfo_.add(input.readMessage(RCRTCPBKV.PARSER, extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Lists created during parsing are wrapped as unmodifiable, even on failure. Lists never
        // created are still the immutable empty lists from initFields.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          users_ = Collections.unmodifiableList(users_);
        }
        if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
          roomInfo_ = Collections.unmodifiableList(roomInfo_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeResponse_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RCRTCPBIdentityChangeResponse.class, Builder.class);
    }

    /**
     * Every static parse overload of the response goes through this parser and its stream
     * constructor.
     */
    public static Parser<RCRTCPBIdentityChangeResponse> PARSER =
        new AbstractParser<RCRTCPBIdentityChangeResponse>() {
      public RCRTCPBIdentityChangeResponse parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new RCRTCPBIdentityChangeResponse(input, extensionRegistry);
      }
    };

    @Override
    public Parser<RCRTCPBIdentityChangeResponse> getParserForType() {
      return PARSER;
    }

    /**
     * Message presence bits: 0x1 token, 0x2 sessionId. The repeated fields have no presence bit;
     * their element count stands in for it.
     */
    private int bitField0_;
    public static final int USERS_FIELD_NUMBER = 1;
    private List<RCRTCPBUserInfo> users_;
    /**
     * Returns the stored list itself, which is unmodifiable after parsing or buildPartial.
     */
    public List<RCRTCPBUserInfo> getUsersList() {
      return users_;
    }
    public List<? extends RCRTCPBUserInfoOrBuilder> 
        getUsersOrBuilderList() {
      return users_;
    }
    public int getUsersCount() {
      return users_.size();
    }
    public RCRTCPBUserInfo getUsers(int index) {
      return users_.get(index);
    }
    public RCRTCPBUserInfoOrBuilder getUsersOrBuilder(
        int index) {
      return users_.get(index);
    }

    public static final int TOKEN_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString, depending on how it was set or last read; the two
     * getters below convert between the two and cache the result.
     */
    private Object token_;
    public boolean hasToken() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes the bytes and caches the String only if they are valid UTF-8. Invalid bytes stay as
     * the original ByteString, so getTokenBytes still returns them unchanged, and each getToken
     * call decodes them again into the same lossy string.
     */
    public String getToken() {
      Object ref = token_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          token_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String to UTF-8 once and caches the bytes, so writeTo and getSerializedSize reuse
     * the same ByteString.
     */
    public ByteString
        getTokenBytes() {
      Object ref = token_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        token_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int SESSIONID_FIELD_NUMBER = 3;
    private Object sessionId_;
    public boolean hasSessionId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Same validity-gated caching as getToken.
     */
    public String getSessionId() {
      Object ref = sessionId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sessionId_ = s;
        }
        return s;
      }
    }
    /**
     * Same encode-and-cache behaviour as getTokenBytes.
     */
    public ByteString
        getSessionIdBytes() {
      Object ref = sessionId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sessionId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int ROOMINFO_FIELD_NUMBER = 4;
    private List<RCRTCPBKV> roomInfo_;
    public List<RCRTCPBKV> getRoomInfoList() {
      return roomInfo_;
    }
    public List<? extends RCRTCPBKVOrBuilder> 
        getRoomInfoOrBuilderList() {
      return roomInfo_;
    }
    public int getRoomInfoCount() {
      return roomInfo_.size();
    }
    public RCRTCPBKV getRoomInfo(int index) {
      return roomInfo_.get(index);
    }
    public RCRTCPBKVOrBuilder getRoomInfoOrBuilder(
        int index) {
      return roomInfo_.get(index);
    }

    /**
     * Both lists start as the shared immutable empty list and both strings start as "", which is
     * what clearToken and clearSessionId read back from the default instance.
     */
    private void initFields() {
      users_ = Collections.emptyList();
      token_ = "";
      sessionId_ = "";
      roomInfo_ = Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * The response is complete only if every user and every roomInfo entry is complete; an empty
     * list passes trivially.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      for (int i = 0; i < getUsersCount(); i++) {
        if (!getUsers(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      for (int i = 0; i < getRoomInfoCount(); i++) {
        if (!getRoomInfo(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      // Each user is written as its own field-1 entry, in list order, which the parser restores by
      // appending.
      for (int i = 0; i < users_.size(); i++) {
        output.writeMessage(1, users_.get(i));
      }
      // The strings are written from their byte form, which also caches that form on the message.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(2, getTokenBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(3, getSessionIdBytes());
      }
      for (int i = 0; i < roomInfo_.size(); i++) {
        output.writeMessage(4, roomInfo_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Sums one tagged, length-prefixed entry per element for both repeated fields, plus the two
      // strings if present and the unknown fields.
      for (int i = 0; i < users_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(1, users_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(2, getTokenBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(3, getSessionIdBytes());
      }
      for (int i = 0; i < roomInfo_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(4, roomInfo_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    public static RCRTCPBIdentityChangeResponse parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeResponse parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static RCRTCPBIdentityChangeResponse parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static RCRTCPBIdentityChangeResponse parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from an empty builder and merges the prototype in, which shares the prototype's lists
     * until the first edit.
     */
    public static Builder newBuilder(RCRTCPBIdentityChangeResponse prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code RCRTCPBIdentityChangeResponse}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements RCRTCPBIdentityChangeResponseOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeResponse_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeResponse_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RCRTCPBIdentityChangeResponse.class, Builder.class);
      }

      // Construct using RcRtcPbIdentityChange.RCRTCPBIdentityChangeResponse.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library flag forcing field builders is set, both repeated field builders are
       * created right away.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getUsersFieldBuilder();
          getRoomInfoFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * In plain list mode each list returns to the shared empty list and its ownership bit is
       * cleared; in builder mode the repeated field builder clears itself instead.
       */
      public Builder clear() {
        super.clear();
        if (usersBuilder_ == null) {
          users_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          usersBuilder_.clear();
        }
        token_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        sessionId_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        if (roomInfoBuilder_ == null) {
          roomInfo_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          roomInfoBuilder_.clear();
        }
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return RcRtcPbIdentityChange.internal_static_RCRTCPBIdentityChangeResponse_descriptor;
      }

      public RCRTCPBIdentityChangeResponse getDefaultInstanceForType() {
        return RCRTCPBIdentityChangeResponse.getDefaultInstance();
      }

      public RCRTCPBIdentityChangeResponse build() {
        RCRTCPBIdentityChangeResponse result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * The builder's bit layout differs from the message's: builder 0x2 (token) becomes message
       * 0x1 and builder 0x4 (sessionId) becomes message 0x2. For example, a builder bitField0_ of
       * 0x6 produces a message bitField0_ of 0x3.
       */
      public RCRTCPBIdentityChangeResponse buildPartial() {
        RCRTCPBIdentityChangeResponse result = new RCRTCPBIdentityChangeResponse(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (usersBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // The list is frozen and handed to the message, and the ownership bit is cleared, so
            // the next edit here copies the list through ensureUsersIsMutable and the built
            // message never changes.
            users_ = Collections.unmodifiableList(users_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.users_ = users_;
        } else {
          result.users_ = usersBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000001;
        }
        result.token_ = token_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000002;
        }
        result.sessionId_ = sessionId_;
        if (roomInfoBuilder_ == null) {
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            roomInfo_ = Collections.unmodifiableList(roomInfo_);
            bitField0_ = (bitField0_ & ~0x00000008);
          }
          result.roomInfo_ = roomInfo_;
        } else {
          result.roomInfo_ = roomInfoBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof RCRTCPBIdentityChangeResponse) {
          return mergeFrom((RCRTCPBIdentityChangeResponse)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Appends other's list entries after this builder's and overwrites token and sessionId only
       * when other has them.
       */
      public Builder mergeFrom(RCRTCPBIdentityChangeResponse other) {
        if (other == RCRTCPBIdentityChangeResponse.getDefaultInstance()) return this;
        if (usersBuilder_ == null) {
          if (!other.users_.isEmpty()) {
            // When this builder has no users yet, it shares other's immutable list instead of
            // copying it. The bit is cleared so a later add makes a private copy first.
            if (users_.isEmpty()) {
              users_ = other.users_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              // Otherwise the entries are appended: 2 existing users merged with 3 from other
              // gives 5, with this builder's users first.
              ensureUsersIsMutable();
              users_.addAll(other.users_);
            }
            onChanged();
          }
        } else {
          if (!other.users_.isEmpty()) {
            // An empty repeated field builder is thrown away and the list is shared as in plain
            // mode; a new field builder is created only when the library flag forces one.
            if (usersBuilder_.isEmpty()) {
              usersBuilder_.dispose();
              usersBuilder_ = null;
              users_ = other.users_;
              bitField0_ = (bitField0_ & ~0x00000001);
              usersBuilder_ = 
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getUsersFieldBuilder() : null;
            } else {
              usersBuilder_.addAllMessages(other.users_);
            }
          }
        }
        if (other.hasToken()) {
          // Copies the stored object as is, String or ByteString, without decoding.
          bitField0_ |= 0x00000002;
          token_ = other.token_;
          onChanged();
        }
        if (other.hasSessionId()) {
          bitField0_ |= 0x00000004;
          sessionId_ = other.sessionId_;
          onChanged();
        }
        if (roomInfoBuilder_ == null) {
          if (!other.roomInfo_.isEmpty()) {
            if (roomInfo_.isEmpty()) {
              roomInfo_ = other.roomInfo_;
              bitField0_ = (bitField0_ & ~0x00000008);
            } else {
              ensureRoomInfoIsMutable();
              roomInfo_.addAll(other.roomInfo_);
            }
            onChanged();
          }
        } else {
          if (!other.roomInfo_.isEmpty()) {
            if (roomInfoBuilder_.isEmpty()) {
              roomInfoBuilder_.dispose();
              roomInfoBuilder_ = null;
              roomInfo_ = other.roomInfo_;
              bitField0_ = (bitField0_ & ~0x00000008);
              roomInfoBuilder_ = 
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getRoomInfoFieldBuilder() : null;
            } else {
              roomInfoBuilder_.addAllMessages(other.roomInfo_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Checked fresh on every call because the lists can change; it walks the same two lists as
       * the message version.
       */
      public final boolean isInitialized() {
        for (int i = 0; i < getUsersCount(); i++) {
          if (!getUsers(i).isInitialized()) {
            
            return false;
          }
        }
        for (int i = 0; i < getRoomInfoCount(); i++) {
          if (!getRoomInfo(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        RCRTCPBIdentityChangeResponse parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // As in the request builder, fields parsed before a failure are merged in before the
          // exception propagates.
          parsedMessage = (RCRTCPBIdentityChangeResponse) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder bits: 0x1 means users_ is a private mutable list, 0x2 token present, 0x4 sessionId
       * present, 0x8 means roomInfo_ is a private mutable list.
       */
      private int bitField0_;

      private List<RCRTCPBUserInfo> users_ =
        Collections.emptyList();
      /**
       * Copy-on-write: a shared or immutable list is copied into a new ArrayList the first time
       * this builder edits it, and bit 0x1 records that the copy is now owned.
       */
      private void ensureUsersIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          users_ = new ArrayList<RCRTCPBUserInfo>(users_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Once created, this builder holds the users and users_ is null, so every users accessor
       * checks it first.
       */
      private RepeatedFieldBuilderV3<
          RCRTCPBUserInfo, RCRTCPBUserInfo.Builder, RCRTCPBUserInfoOrBuilder> usersBuilder_;

      /**
       * In plain mode this returns an unmodifiable view, so callers cannot change the builder's
       * list behind its back.
       */
      public List<RCRTCPBUserInfo> getUsersList() {
        if (usersBuilder_ == null) {
          return Collections.unmodifiableList(users_);
        } else {
          return usersBuilder_.getMessageList();
        }
      }
      public int getUsersCount() {
        if (usersBuilder_ == null) {
          return users_.size();
        } else {
          return usersBuilder_.getCount();
        }
      }
      public RCRTCPBUserInfo getUsers(int index) {
        if (usersBuilder_ == null) {
          return users_.get(index);
        } else {
          return usersBuilder_.getMessage(index);
        }
      }
      /**
       * The index must already exist; ArrayList.set throws IndexOutOfBoundsException otherwise.
       */
      public Builder setUsers(
          int index, RCRTCPBUserInfo value) {
        if (usersBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureUsersIsMutable();
          users_.set(index, value);
          onChanged();
        } else {
          usersBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * Builds the given element first, which throws if it is incomplete, before the list is
       * touched.
       */
      public Builder setUsers(
          int index, RCRTCPBUserInfo.Builder builderForValue) {
        if (usersBuilder_ == null) {
          ensureUsersIsMutable();
          users_.set(index, builderForValue.build());
          onChanged();
        } else {
          usersBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addUsers(RCRTCPBUserInfo value) {
        if (usersBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureUsersIsMutable();
          users_.add(value);
          onChanged();
        } else {
          usersBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * The index may range from 0 to the current count; inserting shifts later entries up by one.
       */
      public Builder addUsers(
          int index, RCRTCPBUserInfo value) {
        if (usersBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureUsersIsMutable();
          users_.add(index, value);
          onChanged();
        } else {
          usersBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addUsers(
          RCRTCPBUserInfo.Builder builderForValue) {
        if (usersBuilder_ == null) {
          ensureUsersIsMutable();
          users_.add(builderForValue.build());
          onChanged();
        } else {
          usersBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addUsers(
          int index, RCRTCPBUserInfo.Builder builderForValue) {
        if (usersBuilder_ == null) {
          ensureUsersIsMutable();
          users_.add(index, builderForValue.build());
          onChanged();
        } else {
          usersBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Makes the list mutable first, then appends every element of values in iteration order.
       */
      public Builder addAllUsers(
          Iterable<? extends RCRTCPBUserInfo> values) {
        if (usersBuilder_ == null) {
          ensureUsersIsMutable();
          super.addAll(values, users_);
          onChanged();
        } else {
          usersBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In plain mode the list returns to the shared empty list and bit 0x1 is cleared, so later
       * adds start a fresh copy.
       */
      public Builder clearUsers() {
        if (usersBuilder_ == null) {
          users_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          usersBuilder_.clear();
        }
        return this;
      }
      /**
       * Removing shifts later entries down by one; an index out of range throws.
       */
      public Builder removeUsers(int index) {
        if (usersBuilder_ == null) {
          ensureUsersIsMutable();
          users_.remove(index);
          onChanged();
        } else {
          usersBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Switches users permanently to builder mode and returns a live builder for one existing
       * entry.
       */
      public RCRTCPBUserInfo.Builder getUsersBuilder(
          int index) {
        return getUsersFieldBuilder().getBuilder(index);
      }
      public RCRTCPBUserInfoOrBuilder getUsersOrBuilder(
          int index) {
        if (usersBuilder_ == null) {
          return users_.get(index);  } else {
          return usersBuilder_.getMessageOrBuilder(index);
        }
      }
      public List<? extends RCRTCPBUserInfoOrBuilder> 
           getUsersOrBuilderList() {
        if (usersBuilder_ != null) {
          return usersBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(users_);
        }
      }
      /**
       * Appends a default user and returns its builder, so the new entry exists even if the caller
       * never edits it.
       */
      public RCRTCPBUserInfo.Builder addUsersBuilder() {
        return getUsersFieldBuilder().addBuilder(
            RCRTCPBUserInfo.getDefaultInstance());
      }
      public RCRTCPBUserInfo.Builder addUsersBuilder(
          int index) {
        return getUsersFieldBuilder().addBuilder(
            index, RCRTCPBUserInfo.getDefaultInstance());
      }
      public List<RCRTCPBUserInfo.Builder> 
           getUsersBuilderList() {
        return getUsersFieldBuilder().getBuilderList();
      }
      /**
       * Passes the current list and whether this builder owns it, so the field builder knows
       * whether it must copy before editing; users_ is then set to null and every accessor goes
       * through the field builder.
       */
      private RepeatedFieldBuilderV3<
          RCRTCPBUserInfo, RCRTCPBUserInfo.Builder, RCRTCPBUserInfoOrBuilder> 
          getUsersFieldBuilder() {
        if (usersBuilder_ == null) {
          usersBuilder_ = new RepeatedFieldBuilderV3<
              RCRTCPBUserInfo, RCRTCPBUserInfo.Builder, RCRTCPBUserInfoOrBuilder>(
                  users_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          users_ = null;
        }
        return usersBuilder_;
      }

      private Object token_ = "";
      public boolean hasToken() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Unlike the message getter, this caches the decoded String even when the bytes are not
       * valid UTF-8, so a later getTokenBytes re-encodes that decoded text and no longer returns
       * the original bytes.
       */
      public String getToken() {
        Object ref = token_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          token_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getTokenBytes() {
        Object ref = token_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          token_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected; otherwise the String is stored and bit 0x2 is set.
       */
      public Builder setToken(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        token_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" taken from the default instance and clears bit 0x2, so the token is not
       * written.
       */
      public Builder clearToken() {
        bitField0_ = (bitField0_ & ~0x00000002);
        token_ = getDefaultInstance().getToken();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes with no UTF-8 check; they are written to the wire exactly as given.
       */
      public Builder setTokenBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        token_ = value;
        onChanged();
        return this;
      }

      private Object sessionId_ = "";
      public boolean hasSessionId() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Same unconditional decode-and-cache behaviour as the builder's getToken.
       */
      public String getSessionId() {
        Object ref = sessionId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          sessionId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getSessionIdBytes() {
        Object ref = sessionId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sessionId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected; bit 0x4 marks sessionId as present.
       */
      public Builder setSessionId(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        sessionId_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" and clears bit 0x4.
       */
      public Builder clearSessionId() {
        bitField0_ = (bitField0_ & ~0x00000004);
        sessionId_ = getDefaultInstance().getSessionId();
        onChanged();
        return this;
      }
      /**
       * The bytes are stored as given, without validation.
       */
      public Builder setSessionIdBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        sessionId_ = value;
        onChanged();
        return this;
      }

      /**
       * roomInfo follows the same two-mode scheme as users, with ownership bit 0x8 instead of 0x1.
       */
      private List<RCRTCPBKV> roomInfo_ =
        Collections.emptyList();
      /**
       * Copy-on-write for roomInfo: the first edit copies a shared or immutable list and sets bit
       * 0x8.
       */
      private void ensureRoomInfoIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          roomInfo_ = new ArrayList<RCRTCPBKV>(roomInfo_);
          bitField0_ |= 0x00000008;
         }
      }

      private RepeatedFieldBuilderV3<
          RCRTCPBKV, RCRTCPBKV.Builder, RCRTCPBKVOrBuilder> roomInfoBuilder_;

      /**
       * Unmodifiable view in plain mode; the field builder's own list in builder mode.
       */
      public List<RCRTCPBKV> getRoomInfoList() {
        if (roomInfoBuilder_ == null) {
          return Collections.unmodifiableList(roomInfo_);
        } else {
          return roomInfoBuilder_.getMessageList();
        }
      }
      public int getRoomInfoCount() {
        if (roomInfoBuilder_ == null) {
          return roomInfo_.size();
        } else {
          return roomInfoBuilder_.getCount();
        }
      }
      public RCRTCPBKV getRoomInfo(int index) {
        if (roomInfoBuilder_ == null) {
          return roomInfo_.get(index);
        } else {
          return roomInfoBuilder_.getMessage(index);
        }
      }
      /**
       * The index must already exist in the list; null is rejected in plain mode.
       */
      public Builder setRoomInfo(
          int index, RCRTCPBKV value) {
        if (roomInfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRoomInfoIsMutable();
          roomInfo_.set(index, value);
          onChanged();
        } else {
          roomInfoBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setRoomInfo(
          int index, RCRTCPBKV.Builder builderForValue) {
        if (roomInfoBuilder_ == null) {
          ensureRoomInfoIsMutable();
          roomInfo_.set(index, builderForValue.build());
          onChanged();
        } else {
          roomInfoBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addRoomInfo(RCRTCPBKV value) {
        if (roomInfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRoomInfoIsMutable();
          roomInfo_.add(value);
          onChanged();
        } else {
          roomInfoBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addRoomInfo(
          int index, RCRTCPBKV value) {
        if (roomInfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureRoomInfoIsMutable();
          roomInfo_.add(index, value);
          onChanged();
        } else {
          roomInfoBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addRoomInfo(
          RCRTCPBKV.Builder builderForValue) {
        if (roomInfoBuilder_ == null) {
          ensureRoomInfoIsMutable();
          roomInfo_.add(builderForValue.build());
          onChanged();
        } else {
          roomInfoBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addRoomInfo(
          int index, RCRTCPBKV.Builder builderForValue) {
        if (roomInfoBuilder_ == null) {
          ensureRoomInfoIsMutable();
          roomInfo_.add(index, builderForValue.build());
          onChanged();
        } else {
          roomInfoBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends every RCRTCPBKV in values after the existing entries.
       */
      public Builder addAllRoomInfo(
          Iterable<? extends RCRTCPBKV> values) {
        if (roomInfoBuilder_ == null) {
          ensureRoomInfoIsMutable();
          super.addAll(values, roomInfo_);
          onChanged();
        } else {
          roomInfoBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Clears roomInfo back to the shared empty list and drops ownership bit 0x8.
       */
      public Builder clearRoomInfo() {
        if (roomInfoBuilder_ == null) {
          roomInfo_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
        } else {
          roomInfoBuilder_.clear();
        }
        return this;
      }
      public Builder removeRoomInfo(int index) {
        if (roomInfoBuilder_ == null) {
          ensureRoomInfoIsMutable();
          roomInfo_.remove(index);
          onChanged();
        } else {
          roomInfoBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Switches roomInfo permanently to builder mode and returns a live builder for one existing
       * entry.
       */
      public RCRTCPBKV.Builder getRoomInfoBuilder(
          int index) {
        return getRoomInfoFieldBuilder().getBuilder(index);
      }
      public RCRTCPBKVOrBuilder getRoomInfoOrBuilder(
          int index) {
        if (roomInfoBuilder_ == null) {
          return roomInfo_.get(index);  } else {
          return roomInfoBuilder_.getMessageOrBuilder(index);
        }
      }
      public List<? extends RCRTCPBKVOrBuilder> 
           getRoomInfoOrBuilderList() {
        if (roomInfoBuilder_ != null) {
          return roomInfoBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(roomInfo_);
        }
      }
      /**
       * Appends a default RCRTCPBKV and returns its builder.
       */
      public RCRTCPBKV.Builder addRoomInfoBuilder() {
        return getRoomInfoFieldBuilder().addBuilder(
            RCRTCPBKV.getDefaultInstance());
      }
      public RCRTCPBKV.Builder addRoomInfoBuilder(
          int index) {
        return getRoomInfoFieldBuilder().addBuilder(
            index, RCRTCPBKV.getDefaultInstance());
      }
      public List<RCRTCPBKV.Builder> 
           getRoomInfoBuilderList() {
        return getRoomInfoFieldBuilder().getBuilderList();
      }
      /**
       * Hands over the list together with its ownership flag, bit 0x8, then sets roomInfo_ to null
       * so all access goes through the field builder.
       */
      private RepeatedFieldBuilderV3<
          RCRTCPBKV, RCRTCPBKV.Builder, RCRTCPBKVOrBuilder> 
          getRoomInfoFieldBuilder() {
        if (roomInfoBuilder_ == null) {
          roomInfoBuilder_ = new RepeatedFieldBuilderV3<
              RCRTCPBKV, RCRTCPBKV.Builder, RCRTCPBKVOrBuilder>(
                  roomInfo_,
                  ((bitField0_ & 0x00000008) == 0x00000008),
                  getParentForChildren(),
                  isClean());
          roomInfo_ = null;
        }
        return roomInfoBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:RCRTCPBIdentityChangeResponse)
    }

    static {
      // Builds the default response with empty lists and empty strings; getDefaultInstance returns
      // it from then on.
      defaultInstance = new RCRTCPBIdentityChangeResponse(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:RCRTCPBIdentityChangeResponse)
  }

  /**
   * These four fields stay null until the assigner below runs, and the message getDescriptor and
   * accessor-table methods read them.
   */
  private static Descriptors.Descriptor
    internal_static_RCRTCPBIdentityChangeRequest_descriptor;
  private static
    FieldAccessorTable internal_static_RCRTCPBIdentityChangeRequest_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_RCRTCPBIdentityChangeResponse_descriptor;
  private static
    FieldAccessorTable internal_static_RCRTCPBIdentityChangeResponse_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block, from which the enum and both message
   * descriptors are looked up by position.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor descriptor;
  static {
    // Serialized file schema split into string chunks and passed on unchanged. The message and
    // enum positions used by the lookups below depend on its order.
    String[] descriptorData = {
      "\n\037rc_rtc_pb_identity_change.proto\032 rc_r" +
      "tc_pb_viewer_join_room.proto\032\031rc_rtc_pb_" +
      "join_room.proto\"\336\001\n\034RCRTCPBIdentityChang" +
      "eRequest\022\"\n\010RoomType\030\001 \001(\0162\020.RCRTCPBRoo" +
      "mType\022,\n\rBroadcastType\030\002 \001(\0162\025.RCRTCPBB" +
      "roadcastType\022\"\n\016extraInnerData\030\003 \001(\0132\n.RCRTCPBKV\022\027" +
      "\n\017needSysChatroom\030\004 \001(\b\022/\n\022identitychang" +
      "eType\030\005 \001(\0162\023.IdentityChangeType\"\200\001\n\035RCR" +
      "TCPBIdentityChangeResponse\022\037\n\005users\030\001 \003(" +
      "\0132\020.RCRTCPBUserInfo\022\r\n\005token\030\002 \001(\t\022\021\n\ts" +
      "essionId\030\003 \001(\t\022\034\n\010roomInfo\030\004 \003(\0132\n.RCRTCP" +
      "BKV*<\n\022IdentityChangeType\022\022\n\016AnchorToVie",
      "wer\020\001\022\022\n\016ViewerToAnchor\020\002"
    };
    // Called once the file descriptor is built; it publishes the root descriptor and derives the
    // per-message descriptors and accessor tables from it.
    FileDescriptor.InternalDescriptorAssigner assigner =
        new FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              FileDescriptor root) {
            descriptor = root;
            // Position 0 is the request message and position 1 the response; both lookups depend
            // on that order.
            internal_static_RCRTCPBIdentityChangeRequest_descriptor =
              getDescriptor().getMessageTypes().get(0);
            // The names must match the accessor method suffixes (getRoomType, hasRoomType,
            // setRoomType and so on), because the accessor table finds those methods by name
            // through reflection.
            internal_static_RCRTCPBIdentityChangeRequest_fieldAccessorTable = new
              FieldAccessorTable(
                internal_static_RCRTCPBIdentityChangeRequest_descriptor,
                new String[] { "RoomType", "BroadcastType", "ExtraInnerData", "NeedSysChatroom", "IdentitychangeType", });
            internal_static_RCRTCPBIdentityChangeResponse_descriptor =
              getDescriptor().getMessageTypes().get(1);
            internal_static_RCRTCPBIdentityChangeResponse_fieldAccessorTable = new
              FieldAccessorTable(
                internal_static_RCRTCPBIdentityChangeResponse_descriptor,
                new String[] { "Users", "Token", "SessionId", "RoomInfo", });
            // Returns null because there are no extensions to register.
            return null;
          }
        };
    // The two dependency descriptors are fetched first, which runs their own static setup.
    // RCRTCPBRoomType, RCRTCPBBroadcastType, RCRTCPBKV and RCRTCPBUserInfo used by fields here are
    // defined in them.
    FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new FileDescriptor[] {
          RcRtcPbViewerJoinRoom.getDescriptor(),
          RcRtcPbJoinRoom.getDescriptor(),
        }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
