// Stand-in for Minecraft 1.21.1 (intermediary name class_9139 = PacketCodec / StreamCodec): only what MelvaVo calls.
package net.minecraft;

import java.util.function.Function;

import com.mojang.datafixers.util.Function5;

/** Reads a value from a buffer and writes one to it. */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** tuple: five fields of C, each with its codec and getter, in order; decoded values rebuild C. */
    static <B, C, T1, T2, T3, T4, T5> class_9139<B, C> method_56906(
            class_9139<? super B, T1> codec1, Function<C, T1> getter1,
            class_9139<? super B, T2> codec2, Function<C, T2> getter2,
            class_9139<? super B, T3> codec3, Function<C, T3> getter3,
            class_9139<? super B, T4> codec4, Function<C, T4> getter4,
            class_9139<? super B, T5> codec5, Function<C, T5> getter5,
            Function5<T1, T2, T3, T4, T5, C> constructor) {
        return new class_9139<>() {
            @Override
            public C decode(B buf) {
                T1 value1 = codec1.decode(buf);
                T2 value2 = codec2.decode(buf);
                T3 value3 = codec3.decode(buf);
                T4 value4 = codec4.decode(buf);
                T5 value5 = codec5.decode(buf);
                return constructor.apply(value1, value2, value3, value4, value5);
            }

            @Override
            public void encode(B buf, C value) {
                codec1.encode(buf, getter1.apply(value));
                codec2.encode(buf, getter2.apply(value));
                codec3.encode(buf, getter3.apply(value));
                codec4.encode(buf, getter4.apply(value));
                codec5.encode(buf, getter5.apply(value));
            }
        };
    }
}
