/*
 * Models one message type: a shared default instance is registered with qq5 at class load, and m
 * answers runtime requests by id with a new instance, a MessageBuilder, the field layout, the
 * default or a byte flag.
 */
package unnamed;

public final class ConfigMessage extends qq5 implements ct5 {

  private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage();
  private int bitField0_;
  private int type_;
  private ConfigOptions options_;
  private int mode_;
  private int category_;
  private int status_;
  private dr5 levels_;
  private int index_;
  private String name_;
  private ar5 value_;
  private String label_;

  static {
    qq5.h(ConfigMessage.class, DEFAULT_INSTANCE);
  }

  public ConfigMessage() {
    this.levels_ = ut5.d;
    this.index_ = -1;
    this.name_ = "";
    this.value_ = tq5.d;
    this.label_ = "";
  }

  // Runtime operations, selected by a one-based method id.
  @Override
  public final Object m(int method, qq5 arg) {
    // Shifting to zero-based: id 1 gives ordinal 0 and returns byte 1, id 3 the layout, id 4 a new
    // instance, id 5 a builder, id 6 the default.
    int ordinal = method - 1;
    if (ordinal != 0) {
      if (ordinal != 2) {
        if (ordinal != 3) {
          if (ordinal != 4) {
            if (ordinal != 5) {
              // Id 2, and any id outside 1 to 6, ends here with null.
              return null;
            }
            return DEFAULT_INSTANCE;
          }
          return new MessageBuilder(24, DEFAULT_INSTANCE);
        }
        return new ConfigMessage();
      }
      // Field layout for the message schema, with enum verifiers and the repeated message type.
      Object[] objects = {"", "", EnumVerifiers.typeVerifier, "", ConfigLevel.class, "", "", "", "",
          EnumVerifiers.modeVerifier, "", EnumVerifiers.categoryVerifier, "", "", "",
          EnumVerifiers.statusVerifier};
      ConfigMessage defaultInstance = DEFAULT_INSTANCE;
      return new xt5(defaultInstance, "", objects);
    }
    return (byte) 1;
  }
}
