package cn.rongcloud.rtc.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class RcRtcPbSetData {
    private static Descriptors.Descriptor internal_static_RCRTCPBSetData_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_RCRTCPBSetData_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    public interface RCRTCPBSetDataOrBuilder extends MessageOrBuilder {
        int getApiType();

        String getContent();

        ByteString getContentBytes();

        int getDataType();

        String getKeys();

        ByteString getKeysBytes();

        String getObjectName();

        ByteString getObjectNameBytes();

        String getValue();

        ByteString getValueBytes();

        boolean hasApiType();

        boolean hasContent();

        boolean hasDataType();

        boolean hasKeys();

        boolean hasObjectName();

        boolean hasValue();
    }

    private RcRtcPbSetData() {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
    }

    static {
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                RcRtcPbSetData.descriptor = root;
                RcRtcPbSetData.internal_static_RCRTCPBSetData_descriptor = RcRtcPbSetData.getDescriptor().getMessageTypes().get(0);
                RcRtcPbSetData.internal_static_RCRTCPBSetData_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(RcRtcPbSetData.internal_static_RCRTCPBSetData_descriptor, new String[]{"ApiType", "DataType", "Keys", "Value", "ObjectName", "Content"});
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{"\n\u0018rc_rtc_pb_set_data.proto\"u\n\u000eRCRTCPBSetData\u0012\u000f\n\u0007apiType\u0018\u0001 \u0002(\u0005\u0012\u0010\n\bdataType\u0018\u0002 \u0002(\u0005\u0012\f\n\u0004keys\u0018\u0003 \u0002(\t\u0012\r\n\u0005value\u0018\u0004 \u0002(\t\u0012\u0012\n\nobjectName\u0018\u0005 \u0001(\t\u0012\u000f\n\u0007content\u0018\u0006 \u0001(\t"}, new Descriptors.FileDescriptor[0], assigner);
    }

    public static final class RCRTCPBSetData extends GeneratedMessage implements RCRTCPBSetDataOrBuilder {
        public static final int APITYPE_FIELD_NUMBER = 1;
        public static Parser<RCRTCPBSetData> PARSER = new AbstractParser<RCRTCPBSetData>() {
            public RCRTCPBSetData parsePartialFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
                return new RCRTCPBSetData(codedInputStream, extensionRegistryLite);
            }
        };
        public static final int CONTENT_FIELD_NUMBER = 6;
        public static final int DATATYPE_FIELD_NUMBER = 2;
        private static final RCRTCPBSetData defaultInstance = new RCRTCPBSetData(true);
        public static final int KEYS_FIELD_NUMBER = 3;
        public static final int OBJECTNAME_FIELD_NUMBER = 5;
        public static final int VALUE_FIELD_NUMBER = 4;
        private static final long serialVersionUID = 0;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private Object content_;
        private Object objectName_;
        private Object value_;
        private int apiType_;
        private int bitField0_;
        private int dataType_;
        private Object keys_;
        private final UnknownFieldSet unknownFields;

        static {
            defaultInstance.initFields();
        }

        private RCRTCPBSetData(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private RCRTCPBSetData(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static RCRTCPBSetData getDefaultInstance() {
            return defaultInstance;
        }

        public RCRTCPBSetData getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private RCRTCPBSetData(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder builder = UnknownFieldSet.newBuilder();
            boolean reading = true;
            while (reading) {
                try {
                    try {
                        int readTag = codedInputStream.readTag();
                        if (readTag != 0) {
                            if (readTag == 8) {
                                this.bitField0_ |= 1;
                                this.apiType_ = codedInputStream.readInt32();
                            } else if (readTag == 16) {
                                this.bitField0_ |= 2;
                                this.dataType_ = codedInputStream.readInt32();
                            } else if (readTag == 26) {
                                this.bitField0_ |= 4;
                                this.keys_ = codedInputStream.readBytes();
                            } else if (readTag == 34) {
                                this.bitField0_ |= 8;
                                this.value_ = codedInputStream.readBytes();
                            } else if (readTag == 42) {
                                this.bitField0_ |= 16;
                                this.objectName_ = codedInputStream.readBytes();
                            } else if (readTag != 50) {
                                if (!parseUnknownField(codedInputStream, builder, extensionRegistryLite, readTag)) {
                                    reading = false;
                                }
                            } else {
                                this.bitField0_ |= 32;
                                this.content_ = codedInputStream.readBytes();
                            }
                        } else {
                            reading = false;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable throwable) {
                    this.unknownFields = builder.build();
                    makeExtensionsImmutable();
                    throw throwable;
                }
            }
            this.unknownFields = builder.build();
            makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return RcRtcPbSetData.internal_static_RCRTCPBSetData_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return RcRtcPbSetData.internal_static_RCRTCPBSetData_fieldAccessorTable.ensureFieldAccessorsInitialized(RCRTCPBSetData.class, Builder.class);
        }

        public Parser<RCRTCPBSetData> getParserForType() {
            return PARSER;
        }

        public boolean hasApiType() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getApiType() {
            return this.apiType_;
        }

        public boolean hasDataType() {
            return (this.bitField0_ & 2) == 2;
        }

        public int getDataType() {
            return this.dataType_;
        }

        public boolean hasKeys() {
            return (this.bitField0_ & 4) == 4;
        }

        public String getKeys() {
            Object obj = this.keys_;
            if (obj instanceof String) {
                return (String) obj;
            }
            ByteString byteString = (ByteString) obj;
            String stringUtf8 = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                this.keys_ = stringUtf8;
            }
            return stringUtf8;
        }

        public ByteString getKeysBytes() {
            Object obj = this.keys_;
            if (!(obj instanceof String)) {
                return (ByteString) obj;
            }
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.keys_ = copyFromUtf8;
            return copyFromUtf8;
        }

        public boolean hasValue() {
            return (this.bitField0_ & 8) == 8;
        }

        public String getValue() {
            Object obj = this.value_;
            if (obj instanceof String) {
                return (String) obj;
            }
            ByteString byteString = (ByteString) obj;
            String stringUtf8 = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                this.value_ = stringUtf8;
            }
            return stringUtf8;
        }

        public ByteString getValueBytes() {
            Object obj = this.value_;
            if (!(obj instanceof String)) {
                return (ByteString) obj;
            }
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.value_ = copyFromUtf8;
            return copyFromUtf8;
        }

        public boolean hasObjectName() {
            return (this.bitField0_ & 16) == 16;
        }

        public String getObjectName() {
            Object obj = this.objectName_;
            if (obj instanceof String) {
                return (String) obj;
            }
            ByteString byteString = (ByteString) obj;
            String stringUtf8 = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                this.objectName_ = stringUtf8;
            }
            return stringUtf8;
        }

        public ByteString getObjectNameBytes() {
            Object obj = this.objectName_;
            if (!(obj instanceof String)) {
                return (ByteString) obj;
            }
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.objectName_ = copyFromUtf8;
            return copyFromUtf8;
        }

        public boolean hasContent() {
            return (this.bitField0_ & 32) == 32;
        }

        public String getContent() {
            Object obj = this.content_;
            if (obj instanceof String) {
                return (String) obj;
            }
            ByteString byteString = (ByteString) obj;
            String stringUtf8 = byteString.toStringUtf8();
            if (byteString.isValidUtf8()) {
                this.content_ = stringUtf8;
            }
            return stringUtf8;
        }

        public ByteString getContentBytes() {
            Object obj = this.content_;
            if (!(obj instanceof String)) {
                return (ByteString) obj;
            }
            ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
            this.content_ = copyFromUtf8;
            return copyFromUtf8;
        }

        private void initFields() {
            this.apiType_ = 0;
            this.dataType_ = 0;
            this.keys_ = "";
            this.value_ = "";
            this.objectName_ = "";
            this.content_ = "";
        }

        public final boolean isInitialized() {
            byte memoized = this.memoizedIsInitialized;
            boolean initialized = true;
            if (memoized != -1) {
                if (memoized != 1) {
                    initialized = false;
                }
                return initialized;
            } else if (!hasApiType()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!hasDataType()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!hasKeys()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!hasValue()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                codedOutputStream.writeInt32(1, this.apiType_);
            }
            if ((this.bitField0_ & 2) == 2) {
                codedOutputStream.writeInt32(2, this.dataType_);
            }
            if ((this.bitField0_ & 4) == 4) {
                codedOutputStream.writeBytes(3, getKeysBytes());
            }
            if ((this.bitField0_ & 8) == 8) {
                codedOutputStream.writeBytes(4, getValueBytes());
            }
            if ((this.bitField0_ & 16) == 16) {
                codedOutputStream.writeBytes(5, getObjectNameBytes());
            }
            if ((this.bitField0_ & 32) == 32) {
                codedOutputStream.writeBytes(6, getContentBytes());
            }
            getUnknownFields().writeTo(codedOutputStream);
        }

        public int getSerializedSize() {
            int memoized = this.memoizedSerializedSize;
            if (memoized != -1) {
                return memoized;
            }
            int size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeInt32Size(1, this.apiType_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.dataType_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeBytesSize(3, getKeysBytes());
            }
            if ((this.bitField0_ & 8) == 8) {
                size += CodedOutputStream.computeBytesSize(4, getValueBytes());
            }
            if ((this.bitField0_ & 16) == 16) {
                size += CodedOutputStream.computeBytesSize(5, getObjectNameBytes());
            }
            if ((this.bitField0_ & 32) == 32) {
                size += CodedOutputStream.computeBytesSize(6, getContentBytes());
            }
            int serializedSize = size + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = serializedSize;
            return serializedSize;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static RCRTCPBSetData parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(byteString);
        }

        public static RCRTCPBSetData parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(byteString, extensionRegistryLite);
        }

        public static RCRTCPBSetData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RCRTCPBSetData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistryLite);
        }

        public static RCRTCPBSetData parseFrom(InputStream inputStream) throws IOException {
            return PARSER.parseFrom(inputStream);
        }

        public static RCRTCPBSetData parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return PARSER.parseFrom(inputStream, extensionRegistryLite);
        }

        public static RCRTCPBSetData parseDelimitedFrom(InputStream inputStream) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream);
        }

        public static RCRTCPBSetData parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream, extensionRegistryLite);
        }

        public static RCRTCPBSetData parseFrom(CodedInputStream codedInputStream) throws IOException {
            return PARSER.parseFrom(codedInputStream);
        }

        public static RCRTCPBSetData parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return PARSER.parseFrom(codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(RCRTCPBSetData prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent builderParent) {
            return new Builder(builderParent);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements RCRTCPBSetDataOrBuilder {
            private int apiType_;
            private int bitField0_;
            private Object content_ = "";
            private int dataType_;
            private Object keys_ = "";
            private Object objectName_ = "";
            private Object value_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return RcRtcPbSetData.internal_static_RCRTCPBSetData_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return RcRtcPbSetData.internal_static_RCRTCPBSetData_fieldAccessorTable.ensureFieldAccessorsInitialized(RCRTCPBSetData.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent builderParent) {
                super(builderParent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.apiType_ = 0;
                this.bitField0_ &= -2;
                this.dataType_ = 0;
                this.bitField0_ &= -3;
                this.keys_ = "";
                this.bitField0_ &= -5;
                this.value_ = "";
                this.bitField0_ &= -9;
                this.objectName_ = "";
                this.bitField0_ &= -17;
                this.content_ = "";
                this.bitField0_ &= -33;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return RcRtcPbSetData.internal_static_RCRTCPBSetData_descriptor;
            }

            public RCRTCPBSetData getDefaultInstanceForType() {
                return RCRTCPBSetData.getDefaultInstance();
            }

            public RCRTCPBSetData build() {
                RCRTCPBSetData buildPartial = buildPartial();
                if (buildPartial.isInitialized()) {
                    return buildPartial;
                }
                throw newUninitializedMessageException(buildPartial);
            }

            public RCRTCPBSetData buildPartial() {
                RCRTCPBSetData result = new RCRTCPBSetData(this);
                int fromBits = this.bitField0_;
                int toBits = (fromBits & 1) != 1 ? 0 : 1;
                result.apiType_ = this.apiType_;
                if ((fromBits & 2) == 2) {
                    toBits |= 2;
                }
                result.dataType_ = this.dataType_;
                if ((fromBits & 4) == 4) {
                    toBits |= 4;
                }
                result.keys_ = this.keys_;
                if ((fromBits & 8) == 8) {
                    toBits |= 8;
                }
                result.value_ = this.value_;
                if ((fromBits & 16) == 16) {
                    toBits |= 16;
                }
                result.objectName_ = this.objectName_;
                if ((fromBits & 32) == 32) {
                    toBits |= 32;
                }
                result.content_ = this.content_;
                result.bitField0_ = toBits;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message message) {
                if (message instanceof RCRTCPBSetData) {
                    return mergeFrom((RCRTCPBSetData) message);
                }
                super.mergeFrom(message);
                return this;
            }

            public Builder mergeFrom(RCRTCPBSetData other) {
                if (other == RCRTCPBSetData.getDefaultInstance()) {
                    return this;
                }
                if (other.hasApiType()) {
                    setApiType(other.getApiType());
                }
                if (other.hasDataType()) {
                    setDataType(other.getDataType());
                }
                if (other.hasKeys()) {
                    this.bitField0_ |= 4;
                    this.keys_ = other.keys_;
                    onChanged();
                }
                if (other.hasValue()) {
                    this.bitField0_ |= 8;
                    this.value_ = other.value_;
                    onChanged();
                }
                if (other.hasObjectName()) {
                    this.bitField0_ |= 16;
                    this.objectName_ = other.objectName_;
                    onChanged();
                }
                if (other.hasContent()) {
                    this.bitField0_ |= 32;
                    this.content_ = other.content_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                if (!hasApiType()) {
                    return false;
                }
                if (!hasDataType()) {
                    return false;
                }
                if (!hasKeys()) {
                    return false;
                }
                return hasValue();
            }

            public Builder mergeFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
                RCRTCPBSetData unfinished = null;
                RCRTCPBSetData parsePartialFrom;
                try {
                    try {
                        parsePartialFrom = RCRTCPBSetData.PARSER.parsePartialFrom(codedInputStream, extensionRegistryLite);
                    } catch (InvalidProtocolBufferException e) {
                        unfinished = (RCRTCPBSetData) e.getUnfinishedMessage();
                        throw e;
                    }
                } catch (Throwable throwable) {
                    // keep whatever was parsed before the failure
                    if (unfinished != null) {
                        mergeFrom(unfinished);
                    }
                    throw throwable;
                }
                if (parsePartialFrom != null) {
                    mergeFrom(parsePartialFrom);
                }
                return this;
            }

            public boolean hasApiType() {
                return (this.bitField0_ & 1) == 1;
            }

            public int getApiType() {
                return this.apiType_;
            }

            public Builder setApiType(int value) {
                this.bitField0_ |= 1;
                this.apiType_ = value;
                onChanged();
                return this;
            }

            public Builder clearApiType() {
                this.bitField0_ &= -2;
                this.apiType_ = 0;
                onChanged();
                return this;
            }

            public boolean hasDataType() {
                return (this.bitField0_ & 2) == 2;
            }

            public int getDataType() {
                return this.dataType_;
            }

            public Builder setDataType(int value) {
                this.bitField0_ |= 2;
                this.dataType_ = value;
                onChanged();
                return this;
            }

            public Builder clearDataType() {
                this.bitField0_ &= -3;
                this.dataType_ = 0;
                onChanged();
                return this;
            }

            public boolean hasKeys() {
                return (this.bitField0_ & 4) == 4;
            }

            public String getKeys() {
                Object obj = this.keys_;
                if (obj instanceof String) {
                    return (String) obj;
                }
                String stringUtf8 = ((ByteString) obj).toStringUtf8();
                this.keys_ = stringUtf8;
                return stringUtf8;
            }

            public ByteString getKeysBytes() {
                Object obj = this.keys_;
                if (!(obj instanceof String)) {
                    return (ByteString) obj;
                }
                ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
                this.keys_ = copyFromUtf8;
                return copyFromUtf8;
            }

            public Builder setKeys(String str) {
                if (str != null) {
                    this.bitField0_ |= 4;
                    this.keys_ = str;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearKeys() {
                this.bitField0_ &= -5;
                this.keys_ = RCRTCPBSetData.getDefaultInstance().getKeys();
                onChanged();
                return this;
            }

            public Builder setKeysBytes(ByteString byteString) {
                if (byteString != null) {
                    this.bitField0_ |= 4;
                    this.keys_ = byteString;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasValue() {
                return (this.bitField0_ & 8) == 8;
            }

            public String getValue() {
                Object obj = this.value_;
                if (obj instanceof String) {
                    return (String) obj;
                }
                String stringUtf8 = ((ByteString) obj).toStringUtf8();
                this.value_ = stringUtf8;
                return stringUtf8;
            }

            public ByteString getValueBytes() {
                Object obj = this.value_;
                if (!(obj instanceof String)) {
                    return (ByteString) obj;
                }
                ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
                this.value_ = copyFromUtf8;
                return copyFromUtf8;
            }

            public Builder setValue(String str) {
                if (str != null) {
                    this.bitField0_ |= 8;
                    this.value_ = str;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearValue() {
                this.bitField0_ &= -9;
                this.value_ = RCRTCPBSetData.getDefaultInstance().getValue();
                onChanged();
                return this;
            }

            public Builder setValueBytes(ByteString byteString) {
                if (byteString != null) {
                    this.bitField0_ |= 8;
                    this.value_ = byteString;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasObjectName() {
                return (this.bitField0_ & 16) == 16;
            }

            public String getObjectName() {
                Object obj = this.objectName_;
                if (obj instanceof String) {
                    return (String) obj;
                }
                String stringUtf8 = ((ByteString) obj).toStringUtf8();
                this.objectName_ = stringUtf8;
                return stringUtf8;
            }

            public ByteString getObjectNameBytes() {
                Object obj = this.objectName_;
                if (!(obj instanceof String)) {
                    return (ByteString) obj;
                }
                ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
                this.objectName_ = copyFromUtf8;
                return copyFromUtf8;
            }

            public Builder setObjectName(String str) {
                if (str != null) {
                    this.bitField0_ |= 16;
                    this.objectName_ = str;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearObjectName() {
                this.bitField0_ &= -17;
                this.objectName_ = RCRTCPBSetData.getDefaultInstance().getObjectName();
                onChanged();
                return this;
            }

            public Builder setObjectNameBytes(ByteString byteString) {
                if (byteString != null) {
                    this.bitField0_ |= 16;
                    this.objectName_ = byteString;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasContent() {
                return (this.bitField0_ & 32) == 32;
            }

            public String getContent() {
                Object obj = this.content_;
                if (obj instanceof String) {
                    return (String) obj;
                }
                String stringUtf8 = ((ByteString) obj).toStringUtf8();
                this.content_ = stringUtf8;
                return stringUtf8;
            }

            public ByteString getContentBytes() {
                Object obj = this.content_;
                if (!(obj instanceof String)) {
                    return (ByteString) obj;
                }
                ByteString copyFromUtf8 = ByteString.copyFromUtf8((String) obj);
                this.content_ = copyFromUtf8;
                return copyFromUtf8;
            }

            public Builder setContent(String str) {
                if (str != null) {
                    this.bitField0_ |= 32;
                    this.content_ = str;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearContent() {
                this.bitField0_ &= -33;
                this.content_ = RCRTCPBSetData.getDefaultInstance().getContent();
                onChanged();
                return this;
            }

            public Builder setContentBytes(ByteString byteString) {
                if (byteString != null) {
                    this.bitField0_ |= 32;
                    this.content_ = byteString;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }
        }
    }
}
