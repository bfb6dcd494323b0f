// Stand-in for Minecraft 1.21.1 (intermediary name class_9135 = PacketCodecs / ByteBufCodecs): only what MelvaVo calls.
package net.minecraft;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public interface class_9135 {
    /** VAR_INT: an int in 1-5 bytes, 7 bits a byte, low bits first, high bit set while more bytes follow. */
    class_9139<ByteBuf, Integer> field_48550 = new class_9139<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            return readVarInt(buf);
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            writeVarInt(buf, value);
        }
    };

    /**
     * string: UTF-8 bytes after their VarInt length; a string longer than maxLength characters (or more than
     * 3 bytes a character) is refused on both sides.
     */
    static class_9139<ByteBuf, String> method_56364(int maxLength) {
        return new class_9139<>() {
            @Override
            public String decode(ByteBuf buf) {
                int maxBytes = maxBytes(maxLength);
                int length = readVarInt(buf);
                // A malformed string makes decoding throw IllegalStateException in this stub,
                // whereas the game's string codec throws Netty's DecoderException.
                if (length < 0) {
                    throw new IllegalStateException("Negative string length: " + length);
                }
                if (length > maxBytes) {
                    throw new IllegalStateException("String of " + length + " bytes is longer than the "
                            + maxBytes + " allowed");
                }
                if (length > buf.readableBytes()) {
                    throw new IllegalStateException("String of " + length + " bytes, but only "
                            + buf.readableBytes() + " bytes left");
                }
                String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
                buf.skipBytes(length);
                if (value.length() > maxLength) {
                    throw new IllegalStateException("String of " + value.length() + " characters is longer than the "
                            + maxLength + " allowed");
                }
                return value;
            }

            @Override
            public void encode(ByteBuf buf, String value) {
                // A string that is too long makes encoding throw IllegalArgumentException here,
                // whereas the game throws Netty's EncoderException.
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException("String of " + value.length()
                            + " characters is longer than the " + maxLength + " allowed");
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int maxBytes = maxBytes(maxLength);
                if (bytes.length > maxBytes) {
                    throw new IllegalArgumentException("String of " + bytes.length + " bytes is longer than the "
                            + maxBytes + " allowed");
                }
                writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            }
        };
    }

    private static int maxBytes(int maxLength) {
        return (int) Math.min(Integer.MAX_VALUE, maxLength * 3L);
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            // A buffer that runs out in the middle of a VarInt throws IllegalStateException in
            // this stub; the game's VarInt reader just calls readByte, which throws
            // IndexOutOfBoundsException.
            if (!buf.isReadable()) {
                throw new IllegalStateException("VarInt cut off");
            }
            byte next = buf.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    private static void writeVarInt(ByteBuf buf, int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buf.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buf.writeByte(rest);
    }
}
