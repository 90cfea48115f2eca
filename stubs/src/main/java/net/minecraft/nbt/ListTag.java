// Stand-in for Minecraft's ListTag: tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int index, Tag tag) {
        if (type != TAG_END && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
        list.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // Minecraft's ListTag rejects a tag of another element type here; this stub replaces the
        // element without checking its type.
        return list.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // Minecraft's ListTag resets the element type once the list is empty; this stub keeps the
        // old type, so adding a tag of another type afterwards throws.
        return list.remove(index);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }

    static ListTag readPayload(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag tag = new ListTag();
        for (int i = 0; i < size; i++) {
            tag.add(Tag.read(type, input));
        }
        return tag;
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder("[");
        list.forEach(tag -> text.append(text.length() > 1 ? "," : "").append(tag.getAsString()));
        return text.append(']').toString();
    }
}
