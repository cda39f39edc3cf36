package e.a.a;

import c.a.e.a1;
import c.a.e.t0;
import c.a.e.z;

public final class b_2 extends z<b_2, proto.Builder> implements t0 {

    private final static b_2 DEFAULT_INSTANCE;
    private volatile static a1<b_2> PARSER;

    static {
        DEFAULT_INSTANCE = new b_2();
        z.E(b_2.class, DEFAULT_INSTANCE);
    }

    private b_2() {
    }

    @Override
    protected final Object r(z.f_2 method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new b_2();
            case NEW_BUILDER:
                return new proto.Builder();
            case BUILD_MESSAGE_INFO:
                Object[] info = new Object[]{ "experimentId_" };
                return z.z(b_2.DEFAULT_INSTANCE, "", info);
            case GET_DEFAULT_INSTANCE:
                return b_2.DEFAULT_INSTANCE;
            case GET_PARSER:
                a1 parser = b_2.PARSER;
                if (parser == null) {
                    synchronized (b_2.class) {
                        parser = b_2.PARSER;
                        if (parser == null) {
                            PARSER = parser = new z.b_2<>(b_2.DEFAULT_INSTANCE);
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

    public static final class Builder extends z.a<b_2, proto.Builder> implements t0 {

        private Builder() {
            super(b_2.DEFAULT_INSTANCE);
        }
    }
}
