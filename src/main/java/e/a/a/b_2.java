package e.a.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class b_2 extends GeneratedMessageLite<b_2, b_2.Builder> implements MessageLiteOrBuilder {

    private final static b_2 DEFAULT_INSTANCE;
    private volatile static Parser<b_2> PARSER;

    static {
        DEFAULT_INSTANCE = new b_2();
        GeneratedMessageLite.registerDefaultInstance(b_2.class, DEFAULT_INSTANCE);
    }

    private b_2() {
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new b_2();
            case NEW_BUILDER:
                return new b_2.Builder();
            case BUILD_MESSAGE_INFO:
                Object[] info = new Object[]{ "experimentId_" };
                return GeneratedMessageLite.newMessageInfo(b_2.DEFAULT_INSTANCE, "", info);
            case GET_DEFAULT_INSTANCE:
                return b_2.DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<b_2> parser = b_2.PARSER;
                if (parser == null) {
                    synchronized (b_2.class) {
                        parser = b_2.PARSER;
                        if (parser == null) {
                            PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(b_2.DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends GeneratedMessageLite.Builder<b_2, b_2.Builder> implements MessageLiteOrBuilder {

        private Builder() {
            super(b_2.DEFAULT_INSTANCE);
        }
    }
}
