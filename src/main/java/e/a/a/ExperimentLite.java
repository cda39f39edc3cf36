/*
 * A protobuf-lite message type whose shared default instance is built and registered once when the
 * class loads. The protobuf runtime does not call methods on this class directly; it asks
 * dynamicMethod for what it needs, such as a new mutable instance, a builder, the message schema,
 * the default instance or the parser. The parser is created lazily and cached in a volatile field.
 * Builders start from the same default instance.
 */
package e.a.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ExperimentLite extends GeneratedMessageLite<ExperimentLite, ExperimentLite.Builder> implements MessageLiteOrBuilder {

    /**
     * One shared empty prototype, used by the registration, the schema, the parser and every
     * Builder.
     */
    private final static ExperimentLite DEFAULT_INSTANCE;
    /**
     * Volatile so that the double-checked creation below publishes a fully built parser to other
     * threads.
     */
    private volatile static Parser<ExperimentLite> PARSER;

    static {
        DEFAULT_INSTANCE = new ExperimentLite();
        // Registration lets the protobuf runtime find the default instance from the class alone.
        GeneratedMessageLite.registerDefaultInstance(ExperimentLite.class, DEFAULT_INSTANCE);
    }

    private ExperimentLite() {
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        // Each MethodToInvoke value the runtime sends maps to one case here; any value not listed
        // falls to the default case and throws.
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ExperimentLite();
            case NEW_BUILDER:
                return new ExperimentLite.Builder();
            case BUILD_MESSAGE_INFO:
                // The schema names a single field key, passed with the default instance to
                // newMessageInfo.
                Object[] info = new Object[]{ "experimentId_" };
                return GeneratedMessageLite.newMessageInfo(ExperimentLite.DEFAULT_INSTANCE, "", info);
            case GET_DEFAULT_INSTANCE:
                return ExperimentLite.DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ExperimentLite> parser = ExperimentLite.PARSER;
                // The first read takes no lock. The second read, made under the class lock, means
                // that threads racing past the first read still create only one parser.
                if (parser == null) {
                    synchronized (ExperimentLite.class) {
                        parser = ExperimentLite.PARSER;
                        if (parser == null) {
                            PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(ExperimentLite.DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always answers 1, meaning "already initialized", so no initialization check is
                // run on the message.
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                // With the answer fixed above there is nothing to store, so a request to memoize
                // it is ignored.
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ExperimentLite, ExperimentLite.Builder> implements MessageLiteOrBuilder {

        private Builder() {
            // Every builder is seeded with the shared default instance.
            super(ExperimentLite.DEFAULT_INSTANCE);
        }
    }
}
