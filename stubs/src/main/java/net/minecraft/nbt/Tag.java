// Stand-in for Minecraft's NBT Tag, with vanilla's type ids and binary form (see NbtIo).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;

    String getAsString();

    static Tag read(byte id, DataInput input) throws IOException {
        return switch (id) {
            case TAG_BYTE -> new ValueTag(TAG_BYTE, input.readByte());
            case TAG_INT -> new ValueTag(TAG_INT, input.readInt());
            case TAG_LONG -> new ValueTag(TAG_LONG, input.readLong());
            case TAG_DOUBLE -> new ValueTag(TAG_DOUBLE, input.readDouble());
            case TAG_STRING -> new ValueTag(TAG_STRING, input.readUTF());
            case TAG_INT_ARRAY -> {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                yield new ValueTag(TAG_INT_ARRAY, values);
            }
            case TAG_LIST -> ListTag.readPayload(input);
            case TAG_COMPOUND -> CompoundTag.readPayload(input);
            // Short, float, byte array and long array tags throw here, unlike Minecraft, which
            // reads every tag type.
            default -> throw new IOException("Unsupported tag type " + id);
        };
    }

    /** The plain value tags: byte, int, long, double, string and int array. */
    record ValueTag(byte getId, Object value) implements Tag {
        @Override
        public Tag copy() {
            return value instanceof int[] array ? new ValueTag(getId, array.clone()) : this;
        }

        @Override
        public void write(DataOutput output) throws IOException {
            switch (getId) {
                case TAG_BYTE -> output.writeByte((Byte) value);
                case TAG_INT -> output.writeInt((Integer) value);
                case TAG_LONG -> output.writeLong((Long) value);
                case TAG_DOUBLE -> output.writeDouble((Double) value);
                case TAG_STRING -> output.writeUTF((String) value);
                case TAG_INT_ARRAY -> {
                    int[] values = (int[]) value;
                    output.writeInt(values.length);
                    for (int v : values) {
                        output.writeInt(v);
                    }
                }
                default -> throw new IOException("Unsupported tag type " + getId);
            }
        }

        @Override
        public String getAsString() {
            // Gives bare values such as 1 or [1, 2], while Minecraft gives SNBT with type markers,
            // such as 1b or [I;1,2].
            return value instanceof int[] array ? java.util.Arrays.toString(array) : String.valueOf(value);
        }
    }
}
