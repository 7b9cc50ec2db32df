/*
 * Implements a message codec that works only on a message's unknown-field set: merging, equality
 * and hashing defer to that set, while newInstance builds a fresh message from the default
 * instance. Serialized size treats each unknown entry as a message-set item and caches the total
 * in the set, so later calls return the stored value until the field is reset to -1.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;

public final class UnknownFieldSchema implements MessageCodec {
  public final UnknownFieldsHelper fieldHelper;
  public final InitializationChecker source;

  public final MessageBase defaultInstance;

  public UnknownFieldSchema(
      UnknownFieldsHelper fieldHelper, InitializationChecker source, MessageBase defaultInstance) {
    this.fieldHelper = fieldHelper;
    // Null check on the checker before it is stored.
    source.getClass();
    this.source = source;
    this.defaultInstance = defaultInstance;
  }

  @Override
  public void mergeFrom(Object mutableTarget, Object sourceObject) {
    SchemaUtil.mergeUnknownFields(fieldHelper, mutableTarget, sourceObject);
  }

  @Override
  public void resetUnknownFieldsMutable(Object message) {
    fieldHelper.getClass();
    UnknownFieldSet unknownFields = ((ProtoMessage) message).unknownFields;
    // Marks a still mutable unknown-field set as immutable.
    if (unknownFields.isMutable) {
      unknownFields.isMutable = false;
    }
    source.getClass();
    Errors.checkExtendable(message);
    throw null;
  }

  @Override
  public boolean isInitialized(Object message) {
    source.getClass();
    Errors.checkExtendable(message);
    throw null;
  }

  @Override
  public boolean equalsUnknownFields(ProtoMessage first, ProtoMessage second) {
    fieldHelper.getClass();
    if (!first.unknownFields.equals(second.unknownFields)) {
      return false;
    }
    return true;
  }

  @Override
  public void parseFrom(Object message, CodedInputStream input, ExtensionRegistryLite extensionRegistryLite) {
    fieldHelper.getClass();
    UnknownFieldsHelper.mutableUnknownFields(message);
    source.getClass();
    message.getClass();
    throw new ClassCastException();
  }

  @Override
  public int hashUnknownFields(ProtoMessage message) {
    fieldHelper.getClass();
    return message.unknownFields.hashCode();
  }

  @Override
  public int getSerializedSize(ProtoMessage message) {
    fieldHelper.getClass();
    UnknownFieldSet unknownFields = message.unknownFields;
    int memoizedSize = unknownFields.memoizedSerializedSize;
    // -1 means the size has not been computed yet.
    if (memoizedSize != -1) {
      return memoizedSize;
    }
    // Every entry is sized as a message-set item: two group tags, the type id and the payload.
    int totalSize = 0;
    for (int i = 0; i < unknownFields.count; ++i) {
      // Shifting right by three drops the wire type, leaving the field number.
      int fieldNumber = unknownFields.tags[i] >>> 3;
      ByteString bytes = (ByteString) unknownFields.objects[i];
      // Per entry this counts start and end group tags, the type id and the length-prefixed
      // payload, e.g. field 5 with ten bytes gives 2 + 1 + 1 + 12 = 16.
      totalSize += CodedOutputStream.computeTagSize(1) * 2;
      int valueSize = CodedOutputStream.computeTagSize(2);
      int size1 = CodedOutputStream.computeUInt32SizeNoTag(fieldNumber);
      totalSize += valueSize + size1;
      totalSize += CodedOutputStream.computeBytesSize(3, bytes);
    }
    unknownFields.memoizedSerializedSize = totalSize;
    return totalSize;
  }

  @Override
  public void parseFromBytes(Object message, byte[] data, int offset, int limit, ParseOptions options) {
    ProtoMessage messageObject = (ProtoMessage) message;
    UnknownFieldSet unknownFieldSet = messageObject.unknownFields;
    // The shared default set is replaced by a fresh one, so the shared instance is never changed.
    if (unknownFieldSet == UnknownFieldSet.DEFAULT_INSTANCE) {
      unknownFieldSet = UnknownFieldSet.newInstance();
      messageObject.unknownFields = unknownFieldSet;
    }
    throw Errors.invalidMessage(message);
  }

  @Override
  public void writeTo(Object message, FieldWriter writer) {
    source.getClass();
    Errors.checkExtendable(message);
    throw null;
  }

  @Override
  public Object newInstance() {
    MessageBase messageBuilder = defaultInstance;
    // Generated messages give a mutable instance directly; other messages go through a builder and
    // buildPartial, which skips initialization checks.
    if (messageBuilder instanceof ProtoMessage) {
      return ((ProtoMessage) defaultInstance).newMutableInstance();
    } else {
      return defaultInstance.newBuilderForType().buildPartial();
    }
  }
}
