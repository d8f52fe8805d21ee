/*
 * Holds an immutable message with a string name (field 1), an integer kind (field 2) and any
 * unrecognized fields carried along. The parsing constructor reads tags until the end or a stop
 * signal. writeTo and getSerializedSize skip fields at their default values and must agree on that
 * choice. Size and hash are computed once and cached in inherited fields.
 */
package com.android.tools.r8.internal;

import java.io.IOException;

public final class NamedKindMessage extends n01 implements sb2 {
  /**
   * A shared empty instance; toBuilder gives a fresh builder for it instead of copying it.
   */
  public static final NamedKindMessage defaultInstance;
  public static final NamedKindMessageParser parser;
  /**
   * -1 means not yet checked, 1 true, 0 false; with no required fields, isInitialized only ever
   * stores 1.
   */
  public byte memoizedIsInitialized;
  public volatile String name;
  public int kind;

  static {
    defaultInstance = new NamedKindMessage();
    parser = new NamedKindMessageParser();
  }

  public NamedKindMessage(NamedKindMessageBuilder builder) {
    super(builder);
    this.memoizedIsInitialized = -1;
  }

  public NamedKindMessage() {
    memoizedIsInitialized = -1;
    name = "";
    kind = 0;
  }

  @Override
  public final l01 internalGetFieldAccessorTable() {
    return MessageProtos.namedKindMessageFieldAccessorTable.a(NamedKindMessage.class, NamedKindMessageBuilder.class);
  }

  @Override
  public final kb2 getDefaultInstanceForType() {
    return defaultInstance;
  }

  @Override
  public final bb4 getUnknownFields() {
    return unknownFields;
  }

  public NamedKindMessage(mu input, ps0 extensionRegistry) throws ul1 {
    this();
    // Unknown fields gather here and are attached in the finally block, so a parse that fails
    // still keeps what was read.
    wa4 unknownFieldsBuilder = ParsingSupport.newUnknownFieldsBuilder(extensionRegistry);
    try {
      boolean done = false;
      while (!done) {
        int tag = input.s();
        // Tag 10 is field 1 (name), tag 16 is field 2 (kind).
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // An unrecognized tag is kept as an unknown field; a false result ends the loop as if
            // the input had ended.
            if (!parseUnknownField(
                input, unknownFieldsBuilder, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            name = input.r();
            break;
          }
          case 16: {
            kind = input.f();
            break;
          }
        }
      }
    } catch (ul1 e) {
      // Attaches the partly parsed message to the exception so callers can inspect it.
      e.b = this;
      throw e;
    } catch (IOException e) {
      // Plain I/O errors are wrapped so callers handle one exception type, again carrying the
      // partial message.
      ul1 wrapped = new ul1(e);
      wrapped.b = this;
      throw wrapped;
    } finally {
      this.unknownFields = unknownFieldsBuilder.build();
      makeExtensionsImmutable();
    }
  }

  @Override
  public final jb2 newBuilderForType() {
    return defaultInstance.toBuilder();
  }

  public final String getName() {
    Object ref = name;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ih bs =
              (ih) ref;
      String s = bs.c();
      name = s;
      return s;
    }
  }

  @Override
  public final jb2 newBuilderForType(
      xz0 parent) {
    NamedKindMessageBuilder builder = new NamedKindMessageBuilder((uz0) parent);
    return builder;
  }

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public final void writeTo(tu output)
                      throws IOException {
    // An empty name and a kind equal to MessageKind.UNKNOWN's number are omitted, so a default
    // message writes only its unknown fields.
    if (!n01.isStringEmpty(name)) {
      n01.writeString(output, 1, name);
    }
    if (kind != MessageKind.UNKNOWN.getNumber()) {
      output.e(2, kind);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public final int getSerializedSize() {
    // -1 marks an uncomputed size; the cache stays valid because the message is never changed
    // after construction.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    // These conditions mirror writeTo, so the reported size matches the bytes actually written.
    if (!n01.isStringEmpty(name)) {
      size += n01.computeStringSize(1, name);
    }
    if (kind != MessageKind.UNKNOWN.getNumber()) {
      size += tu
          .a(2, kind);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof NamedKindMessage)) {
      // Objects of other types fall back to the superclass comparison.
      return super.equals(obj);
    }
    NamedKindMessage other = (NamedKindMessage) obj;

    boolean result = true;
    result = result && getName()
        .equals(other.getName());
    result = result && (kind == other.kind);
    result = result && unknownFields.equals(other.unknownFields);
    return result;
  }

  @Override
  public final int hashCode() {
    // 0 serves as "not computed", so a hash that really comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = MessageHashing.hashPrefix(MessageProtos.namedKindMessageDescriptor, 779, 37, 1, 53);
    hash = hash + getName().hashCode();
    // Each field mixes in its number times 37, then its value times 53; unknown fields are folded
    // in last with 29.
    hash = (37 * hash) + 2;
    hash = (53 * hash) + kind;
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  @Override
  public final NamedKindMessageBuilder toBuilder() {
    return (this == defaultInstance) ? new NamedKindMessageBuilder() : new NamedKindMessageBuilder().mergeFrom(this);
  }
}
